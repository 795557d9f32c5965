/*
 * Enum singleton that picks the gateway worker type for a listening port and holds one shared
 * queue for the gmail path. Ports are read from configuration on first use with a default of "0",
 * and a non-numeric value makes that initialization fail.
 */
package com.zaltelio.server.handler;

import com.zaltelio.common.Message;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;

public enum PacketGatewayFactory {
    INSTANCE;

    private final int SMTP_PORT;
    private final int SMS_PORT;
    private final int PUSH_PORT;
    BlockingQueue<Socket> gmailqueue = null;

    PacketGatewayFactory(){
        SMTP_PORT = Integer.parseInt(Message.get("smtp.server.port", "0"));
        SMS_PORT = Integer.parseInt(Message.get("sms.server.port", "0"));
        PUSH_PORT = Integer.parseInt(Message.get("push.server.port", "0"));
    }

    public PacketGatewayHandler getInstance(final int port, final ServerSocket serverSocket, final BlockingQueue<Socket> queue, final  int workerNo) throws Exception {

        // Checked in the order SMTP, SMS, push, so if two configured ports are equal the earlier
        // type wins; an unset port stays 0 and matches only a request for port 0.
        if(port == SMTP_PORT){
            return new SmtpGatewayWorker(serverSocket,queue,workerNo);
        }else if(port == SMS_PORT){
            return new SmsGatewayWorker(serverSocket,queue,workerNo);
        }else if(port == PUSH_PORT){
            return new PushGatewayWorker(serverSocket,queue,workerNo);
        }else{
            throw new Exception("not to exist Server Port");
        }
    }
    /**
     * Always builds an SMTP worker; the port argument is not consulted.
     */
    public PacketGatewayHandler gmailInstance(final int port, final ServerSocket serverSocket, final BlockingQueue<Socket> queue, final  int workerNo){
        return new SmtpGatewayWorker(serverSocket,queue,workerNo);
    }

    public void setgmailQueue(BlockingQueue<Socket> queue) throws Exception {
        // Only the first non-null queue is kept; later calls leave it unchanged.
        if(gmailqueue == null ) 	gmailqueue = queue;
    }

    public BlockingQueue<Socket> gmailQueue() {
        return gmailqueue;
    }

}
