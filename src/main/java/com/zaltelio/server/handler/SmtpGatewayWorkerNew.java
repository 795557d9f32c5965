/*
 * Relays one SMTP session between a connected client and a mail server that the client names.
 * gatewayWorker reads a first line of the form host:port and opens a socket to that address.
 * relayExecute then copies lines both ways: MessageSender forwards client lines to the server on
 * the calling thread, while a MessageReceiver thread copies server replies back to the client.
 * Both halves share the reader and writer fields, sid and the volatile SEND_END flag, which the
 * sender sets on QUIT so the receiver stops at its next server line. release closes every stream
 * and socket and resets SEND_END and sid.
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
 * smtp 서버와 통신하기 위해 데이터를 연동한다. client로부터 데이터를 받은 후 smtp 서버 IP을
 * 추출 후, socket 연결 후, 데이터를 전송(쓰기)함.
 */
public class SmtpGatewayWorkerNew extends PacketGatewayHandler {

  private static final Logger log = LoggerFactory.getLogger(SmtpGatewayWorkerNew.class);

  /**
   * Client lines starting with this prefix are sequence markers: they are logged and stored, never
   * sent to the mail server.
   */
  private static final String SEQ = "@#{SEQ}:";
  private static final String QUIT = "QUIT";
  /**
   * StringBuffer.append turns a null read into the four characters null, so the first line is
   * compared to this text to detect end of stream.
   */
  private static final String NULL = "null";
  
  /**
   * Created from fromSocket in receiveServerIp; read by MessageSender and written by both
   * MessageReceiver and finishJob, so two threads share them.
   */
  private BufferedReader clientReader;
  private BufferedWriter clientWriter;

  /**
   * Null until the relay starts: the receiver thread creates serverReader and MessageSender
   * creates serverWriter.
   */
  private BufferedReader serverReader;
  private BufferedWriter serverWriter;

  /**
   * Set by finishJob when the session is ending; the receiver checks it after each server line and
   * stops instead of forwarding. It is volatile because both threads use it.
   */
  private volatile boolean SEND_END = false;
  /**
   * Sequence id used only in logs; it is empty until a usable first line arrives and is cleared
   * again by release.
   */
  private String sid = "";

  SmtpGatewayWorkerNew(ServerSocket serverSocket, BlockingQueue<Socket> socketQueue, int gatewayNo) {
    super(serverSocket, socketQueue, gatewayNo);
  }

  /**
   * close socket
   * 
   * @param toSocket
   */
  @Override
  public void release(Socket toSocket) throws Exception {
    // Each stage sits in its own try/finally, so both sockets are closed and sid is cleared even
    // when closing a stream throws.
    try {
      SEND_END = false;
      releaseClient();
      releaseServer(toSocket);
    } catch (Exception e) {
      log.error("release{} Close Error:{}", sid, e);
    } finally {
      try {
        // releaseServer has already closed toSocket; a second close has no effect on a closed
        // socket.
        if (toSocket != null) {
          toSocket.close();
        }
        log.info("sid[{}] close",sid);
      } catch (Exception e) {
        log.error("finally release To socket Close Error:{}", e);
      } finally {
        try {
          if (fromSocket != null) {
            fromSocket.close();
          }
        } catch (Exception e) {
          log.error("finally release From socket Close Error:{}", e);
        }
        sid = "";
      }
    }
  }
  
  public void release() throws Exception {
	  // Closes only the client side and resets state, since no server socket is passed.
	  this.release(null);
  }
	  
  
  /**
   * client writer reader close
   * @throws Exception
   */
  public void releaseClient() throws Exception {
	  
	  if (log.isDebugEnabled()) {
		  log.debug("release client from socket close");
	  }
	  if (fromSocket != null && !fromSocket.isClosed()) {
		  if (clientReader != null) {
			  clientReader.close();
		  }
		  if (clientWriter != null) {
			  clientWriter.close();
		  }
	  } else if(fromSocket!=null) {
		  fromSocket.close();
	  }
  }
  
  /**
   * server writer reader close
   * @param toSocket
   * @throws Exception
   */
  public void releaseServer(Socket toSocket)
      throws Exception {

    // These streams wrap toSocket's streams, so closing either one also closes the socket.
    if (serverWriter != null) {
      serverWriter.close();
    }
    if (serverReader != null) {
      serverReader.close();
    }
    if (toSocket != null) {
      toSocket.close();
    }
  }
  
  @Override
  public void gatewayWorker() {    
    // to-be SMTP server socket obj
    Socket toSocket = null;
    // Holds the first client line and is dropped once the connection succeeds.
    StringBuffer buffer = new StringBuffer();
    try {

	      /** step_1. 수신된 smtp 서버 IP을 추출 */
	      String[] domain = receiveServerIp(buffer);
	      // When no address was read and IS_ACK is set, the session ends by closing the client,
	      // and nothing is sent back.
	      if(domain==null && IS_ACK) {
	    	  releaseClient();
	    	  return;
	      }
	      /** step_1. end */
	      
	      /** step_2. smtp 서버 접속을 시도한다 */
	      toSocket = connectServer(domain);
	      /** step_2. end */
	      buffer = null;

    } catch (Exception e) {
      try {
        // A failure in steps 1 or 2 is reported to the client as the exception text, with no line
        // terminator, before both sides are released.
        clientWriter.write(e.toString());
        clientWriter.flush();
      } catch (Exception e2) {
        log.error("write error to Client Socket Error :{}",
            Arrays.toString(e2.getStackTrace()));
      } finally {
        try {
          release(toSocket);
        } catch (Exception e2) {
          log.error("release Socket Error :{}", Arrays.toString(e2.getStackTrace()));
        }

      }
      return;
    }
    /** step_3. smtp 서버와 데이터 연동 */
    this.relayExecute(toSocket);  
  }
  

  /**
   * step_1. 수신된 smtp 서버 IP을 추출
   * 
   * @param buffer
   */
  private String[] receiveServerIp(StringBuffer buffer)
      throws Exception {
    String[] domain = new String[2];
    String firstReadText = null;
    try {
      clientReader = new BufferedReader(new InputStreamReader(this.fromSocket.getInputStream()));
      clientWriter = new BufferedWriter(new OutputStreamWriter(this.fromSocket.getOutputStream()));

      // At end of stream readLine gives null, which is appended as the text null.
      buffer.append(clientReader.readLine());
      
      // client로부터 first_packet을 받지 못했을때
	  firstReadText = buffer.toString();
	  if (firstReadText == null) {
		  if (log.isDebugEnabled()) {
			  log.debug("receive first packet is null");
		  }
		  return null;
	  }

	  firstReadText = firstReadText.trim();
	  try {
		  // Rejects the literal null and anything shorter than six characters; for example, end of
		  // stream or a blank line returns null here.
		  if (firstReadText.toLowerCase().equals(NULL) || firstReadText.length() < 6) {
			  if (log.isDebugEnabled()) {
				  log.debug("receive first packet is [{}]", firstReadText);
			  }
			  return null;
		  }
	  } catch (Exception e) {
		  log.error("buffer is Empty or null",e);
		  return null;
	  }

	  if (log.isDebugEnabled()) {
		  log.debug("rcv from client [" + firstReadText + "] ");
	  }
	  // A sid is issued only after a usable first line, so rejected connections log an empty sid.
	  sid = SequenceIdFactory.seq();
	  // Splits on every colon, so mx-a:25 gives [mx-a, 25]; connectServer uses only the first two
	  // parts.
	  domain = firstReadText.split(":");
	  log.info("connected from (ems/tms)server sending domain:{} sid[{}]", domain, sid);	
	  
	  return domain;
	      
    } catch (Exception e) {
      log.error("sid[{}] receive error server data[{}] from client", sid, domain);
      return null;    
    }  
  }

  /**
   * step_2. smtp 서버 접속을 시도한다
   * 
   * @param domain
   * @return
   * @throws IOException
   * @throws SocketException
   */
  private Socket connectServer(String[] domain) throws IOException, SocketException {
    Socket toSocket = new Socket();
    // When the setting smtp.server.bind is Y (default N), the outgoing socket is bound to NIC_IP
    // on an ephemeral port before connecting.
    if ("Y".equals(Message.get("smtp.server.bind", "N"))) {
      try {
        toSocket.bind(new InetSocketAddress(NIC_IP, 0));
      } catch (UnknownHostException e) {
        log.error("Un known host error[{}] ", NIC_IP, e);
        throw e;
      } catch (IOException ie) {
        log.error("NIC_IP[{}] error ", NIC_IP, ie);
        throw ie;
      }
    }

    // Options are set before connect so that they apply to the new connection.
    initSocket(toSocket);
    
    try {
      // domain[1] must parse as an integer. A parse error, a failed connect or LIMIT_TIMEOUT
      // expiring closes the socket and is rethrown to gatewayWorker.
      toSocket.connect(new InetSocketAddress(domain[0], Integer.parseInt(domain[1])),
          LIMIT_TIMEOUT);
      if (log.isDebugEnabled()) {
        log.debug("success connected domain[{}] sid[{}] mail server ", domain[0], sid);
      }
    } catch (Exception e) {
      toSocket.close();
      log.error("failed connected domain[{}] sid[{}] mail server", domain[0], sid, e);
      throw e;
    }
    return toSocket;

  }

  
  private void initSocket(Socket socket) throws SocketException{
	  
	  // Linger on with a zero timeout makes close reset the connection at once and discard unsent
	  // data, instead of waiting.
	  socket.setSoLinger(true, 0);
	   // 닫고있는 소켓을 재사용할 것인지 여부 
	  socket.setReuseAddress(true);
	  // 소켓의 설정 타임아웃 
	  socket.setSoTimeout(SET_SO_TIMEOUT);
	  
  }
  
  
  
  /**
   * health checking 응답으로 ACK(201)을 client에 전달
   * @throws Exception
   */
  private void healthAck() throws Exception {

    clientWriter.write("201");
    clientWriter.flush();
    
	if (log.isDebugEnabled()) {
		log.debug("health checking response=201 writed");
	}
  }

  /**
   * step_3. 소켓을 통해 smtp 서버와 데이터를 송수신한다
   * 
   * @param toSocket
   */
  private void relayExecute(Socket toSocket) {

    try {
      // The receiver starts on its own thread before the sender loop, so server replies, including
      // the greeting, reach the client while this thread forwards client lines.
      MessageReceiver mr = new MessageReceiver(toSocket);

      MessageSender ms =
          new MessageSender(toSocket, mr);
      mr.start();

      // run is called directly, not start, so this blocks until the client stream ends or QUIT is
      // sent and the receiver has been joined.
      ms.run();
      if (fromSocket.isClosed()) {
        log.error("sid[{}] from socket closed. process release", sid);
        this.release();
      }
    } catch (Exception e) {
      log.error("sid[{}] messageSender/MessageReceiver Exception :{} ", sid, e);
      e.printStackTrace();
    } finally {
      try {
        // Runs on every path, so both sockets are closed even if release() already ran above;
        // repeated closes have no effect.
        this.release(toSocket);
      } catch (Exception e) {
        log.error("socket release Exception:{}", e);
        e.printStackTrace();
      }
    }
  }


  /**
   * buffer가 null이면 health check로 판단한다
   * 
   * @param buffer
   * @return
   */
  private boolean isHealthCheck(Object buffer) {
    return buffer == null;
  }

  /**
   * mta 서버에서 데이터를 수신한다. 전송하는 데이터에 대한 응답을 뜻한다.
   */
  private class MessageReceiver extends Thread {

    private final Socket toSocket;
    /**
     * The current sequence marker, used for logging and set from the sender thread through setSeq.
     */
    private String seq = "";
    
    public MessageReceiver(Socket toSocket) {
      this.toSocket = toSocket;      
    }
    
    public void setSeq(String seq) {
    	// The previous marker is logged as finished only if one was set, so the first call logs
    	// nothing.
    	if (!"".equals(this.seq)) {
        	log.info("finished seq:[{}]", this.seq);
        }
    	this.seq = seq;
    }
    
    @Override
    public void run() {
        
      String line = null;
      boolean isError = false;
      try {
        serverReader = new BufferedReader(new InputStreamReader(toSocket.getInputStream()));
        
        while ((line = serverReader.readLine()) != null) {        	
        	if (log.isDebugEnabled()) {
        		log.debug("rs seq[{}] data[{}]",seq,line);
        	}
        	// After QUIT, the next server line, such as the server's own closing reply, is dropped
        	// rather than forwarded, because finishJob has already sent 221 to the client.
        	if (SEND_END) {
        		releaseServer();
        		break;
        	}
          
          // readLine strips the terminator, so CRLF is added back as SMTP requires.
          clientWriter.write(line + "\r\n");
          clientWriter.flush();
          if (log.isDebugEnabled()) {
        	  log.debug("rs seq[{}] data[{}] client sended",seq,line);
          }
        }
        // the mail server is gone: the sender's client read ends too
        if (line == null) fromSocket.shutdownInput();

      } catch (SocketException se) {
        log.error("from server receive sid[{}] SocketException:{} ", sid,
            Arrays.toString(se.getStackTrace()));
        isError = true;
      } catch (Exception e) {
        log.error("from server receive Exception:{} :", Arrays.toString(e.getStackTrace()));
        isError = true;
      } finally {
        // Only the error path releases everything from this thread; a normal end leaves cleanup to
        // relayExecute.
        if (isError) {
          try {
            release(toSocket);
          } catch (Exception e) {
            log.error("from server release error ",e);
          }
        }
      }
    }
    
    
    /**
     * Shadows the outer releaseServer(Socket) within this class, so the no-argument call in run
     * lands here.
     */
    public void releaseServer() throws Exception {
        log.info("rs close sid[{}] end seq[{}]", sid, seq);
    	try {
	        if (serverWriter != null) {
	            serverWriter.close();
	          }
	          if (serverReader != null) {
	            serverReader.close();
	          }
	          if (!toSocket.isClosed()) {
		          toSocket.shutdownInput();
		          toSocket.shutdownOutput();
		          toSocket.close();
	          }	          
        } catch(Exception e) {
        	log.error("rs error close socket [{}]" ,Arrays.toString(e.getStackTrace()));
        }
    }
  }


  /**
   * Smtp 서버에 smtp command를 전송한다
   */
  private class MessageSender extends Thread {
    private Socket cSocket;
    private String seq = null;

    private final MessageReceiver mr;

    public MessageSender(Socket cSocket, MessageReceiver mr) {
      this.cSocket = cSocket;
      this.mr = mr;
    }

    @Override
    public void run() {
      
      String line = null;
      try {
        serverWriter = new BufferedWriter(new OutputStreamWriter(cSocket.getOutputStream()));

        while ((line = clientReader.readLine()) != null) {
          
          if(log.isDebugEnabled()) {
            log.debug("rc["+line+"]");
          }
          // A client line beginning @#{SEQ}: becomes the current seq and is handed to the receiver
          // for its logs, but is not forwarded.
          if (line.startsWith(SEQ)) {
              seq = line;
              mr.setSeq(seq);
              log.info("sid[{}]start seq[{}]", sid, seq);
          } else {
        	  serverWriter.write(line + "\r\n");
              serverWriter.flush();
              if (log.isDebugEnabled()) {
                log.debug("rc data[{}] server sended", line);
              }
              // The QUIT line is forwarded first; finishJob then answers 221 and closes the
              // client, and the loop ends without waiting for the server's reply.
              if (line.startsWith(QUIT)) {
                  finishJob();
                  break;
              }
          }
        }
        
        // Waits for the receiver, which ends when it sees SEND_END on the next server line, when
        // the server closes, or on error.
        mr.join();
        
      } catch (SocketException se) {
        log.error("don't receive from client. sid[{}] SocketException:{} :", sid, se);
        // A socket error is expected once finishJob has closed the client, so finishJob runs again
        // only if QUIT has not yet been handled.
        if (!SEND_END) {
        	finishJob();
            log.error("not state QUIT SEQ[{}]", seq);
        }
      } catch (Exception e) {
        log.error("receive Error sid[{}] NOT SEND_END Exception:{} :", sid, e);
        finishJob();
      } finally {
        // On the normal path this runs after the join, so the flag is false again when
        // relayExecute continues.
        SEND_END = false;
        log.info("close sid[{}]", sid);
      }
    }
    
    private void finishJob() {

		try {
			// Raised first so the receiver stops forwarding before the client writer is closed.
			SEND_END = true;
			log.info("rc close sid[{}] end seq[{}]", sid, seq);
			if (fromSocket != null && !fromSocket.isClosed()) {
				// The gateway sends its own 221 reply, so the client gets a closing answer without
				// waiting for the mail server.
				clientWriter.write("221 2.0.0 Closing connection\r\n");
				clientWriter.flush();
			}
			releaseClient();			
		} catch (Exception e) {
			log.error("finish Job Exception {}", e);
		}		
	}
    
    /**
     * Shadows the outer releaseClient for calls inside MessageSender; besides closing the streams,
     * it shuts down and closes fromSocket if it is still open.
     */
    public void releaseClient() throws Exception {
 	  
      if (fromSocket != null && !fromSocket.isClosed()) {
    	  if (clientReader != null) {
    		  clientReader.close();
    	  }
    	  if (clientWriter != null) {
    		  clientWriter.close();
    	  }
      } 
      if (!fromSocket.isClosed()) {
    	  fromSocket.shutdownInput();
		  fromSocket.shutdownOutput();
		  fromSocket.close();
      }
    }
  }

}
