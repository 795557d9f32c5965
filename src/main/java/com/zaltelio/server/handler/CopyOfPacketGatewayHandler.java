/*
 * Relays one client session at a time to a destination the client names. A worker thread takes
 * accepted client sockets from a queue and reads a first "host:port" line. It connects there, then
 * runs a sender thread (client to destination) and a receiver thread (destination to client) until
 * both finish. The reader and writer fields, the session socket and the two end flags are instance
 * state shared by the worker and both inner threads. So gatewayWorker must create the client
 * reader and writer before the threads start, and release runs only after both joins.
 */
package com.zaltelio.server.handler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyOfPacketGatewayHandler extends Thread {

    private static final Logger log 		= LoggerFactory.getLogger(CopyOfPacketGatewayHandler.class);
    private static final String SEQ = "SEQ:";
    private static final String BYE = "BYE";
    private static final String QUIT = "QUIT";
    private static final String RSET = "RSET";

    private final ServerSocket 				serverSocket;
    private final BlockingQueue<Socket> 	queue;

    /**
     * Current client connection; replaced by each queue take in run, also settable through
     * setSocket, and closed by release.
     */
    private       Socket 		fromSocket;
    private BufferedReader 		clientAcceptReader;
    private BufferedWriter 		clientWriter;
    private BufferedReader 		messageReceiveReader;
    private BufferedWriter 		messageSenderWriter;

    /**
     * Set true by the sender when a QUIT line passes and by the receiver when a BYE line arrives;
     * they only change which error lines are logged when a socket fails.
     */
    private boolean SEND_END 		= false;
    private boolean RECEIVE_END 	= false;


    CopyOfPacketGatewayHandler(final ServerSocket serverSocket, final BlockingQueue<Socket> queue ){
        this.serverSocket = serverSocket;
        this.queue = queue;
    }

    public void setSocket( Socket socket ) {
        fromSocket = socket;
    }

    /**
     * Closes the stream wrappers before the sockets; each close is skipped when that wrapper was
     * never created, for example when the destination connect failed before the threads built
     * theirs.
     */
    public void release(Socket toSocket) throws Exception {
        if(clientAcceptReader != null ) clientAcceptReader.close();
        if(messageSenderWriter != null) messageSenderWriter.close();
        if(messageReceiveReader != null) messageReceiveReader.close();
        if(clientWriter != null) clientWriter.close();
        if( toSocket != null) 			  toSocket.close();
        if( fromSocket != null) 		  fromSocket.close();
    }

    public void run() {
        while (true) {
            try {
                // take blocks until a socket is queued; an exception skips this round and waits
                // again, so the loop never ends.
                fromSocket = queue.take();
            }catch (Exception e){
                e.printStackTrace();
                log.error("don't take queue Exception :"+e.getMessage());
                continue;
            }
            gatewayWorker();
        }
    }

    public void gatewayWorker() {

        Socket toSocket = null;
        StringBuffer buffer = new StringBuffer();
        try{
            String[] domain = new String[2];
            clientAcceptReader = new BufferedReader(new InputStreamReader(this.fromSocket.getInputStream() ) );
            clientWriter = new BufferedWriter(new OutputStreamWriter(this.fromSocket.getOutputStream() ) );

            // If the client closes first, readLine gives null and "null" is appended; the split
            // then yields one element and the port lookup throws into the catch below.
            buffer.append(clientAcceptReader.readLine());
            System.out.println(buffer.toString());

            // For "relay-host:2525" this gives host "relay-host" and port 2525; anything after a
            // second colon is ignored.
            domain = buffer.toString().split(":");
            toSocket = new Socket(domain[0], Integer.parseInt(domain[1]) );
            // Linger on with a zero timeout makes close reset the destination connection instead
            // of shutting it down normally.
            toSocket.setSoLinger(true, 0);
            toSocket.setReuseAddress(true);
            buffer = null;

        } catch (Exception e) {
            log.error("first Accept from Client and connect[{}] Socket Error:{}", buffer.toString(), e.getMessage());
            System.out.println(e.toString());
            e.printStackTrace();
            try{
                // The exception text goes back to the client, without a line ending, before
                // everything is released.
                clientWriter.write(e.toString());
                clientWriter.flush();
            }catch(Exception  ex){
                log.error("write error to Client Socket Error :{}", ex.getMessage());
            }finally{
                try{
                    release(toSocket);
                }catch(Exception  ex){
                    log.error("release Socket Error :{}", ex.getMessage());
                }
            }
            return;
        }

        try {
            MessageSender  ms = new MessageSender(toSocket);
            MessageReceiver mr = new MessageReceiver(toSocket);
            ms.start();
            mr.start();
            // The receiver is joined first; when the destination closes, it shuts down the client
            // input, which ends the sender's read loop so the second join returns.
            mr.join();
            ms.join();
        } catch(Exception e){
            log.error("messageSender/MessageReceiver Exception :{} ", e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                release(toSocket);
            } catch (Exception e1) {
                log.error("socket release Exception:{}",e1.getMessage());
                e1.printStackTrace();
            }
        }
    }

    class MessageSender extends Thread {
        private Socket cSocket;
        private String seq = null;


        public MessageSender(final Socket cSocket) {
            this.cSocket = cSocket;
        }
        private void initSeq(){
            seq = "";
        }
        public void run( ) {
            String line;
            try {
                messageSenderWriter = new BufferedWriter(new OutputStreamWriter(this.cSocket.getOutputStream()));
                // Reuses the buffered reader that read the first line, so client bytes already
                // buffered past that line are relayed rather than lost.
                while ((line = clientAcceptReader.readLine()) != null) {
                    // SEQ lines are kept only for logging and never forwarded; every other line,
                    // including RSET and QUIT, goes to the destination with a newline appended.
                    if(line.startsWith(SEQ)){
                        this.seq = line;
                        log.info("SEND SEQ[{}]", this.seq);
                    }else{
                        if(line.startsWith(RSET)){
                            log.info("RSET SEQ[{}]", this.seq);
                            // The logged sequence becomes empty, but the RSET line itself is still
                            // forwarded below.
                            this.initSeq();
                        }
                        if(line.startsWith(QUIT)){
                            SEND_END = true;
                            log.info("Session Close[QUIT] socket.address[{}]", cSocket.getInetAddress());
                        }
                        messageSenderWriter.write(line+"\n");
                        messageSenderWriter.flush();
                    }
                }

                log.info("CLOSE CLIENT (MessageSender)");

            }catch(SocketException se){
                log.error("from client receive Error SEQ[{}] NOT SEND_END SocketException:{} :", this.seq, se.getMessage());
                if( !SEND_END )	{ log.error("not state QUIT SEQ[{}] - from client receive Error:{}", this.seq, se.getMessage()); }
            }catch(Exception e){
                log.error("from client receive Error SEQ[{}] NOT SEND_END Exception:{} :", this.seq, e.getMessage());
            }
        }
    }

    class MessageReceiver extends Thread {
        private final Socket cSocket;
        public MessageReceiver( final Socket cSocket ) {
            this.cSocket = cSocket;
        }
        public void run( ) {
            String line = null;
            try {
                messageReceiveReader =  new BufferedReader(new InputStreamReader(this.cSocket.getInputStream()) );
                while( (line = messageReceiveReader.readLine()) != null ) {
                    // BYE is forwarded like any other line; the flag only records that the
                    // destination sent it.
                    if(line.startsWith(BYE)) RECEIVE_END = true;
                    clientWriter.write(line+"\n");
                    clientWriter.flush();
                }
                // the server is gone: the sender's client read ends too
                fromSocket.shutdownInput();
            }catch(SocketException se){
                log.error("from server receive SocketException:{} ", se.getMessage());
                if( !RECEIVE_END )	{ log.error("not state BYE - from server receive Error : {}", se.getMessage()); }
            }catch(Exception e){
                log.error("from server receive Exception:{} :", e.getMessage());
            }
        }
    }

}
