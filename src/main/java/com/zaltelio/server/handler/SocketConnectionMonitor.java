/*
 * Watches one socket on a background thread, every ten seconds turning on TCP keep-alive for a
 * connected socket that lacks it, and keeps a volatile connected flag that close and any exception
 * clear.
 */
package com.zaltelio.server.handler;

import java.net.Socket;

public class SocketConnectionMonitor implements Runnable {
    private volatile boolean isConnected = true;
    private final Socket socket;

    public SocketConnectionMonitor(Socket socket) {
        this.socket = socket;
    }

    public void close() throws Exception {
        if (socket != null) {
            socket.close();
        }
        isConnected = false;
    }

    public boolean isConnect() {
        return isConnected;
    }

    public void run() {
        // The catch is the only exit, reached when a call throws, such as an interrupt during
        // sleep.
        try {
            while (true) {
                if (socket.isConnected() && !socket.getKeepAlive()) {
                    socket.setKeepAlive(true);
                    isConnected = true;
                    // Keep-alive still off after setting it closes the socket.
                    if (!socket.getKeepAlive()) {
                        socket.close();
                        isConnected = false;
                    }
                }
                Thread.sleep(10000);
            }
        } catch (Exception e) {
            isConnected = false;
            e.printStackTrace();
        }
    }
}
