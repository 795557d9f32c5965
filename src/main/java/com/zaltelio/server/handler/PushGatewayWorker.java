/*
 * Push gateway worker: opens each session's destination from the push destination properties and
 * supplies the push send and receive charsets. DefaultGatewayWorker does the relaying itself.
 */
package com.zaltelio.server.handler;

import com.zaltelio.common.Message;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;

@Deprecated
public class PushGatewayWorker extends DefaultGatewayWorker {

    PushGatewayWorker(final ServerSocket serverSocket, final BlockingQueue<Socket> queue, final  int workerNo){
        super(serverSocket,queue,workerNo);
    }

    @Override
    public void initCharset() {
        scharset    = Message.get("push.send.charset");
        rcharset    = Message.get("push.receive.charset");
    }

    @Override
    public Socket destinationSocket() throws Exception {
        // A non-numeric port value makes parseInt throw, which connectServer logs and treats as a
        // failed connect.
        return new Socket( Message.get("push.destination.ip"),  Integer.parseInt(Message.get("push.destination.port")) );
    }
}
