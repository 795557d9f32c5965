/*
 * SMS gateway worker: opens each session's destination from the sms destination properties and
 * supplies the sms send and receive charsets. DefaultGatewayWorker does the relaying.
 */
package com.zaltelio.server.handler;

import com.zaltelio.common.Message;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;

public class SmsGatewayWorker extends DefaultGatewayWorker {

    SmsGatewayWorker(final ServerSocket serverSocket, final BlockingQueue<Socket> queue, final  int workerNo){
        super(serverSocket,queue,workerNo);
    }

    @Override
    public void initCharset() {
        scharset    = Message.get("sms.send.charset");
        rcharset    = Message.get("sms.receive.charset");
    }

    @Override
    public Socket destinationSocket() throws Exception {
        // A new connection is opened per client session; a non-numeric port value throws, and
        // connectServer reports it as a failed connect.
        return new Socket( Message.get("sms.destination.ip"),  Integer.parseInt(Message.get("sms.destination.port")) );
    }
}
