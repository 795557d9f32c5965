/*
 * Copies bytes unchanged between an accepted client socket and a destination socket that each
 * subclass opens through destinationSocket. Once the base class hands over a client socket,
 * gatewayWorker connects out and starts a connection monitor thread for each socket. It then runs
 * a sender thread (client to destination) and a receiver thread (destination to client). Each
 * copies up to 1024 bytes per read and flushes after every chunk. The four stream fields are
 * shared by the worker and both threads, and release closes them only after both threads are
 * joined.
 */
package com.zaltelio.server.handler;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DefaultGatewayWorker extends  PacketGatewayHandler {

    private static final Logger log = LoggerFactory.getLogger(DefaultGatewayWorker.class);

    Socket toSocket = null;
    private InputStream fromInputStream;
    private OutputStream fromOutputStream;
    private InputStream toInputStream;
    private OutputStream toOutputStream;

    DefaultGatewayWorker(ServerSocket serverSocket, BlockingQueue<Socket> queue, int workerNo) {
        super(serverSocket, queue, workerNo);
        charset();
    }

    /**
     * Runs from the constructor; a configured charset equal to the platform default, ignoring
     * case, is cleared to null. Since scharset and rcharset are static, this affects every worker.
     */
    public void charset() {
        String dcharset = System.getProperty("file.encoding");
        if(dcharset.equalsIgnoreCase(scharset))
            scharset = null;
        if(dcharset.equalsIgnoreCase(rcharset))
            rcharset = null;
    }

    /**
     * Closes the client-to-destination pair first, then the reverse pair, then both sockets; null
     * checks cover streams never opened.
     */
    public void release(Socket toSocket) throws Exception {
        if(fromInputStream != null) fromInputStream.close();
        if(toOutputStream != null) 	toOutputStream.close();

        if(toInputStream != null) 	toInputStream.close();
        if(fromOutputStream != null) fromOutputStream.close();

        if( toSocket != null) toSocket.close();
        if( fromSocket != null) fromSocket.close();
    }

    public void gatewayWorker() {

        try {
            // The return sits inside the try, so the finally still calls release when the connect
            // fails and toSocket is null.
            if(!this.connectServer())
                return;

            this.fromInputStream 	= fromSocket.getInputStream();
            this.fromOutputStream 	= fromSocket.getOutputStream();
            final DefaultMessageSender dms  = new DefaultMessageSender(toSocket, scharset);
            final DefaultMessageReceiver dmr = new DefaultMessageReceiver(toSocket, rcharset);
            dms.start();
            dmr.start();
            // Each thread stops at end of stream or a socket error on its own input, so the joins
            // wait until both directions have stopped.
            dmr.join();
            dms.join();
        } catch(Exception e){
            log.error("sender/receiver process Exception :{} ", e.getMessage());
        } finally {
            try {
                release(toSocket);
            } catch (Exception e1) {
                log.error("socket release Exception:{}",e1.getMessage());
                e1.printStackTrace();
            }
        }
    }


    /**
     * Returns false instead of throwing when destinationSocket fails, so the session is skipped;
     * the monitor threads start only after the destination connect succeeds.
     */
    public boolean connectServer() {

        try{
            toSocket =  destinationSocket();
            /** Server Socket Connection Alive Monitor Thread Start */
            fromSocketConnectionMonitor = new Thread(new SocketConnectionMonitor(fromSocket));
            fromSocketConnectionMonitor.start();
            toSocketConnectionMonitor = new Thread(new SocketConnectionMonitor(toSocket));
            toSocketConnectionMonitor.start();
            return true;
        }catch(Exception e){
            log.error("don't connect destination Server Exception : {}", e.getMessage());
            return false;
        }
    }

    /**
     * destinationSocket 초기화
     * @return
     * @throws Exception
     */
    public abstract Socket destinationSocket() throws Exception;

    public abstract void initCharset();

    class DefaultMessageSender extends Thread {
        private Socket toSocket;
        private final String charset;

        public DefaultMessageSender(final Socket cSocket, String charset) {
            this.toSocket = cSocket;
            this.charset = charset;
        }

        public void run( ) {
            int n;

            byte[] buffer = new byte[1024];
            try {
                toOutputStream = toSocket.getOutputStream();

                while ((n = fromInputStream.read(buffer)) != -1) {

                    if(log.isDebugEnabled()) {
                        // The log text decodes the chunk with the platform default charset, while
                        // the raw chunk is what gets written on, so a character split across two
                        // reads only garbles the log.
                        log.debug("receive client [{}]", new String(buffer, 0, n).trim());
                    }

                    toOutputStream.write(buffer, 0, n);
                    toOutputStream.flush();
                }
            } catch(SocketException se) {
                log.error("from client receive Error NOT SEND_END SocketException:{} :", se.getMessage());
            } catch(Exception e) {
                log.error("from client receive Error NOT SEND_END Exception:{} :", e.getMessage());
            }
        }

    }

    class DefaultMessageReceiver extends Thread {

        private final Socket cSocket;
        private final String charset;

        public DefaultMessageReceiver( final Socket cSocket, String charset ) {
            this.cSocket = cSocket;
            this.charset = charset;
        }

        public void run( ) {
            int n;
            byte[] buffer = new byte[1024];
            try {

                toInputStream =  cSocket.getInputStream();

                while( (n = toInputStream.read(buffer)) != -1 ) {

                    if(log.isDebugEnabled()) {
                        log.debug("receive server [{}]", new String(buffer, 0, n).trim());
                    }

                    // Writes to the client stream that gatewayWorker stored before starting this
                    // thread, so that assignment must stay ahead of start.
                    fromOutputStream.write(buffer, 0, n);
                    fromOutputStream.flush();
                }
            }catch(SocketException se){
                log.error("from server receive SocketException:{} ", se.getMessage());
            }catch(Exception e){
                log.error("from server receive Exception:{} :", e.getMessage());
            }
        }
    }

}
