/*
 * Base worker thread for the gateways: run loops forever, taking each accepted client socket from
 * the shared queue into fromSocket and passing it to the subclass's gatewayWorker, one session at
 * a time. Configuration constants are read once when the class loads. The constructor sets up
 * per-worker state: the worker label, the session monitor and slots for the monitor threads.
 */
package com.zaltelio.server.handler;

import com.zaltelio.common.Message;
import com.zaltelio.server.monitor.EmailSessionMonitor;
import com.zaltelio.server.monitor.EmailSessionSnapshot;
import com.zaltelio.server.monitor.NotificationContext;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PacketGatewayHandler extends Thread {
    private static final Logger log 		= LoggerFactory.getLogger(PacketGatewayHandler.class);

    public static final String NIC_IP = Message.get("system.nic.ip", "127.0.0.1");
    /**
     * Both timeouts are trimmed before parsing, so spaces around the configured value are
     * accepted; the default is 5000.
     */
    public static final int LIMIT_TIMEOUT 	= Integer.parseInt(Message.get("smtp.connect.limit.time", "5000"	).trim());
    public static final int SET_SO_TIMEOUT 	= Integer.parseInt(Message.get("smtp.set.so.timeout", "5000"	).trim());

    protected final ServerSocket 				serverSocket;
    protected final BlockingQueue<Socket> 		queue;

    protected Socket 		fromSocket;
    /**
     * Static, so one value is shared by every handler and subclass; whichever code assigns last
     * sets it for all.
     */
    protected static String scharset;
    protected static String rcharset;

    protected Thread fromSocketConnectionMonitor;
    protected Thread toSocketConnectionMonitor;

    protected final String WORKER_NO;


    protected boolean isQuit = false;
    protected EmailSessionMonitor sessionMonitor;

    /**
     * True only when the property is "Y" in either case; a missing property gives "N" and so
     * false.
     */
    protected final static boolean IS_ACK   = "Y".equalsIgnoreCase(Message.get("system.monitor.ack", "N"));

    public abstract void release(Socket toSocket) throws Exception;

    PacketGatewayHandler(final ServerSocket serverSocket, final BlockingQueue<Socket> queue , final int workerNo){
        // Worker number 3 yields the label "W-3", which is also passed to the session snapshot
        // below.
        WORKER_NO 	= "W-"+workerNo;
        sessionMonitor = new EmailSessionSnapshot(WORKER_NO, NotificationContext.EmailSessionSnapshot).sessionMonitor();
        this.serverSocket = serverSocket;
        this.queue = queue;
    }


    public void run() {

        while(true){
            if(takeFromQueue()) work();
        }

    }

    private boolean takeFromQueue(){
        try {
            // A failed or interrupted take returns false, so run just loops back and waits again.
            fromSocket = queue.take();
            return true;
        }catch (Exception e){
            e.printStackTrace();
            log.error("don't take queue Exception :"+e.getMessage());
        }
        return false;
    }


    /**
     * worker Thread 동작 수행 하는 메서드
     */
    private void work(){

        try {
            // Catches anything gatewayWorker throws, so one bad session does not end the worker
            // thread.
            gatewayWorker();
        }catch(Exception e){
            log.error("gatewayWorker() Exception :"+e.getMessage());
        }
    }

    public abstract void gatewayWorker();
}
