/*
 * Relays a line-based mail protocol between an accepted client socket and a mail server that the
 * client names on its first line. gatewayWorker reads a "host:port" line, opens an outbound socket
 * to that address (optionally bound to a local interface), and then runs two loops. The sender, on
 * the calling thread, copies client lines to the server, and the receiver, on its own thread,
 * copies server lines back to the client. Both loops share the four reader/writer fields, the
 * isQuit flag and sid, and the sender joins the receiver before relayExecute releases both
 * sockets.
 */
package com.zaltelio.server.handler;

import com.zaltelio.common.Message;
import com.zaltelio.util.seq.SequenceIdFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Description : 메일 전송대행 시스템
 * SMTP Gateway Worker Thread 소켓 서버로 부터 접속 Socket을 받아와서 SMTP 서버에 전송
 */
public class SmtpGatewayWorker extends PacketGatewayHandler {

    private final static Logger log = LoggerFactory.getLogger(SmtpGatewayWorker.class);

    /**
     * Client lines starting with this prefix are markers: the sender keeps them off the server
     * connection and hands the whole line to the receiver, which only uses it as a label in its
     * logs.
     */
    private static final String SEQ = "@#{SEQ}:";


    /**
     * Compared case-insensitively and without trimming against each forwarded client line, so
     * "QUIT" ends the sender loop but "quit " does not; the line is still sent to the server
     * first.
     */
    private static final String QUIT = "quit";

    /**
     * StringBuffer.append(null) writes these four characters, so a client that closes before
     * sending a first line is caught by comparing against this text.
     */
    private static final String NULL = "null";

    // ClientSocket에서 읽어오는 BufferedReader
    private BufferedReader clientReader;

    // ClientSocket에 쓰는 BufferedWriter
    private BufferedWriter clientWriter;

    // ServerSocket에서 읽어오는 BufferedReader
    private BufferedReader serverReader;

    // ServerSocket에 쓰는 BufferedWriter
    private BufferedWriter serverWriter;

    /**
     * Taken from SequenceIdFactory once a first line passes the checks; it only labels log lines
     * and is reset to empty in release.
     */
    private String sid = "";

    /**
     * Smtp 패킷을 처리를 처리할 Thread 생성자
     *
     * @param serverSocket
     * @param queue
     * @param workerNo
     */

    SmtpGatewayWorker(ServerSocket serverSocket, BlockingQueue<Socket> queue, int workerNo) {
        // Only the base handler is set up here; the stream fields stay null until receiveServerIp
        // and the relay loops create them.
        super(serverSocket, queue, workerNo);
    }

    /**
     * 소켓 종료 메소드
     *
     * @param toSocket
     *            - 서버 소켓
     * @throws Exception
     */
    @Override
    public void release(Socket toSocket) throws Exception {
        // Each step runs even if an earlier one throws: close errors are logged, the server and
        // client sockets are then closed in separate nested finally blocks, and sid is cleared
        // last.
        try {

            this.isQuit=false;

            releaseClient();
            // The finally block below closes the same socket again; Socket.close on an already
            // closed socket has no effect.
            releaseServer(toSocket);
        } catch (Exception e) {
            log.error("[{}] release{} error", WORKER_NO,this.sid, e);
        } finally {

            try {
                if (toSocket != null) {
                    toSocket.close();
                    log.info("[{}]sid[{}] close", WORKER_NO,this.sid);
                }
            } catch (Exception e) {
                log.error("[{}]finally close server socket error {}", WORKER_NO, e);
            } finally {
                try {
                    if (fromSocket != null) {
                        fromSocket.close();
                    }
                } catch (Exception e) {
                    log.error("[{}]finally closing client socket error", WORKER_NO, e);
                }
                this.sid="";
            }
        }

    }

    /**
     * 전송 대행기에서 서버 접속 후 접속해제시
     *
     * @throws Exception
     */
    public void release() throws Exception {
        // Even with no socket passed, the outbound connection still closes if the server streams
        // exist, because closing a socket's stream closes the socket.
        release(null);
    }

    /**
     *
     * 클라이언트 소켓 종료
     *
     * @throws Exception
     */
    public void releaseClient() throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("[{}]release client from socket close", WORKER_NO);
        }
        // Closing the buffered reader or writer closes the socket's stream and with it the socket,
        // so this branch does not close the socket directly.
        if (fromSocket != null && (!fromSocket.isClosed())) {
            if (clientReader != null) {
                clientReader.close();
            }
            if (clientWriter != null) {
                clientWriter.close();
            }
        } else if (fromSocket != null) {
            fromSocket.close();
        }

        sessionMonitor.setClientConected(false);
    }


    /**
     *
     * 서버 소켓연결 종료-reader/writer, Socket 을 종료한다.
     *
     * @param toSocket
     *            - 서버소켓
     * @throws Exception
     */
    public void releaseServer(Socket toSocket) throws Exception {


        // Either close also closes the outbound socket; the check below only acts when the socket
        // is still open.
        if (serverWriter != null) {
            serverWriter.close();
        }

        if (serverReader != null) {
            serverReader.close();
        }

        if (toSocket != null && (!toSocket.isClosed())) {
            toSocket.close();
        }

        sessionMonitor.setServerConected(false);
    }

    /**
     *
     *
     * (non-Javadoc)
     *
     * @see com.zaltelio.server.handler.PacketGatewayHandler#gatewayWorker()
     *      <p>
     *      메일 프로토콜 처리가능 서버 Socket 소켓 을 Receive 하고 Message Sender/Message Receiver
     *      쓰레드를 동작.
     *      </p>
     */
    @Override
    public void gatewayWorker() {
        // Stays null unless connectServer returns, because connectServer closes its own socket
        // before rethrowing; in that case release in the catch block only closes the client side.
        Socket toSocket = null;
        StringBuffer buffer= new StringBuffer();

        try {

            // 목적지 아이피 Receive
            String[] domain = receiveServerIp(buffer);

            // With IS_ACK set, a connection whose first line gives no usable target is closed on
            // the client side, and no server connection is tried.
            if (domain == null && IS_ACK) {
                releaseClient();
                return;
            }
            sessionMonitor.setClientConected(true);
            toSocket = connectServer(domain);
            buffer = null;


        } catch (Exception e) {
            try {
                // Connect and parse failures are reported to the client as the exception's
                // toString text, with no line terminator, before both sockets are released.
                clientWriter.write(e.toString());
                clientWriter.flush();
            } catch (Exception e2) {
                log.error("write error to Client Socket Error :{}", Arrays.toString(e2.getStackTrace()));
            }finally {
                try {
                    release(toSocket);
                } catch (Exception e2) {
                    log.error("release Socket Error :{}", Arrays.toString(e2.getStackTrace()));
                }
            }
            return;
        }
        // Reached only with a connected outbound socket; from here, relayExecute is responsible
        // for the final release of both sockets.
        relayExecute(toSocket);


    }

    /**
     * 클라이언트에서 접속할 SMTP 메일 서버, SMTP Port 를 전송받는다.
     * @return 메일서버IP,Port
     * @throws Exception
     */
    private String[] receiveServerIp(StringBuffer buffer) throws Exception {

       String[] domain =  new String[2];
        try {
            clientReader = new BufferedReader(new InputStreamReader(fromSocket.getInputStream()));

            clientWriter = new BufferedWriter(new OutputStreamWriter(fromSocket.getOutputStream()));

            // readLine returns null at end of stream, and append stores that as the text "null",
            // so the null check below never fires and the NULL comparison handles the closed
            // stream.
            buffer.append(clientReader.readLine());

            // "null" 이거나 너무 짧으면 null 을 반환한다.
            //정상일 경우 상대IP:port 형식
            String firstReadText = buffer.toString();
            if (firstReadText == null) {
                if(log.isDebugEnabled()) {
                    log.debug("receive first packet is null");
                }
                return null;
            }else {
                firstReadText = firstReadText.trim();
            }
            try {
                if(firstReadText.toLowerCase().equals(NULL) || firstReadText.length()<6) {
                    if(log.isDebugEnabled()) {
                        log.debug("receive first packet is [{}]",firstReadText);
                    }
                    return null;
                }
            }catch(Exception e) {
                log.error("buffer is Empty or null",e);
                return null;
            }

            if(log.isDebugEnabled()) {
                log.debug("[{}]rc from client [{}] ", WORKER_NO, firstReadText);
            }
            this.sid = SequenceIdFactory.seq();

            // The line is split at every colon, and connectServer reads only the first two parts;
            // a line without a colon gives one element, so reading the port there throws, and that
            // call closes its socket and rethrows.
            domain = firstReadText.split(":");
            log.info("[{}]connected from (ems/tms)server sending domain:{} sid[{}]", WORKER_NO,domain,this.sid);

        } catch (Exception e) {
            // An I/O failure here also returns null, the same result as a rejected line, so the
            // caller handles both the same way.
            log.error("sid[{}] receive error server data[{}] from client",this.sid,domain);
            return null;
        }

        return domain;

    }

    /**
     * (ems/tms)Server IP:Port 정보를 이용해서 엔진서버에 접속을 시도한다.
     * @param domain - receive domain IP,PORT
     * @return - send,receiving socket
     * @throws IOException
     * @throws SocketException
     */
    private Socket connectServer(String[] domain) throws IOException, SocketException {
        // 엔진 서버 연결
        Socket toSocket = new Socket();
        // Binding NIC_IP with port 0 fixes the local source address and lets the system pick an
        // ephemeral port; when the setting is absent or anything but exactly "Y", the system
        // chooses both.
        if("Y".equals(Message.get("smtp.server.bind", "N"))) {
            try {

                toSocket.bind(new InetSocketAddress(NIC_IP, 0));

            } catch (UnknownHostException e) {
                log.error("Un known host error[{}] ",NIC_IP, e);
                toSocket.close();
                throw e;
            } catch (IOException ie) {
                log.error("NIC_IP[{}] error ", NIC_IP, ie);
                toSocket.close();
                throw ie;
            }
        }
        initSocket(toSocket);

        try {
            // A bad port number (NumberFormatException) and a connect that exceeds LIMIT_TIMEOUT
            // milliseconds both land in the catch, which closes the socket before rethrowing, so
            // the caller never receives a socket in that case.
            toSocket.connect(new InetSocketAddress(domain[0], Integer.parseInt(domain[1])), LIMIT_TIMEOUT);
            sessionMonitor.setServerConected(true);
            if (log.isDebugEnabled()) {
                log.debug("[{}]success connected domain[{}] sid[{}] mail server ", WORKER_NO, domain[0],this.sid);
            }
        } catch (Exception e) {
            toSocket.close();
            log.error("[{}]failed connected domain[{}] sid[{}] mail server", WORKER_NO, domain[0],this.sid, e );
            throw e;
        }

        return toSocket;
    }

    /**
     * 소켓 설정 함수
     *
     * @param socket
     * @throws SocketException
     */
    private void initSocket(Socket socket) throws SocketException {
        // Linger on with a zero timeout makes close reset the connection at once and discard
        // unsent data instead of waiting for it to drain.
        socket.setSoLinger(true, 0);
        socket.setReuseAddress(true);
        // Limits each blocking read on this socket; when the limit expires, the receiver's
        // readLine throws SocketTimeoutException, which its general catch handles as an error and
        // releases the session.
        socket.setSoTimeout(SET_SO_TIMEOUT);
    }

    /**
     * Health Check 시 처리
     *
     * @throws Exception
     */
    private void healthAck() throws Exception {

        // Sends the three characters "201" with no line end and flushes; clientWriter must already
        // have been created by receiveServerIp.
        clientWriter.write("201");
        clientWriter.flush();

        if (log.isDebugEnabled()) {
            log.debug("health checking response=201 writed");
        }

    }

    /**
     * 서버와 접속된 소켓을 이용해서 메일 프로토콜 처리를 진행한다.
     *
     * @throws Exception
     */
    private void relayExecute(Socket toSocket) {

        try {
            // The receiver runs on its own thread, while the sender's run is called directly and
            // blocks this worker thread; the sender's finally joins the receiver, so run returns
            // only after both loops have ended.
            MessageReceiver mr = new MessageReceiver(toSocket);
            MessageSender ms = new MessageSender(toSocket, mr);

            mr.start();
            ms.run();

            if (fromSocket.isClosed()) {
                log.error("sid[{}] from socket closed. process release",this.sid);
                release();
            }
        }catch (Exception e){
            log.error("sid[{}] messageSender/MessageReceiver Exception :{} ", this.sid, e);
            e.printStackTrace();
        }finally {
            try{
                // Release may already have run from the receiver's error path or just above; the
                // repeated closes act on already closed objects and have no effect.
                release(toSocket);
            }catch (Exception e){
                log.error("socket release Exception:{}",e);
                e.printStackTrace();
            }
        }
    }

    /**
     * 접속된 엔진 서버에서 받은 데이터를 메일 서버로 전달한다.
     *
     */
    private class MessageSender extends Thread {
        private Socket cSocket;
        private String seq = null;
        /**
         * The receiver for the same outbound connection; the sender passes it each marker line and
         * joins it when its own loop ends.
         */
        private final MessageReceiver mr;

        public MessageSender(Socket cSocket,MessageReceiver mr) {
            this.cSocket = cSocket;
            this.mr=mr;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {

            try {
                // 메일 서버 소켓에 쓰는 writer 생성
                serverWriter = new BufferedWriter(new OutputStreamWriter(cSocket.getOutputStream()));

                String line = null;
                // Ends at end of the client stream (which includes the receiver shutting down the
                // client input), on quit, or on an exception.
                while ((line = clientReader.readLine())!=null) {

                    if(log.isDebugEnabled()) {
                        log.debug("[{}]rc data [{}]", WORKER_NO, line);
                    }
                    if(line.startsWith(SEQ)) {
                        seq = line;
                        this.mr.setSeq(this.seq);
                        log.info("[{}]rc sid[{}]start seq[{}]", WORKER_NO, sid, this.seq);
                        continue;
                    }
                    // readLine strips the line terminator, so CRLF is added back for the server;
                    // flushing after each line sends every command at once rather than holding it
                    // in the buffer.
                    serverWriter.write(line + "\r\n");
                    serverWriter.flush();

                    if(log.isDebugEnabled()) {
                        log.debug("[{}]rc-send", WORKER_NO);
                    }

                    if(line.toLowerCase().equals(QUIT)){
                        if(log.isDebugEnabled()) {
                            log.debug("[{}]rc send end = true", WORKER_NO);
                        }
                        isQuit = true;
                        break;
                    }


                }

            }catch (SocketException se){
                log.error("[{}]rc sid[{}] socket error ", WORKER_NO,sid, se);
                // Client-side errors only update the monitor; the sockets are released later by
                // relayExecute after the join.
                sessionMonitor.setClientConected(false);
            } catch (Exception e) {
                log.error("[{}]rc sid[{}] error ", WORKER_NO,sid, e);
                sessionMonitor.setClientConected(false);
            }finally {
                try{
                    // Waiting here keeps relayExecute from releasing the sockets while the
                    // receiver may still be writing to the client.
                    this.mr.join();
                }catch (Exception e){
                    log.error("[{}]receive thread join error", WORKER_NO, e);
                }
            }
        }
    }

    /**
     * 접속된 엔진 서버에서 메일서버로 접속후 메일 프로토콜 처리에 대해 응답을 처리한다. (From메일서버/To엔진서버)
     *
     */
    private class MessageReceiver extends Thread {

        private final Socket toSocket;

        /**
         * Starts empty, so the first setSeq logs nothing; with markers A and then B, the second
         * call logs "finished seq:[A]".
         */
        private String seq = "";
        public MessageReceiver(Socket cSocket) {
            this.toSocket = cSocket;
        }

        public void setSeq(String seq){
            if(!"".equals(this.seq)){
                log.info("finished seq:[{}]", this.seq);
            }
            this.seq = seq;
        }
        @Override
        public void run() {
            boolean isError = false;
            try {

                serverReader = new BufferedReader(new InputStreamReader(toSocket.getInputStream()));


                String line = null;
                // If readLine returns null while isQuit is set, the body still runs, but the null
                // check breaks out, so the loop ends at end of stream in every case.
                while (( (line = serverReader.readLine()) != null ) || (isQuit)) {

                    if(log.isDebugEnabled()) {
                        log.debug("[{}]rs seq[{}] data[{}]", WORKER_NO, seq, line);
                    }

                    if(line ==  null){
                        log.info("[{}] receive data is null from server so break..", WORKER_NO);
                        break;
                    }

                    // Server replies get CRLF added and are flushed line by line, the same framing
                    // the sender uses toward the server.
                    clientWriter.write(line + "\r\n");

                    clientWriter.flush();

                    if(log.isDebugEnabled()) {
                        log.debug("[{}]rs-send", WORKER_NO);
                    }
                }
                // the mail server is gone: the sender's client read ends too
                fromSocket.shutdownInput();

            }catch (SocketException se){
                log.error("[{}]rs sid[{}] ", WORKER_NO,sid, se);
                isError = true;
                sessionMonitor.setServerConected(false);
            }  catch (Exception e) {
                log.error("[{}]rs Exception:{} :", WORKER_NO, e);
                isError = true;
                sessionMonitor.setServerConected(false);
            }finally {
                // Only the error path releases from this thread; after a normal end, release is
                // left to relayExecute once the sender returns.
                if(isError){
                    try{
                        release(this.toSocket);
                    }catch (Exception e){
                        log.error("from server release error ",e);
                    }
                }
            }

        }

    }


    /**
     * Returns true only for a null argument and false for every other object.
     */
    private boolean isHealthCheck(Object buffer) {
        if (buffer == null) {
            return true;
        } else {
            return false;
        }
    }

}
