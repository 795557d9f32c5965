/*
 * Relays one SMTP conversation between an accepted client socket and a mail server that the client
 * names in its first line. gatewayWorker reads that "host:port" line and connects out.
 * relayExecute then runs MessageSender on the calling thread to carry client lines to the server,
 * while MessageReceiver runs on its own thread to carry server lines back. Both share the reader
 * and writer fields and the SEND_END flag: the sender sets the flag after forwarding QUIT, and the
 * receiver closes the server side on its next line. release resets that shared state and closes
 * both sockets.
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

public class SmtpGatewayWorkerNew2 extends PacketGatewayHandler {
	private static final Logger log = LoggerFactory.getLogger(SmtpGatewayWorkerNew2.class);
	private static final boolean TEST = true;
	private static final String SEQ = "@#{SEQ}:";
	private static final String QUIT = "QUIT";
	private BufferedReader clientReader;
	private BufferedWriter clientWriter;
	private BufferedReader serverReader;
	private BufferedWriter serverWriter;
	/**
	 * Volatile because the sender thread writes it and the receiver thread reads it between lines.
	 */
	private volatile boolean SEND_END = false;
	private boolean RECEIVE_END = false;
	private String sid = "";

	SmtpGatewayWorkerNew2(ServerSocket serverSocket, BlockingQueue<Socket> queue, int workerNo) {
		super(serverSocket, queue, workerNo);
	}

	@Override
	public void release(Socket toSocket) throws Exception {
		try {

			// Shared flags and sid are cleared first, so they are reset even if a close below
			// throws.
			SEND_END = false;
			RECEIVE_END = false;
			sid = "";
			releaseClient();
			releaseServer(toSocket);
		} catch (Exception e) {
			log.error("release{} Close Error:{}", sid, e);
		} finally {
			try {
				if (toSocket != null)
					toSocket.close();
				if (fromSocket != null)
					fromSocket.close();
				log.info("sid[{}] close", sid);
			} catch (Exception e) {
				log.error("finally release Close Error:{}", e);
			}
		}
	}

	public void release() throws Exception {
		release(null);
	}

	public void releaseClient() throws Exception {
		if (clientReader != null)
			clientReader.close();
		if (clientWriter != null)
			clientWriter.close();
		if (fromSocket != null)
			fromSocket.close();
	}
	
	public void releaseServer(Socket toSocket) throws Exception {
		if (serverWriter != null)
			serverWriter.close();
		if (serverReader != null)
			serverReader.close();
		if (toSocket != null)
			toSocket.close();
	}

	@Override
	public void gatewayWorker() {
		Socket toSocket = null;
		StringBuffer buffer = new StringBuffer();
		try {
			// The first client line is split on ':', so "mail.example.org:25" gives
			// ["mail.example.org", "25"]; a line without a port fails in connectServer and takes
			// the catch below.
			String[] domain = receiveServerIp(buffer);

			toSocket = connectServer(domain);
			buffer = null;

		} catch (Exception e) {
			log.error("connect to server error sid[{}] Socket Error:{}", sid, Arrays.toString(e.getStackTrace()));
			e.printStackTrace();

			// If the failure happened before clientWriter was created, this write throws, which is
			// only logged, and release still runs in the finally.
			try {
				// The exception text is sent raw, without a CRLF line ending.
				clientWriter.write(e.toString());
				clientWriter.flush();
			} catch (Exception e1) {
				log.error("write error to Client Socket Error :{}", Arrays.toString(e1.getStackTrace()));
			} finally {
				try {
					release(toSocket);
				} catch (Exception e1) {
					log.error("release Socket Error :{}", Arrays.toString(e1.getStackTrace()));
				}
			}
			return;
		}

		relayExecute(toSocket);
	}

	private String[] receiveServerIp(StringBuffer buffer) throws Exception {
		String[] domain = new String[2];

		try {

			clientReader = new BufferedReader(new InputStreamReader(fromSocket.getInputStream()));
			clientWriter = new BufferedWriter(new OutputStreamWriter(fromSocket.getOutputStream()));

			buffer.append(clientReader.readLine());
			log.debug(buffer.toString());
			sid = SequenceIdFactory.seq();
			// Every colon splits, but only elements 0 and 1 are used later; if the client closed
			// before sending a line, readLine gave null and the buffer holds "null".
			domain = buffer.toString().split(":");

			log.info("connected server domain:{} sid[{}]", domain, sid);
			return domain;
		} catch (Exception e) {
			log.error("sid[{}] receive error server data[{}] from client", sid, domain);
			throw e;
		}
	}

	private Socket connectServer(String[] domain) throws IOException, SocketException {

		// socket create
		Socket toSocket = new Socket();

		// Binding happens only when the "smtp.server.bind" setting is "Y" (default "N"); port 0
		// lets the system choose the local port.
		if ("Y".equals(Message.get("smtp.server.bind", "N"))) {
			try {

				// bind access NIC
				toSocket.bind(new InetSocketAddress(NIC_IP, 0));
			} catch (UnknownHostException e) {
				log.error("Un known host error[{}] ", NIC_IP, e);
				throw e;
			} catch (IOException ie) {
				log.error("NIC_IP[{}] error ", NIC_IP, ie);
				throw ie;
			}
		}

		// set socket option
		initSocket(toSocket);

		// connect to host
		toSocket.connect(new InetSocketAddress(domain[0], Integer.parseInt(domain[1])), LIMIT_TIMEOUT);

		log.info("sid[{}] success connected server ", sid);
		return toSocket;
	}

	private void initFromSocket() throws SocketException {
		initSocket(fromSocket);
	}

	private void initSocket(Socket socket) throws SocketException {
		// Linger on with zero seconds makes close reset the connection at once and discard unsent
		// data.
		socket.setSoLinger(true, 0);
		socket.setReuseAddress(true);
		// A read blocked longer than SET_SO_TIMEOUT throws SocketTimeoutException, which is not a
		// SocketException, so the sender's general catch handles it.
		socket.setSoTimeout(SET_SO_TIMEOUT);
	}

	private void relayExecute(Socket toSocket) {

		try {
			// The receiver is started before the sender runs so the server greeting reaches the
			// client while the sender waits on client input; ms.run() runs on this thread, not a
			// new one.
			final MessageReceiver mr = new MessageReceiver(toSocket);
			MessageSender ms = new MessageSender(toSocket, mr);

			mr.start();
			ms.run();

			// Runs after the sender has returned and joined the receiver; the finally then calls
			// release again, and closing already closed streams and sockets does nothing more.
			if (fromSocket.isClosed()) {
				log.error("sid[{}] from socket closed. process release", sid);
				release();
			}

		} catch (Exception e) {
			log.error("sid[{}] messageSender/MessageReceiver Exception :{} ", sid, e);
			e.printStackTrace();
		} finally {

			try {
				release(toSocket);
			} catch (Exception e) {
				log.error("socket release Exception:{}", e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * True only for a null buffer.
	 */
	private boolean isHealthCheck(Object buffer) {
		return null == buffer;
	}

	/**
	 * client -> server
	 * 
	 *
	 */
	private class MessageSender extends Thread {
		private Socket cSocket;
		private String seq = null;
		private final MessageReceiver mr;

		public MessageSender(Socket cSocket, MessageReceiver mr) {
			this.cSocket = cSocket;
			this.mr = mr;
		}

		public void run() {
			try {
				serverWriter = new BufferedWriter(new OutputStreamWriter(cSocket.getOutputStream()));

				String line;

				// readLine strips the line terminator, which is why CRLF is appended before
				// forwarding.
				while ((line = clientReader.readLine()) != null) {
					// seq check
					if (log.isDebugEnabled())
						log.debug("rc[" + line + "]");

					// Lines carrying the SEQ marker are control lines: they are not forwarded,
					// only recorded and passed to the receiver for its logs.
					if (line.startsWith(SEQ)) {
						// insert seq
						seq = line;

						// send seq relate transaction info to MessageReceiver
						mr.setSeq(seq);

						log.info("sid[{}]start seq[{}]", sid, seq);

						continue;
					}
					serverWriter.write(line + "\r\n");
					serverWriter.flush();
					if (log.isDebugEnabled())
						log.debug("rc data[{}] server sended", line);

					// QUIT is matched as a case-sensitive prefix after it has been forwarded, so
					// the server sees QUIT before the client side is closed.
					if (line.startsWith(QUIT)) {
						finishJob();
						break;
					}
				}

				// Waits until the receiver stops, either because the server closed or because it
				// saw SEND_END.
				mr.join();
			} catch (SocketException se) {
				log.error("don't receive from client. sid[{}] SocketException:{} :", sid, se);
				// A socket error before QUIT still answers the client with 221 and closes the
				// client side.
				if (!SEND_END) {
					finishJob();
					log.error("not state QUIT SEQ[{}]", seq);
				}
			} catch (Exception e) {
				log.error("receive Error sid[{}] NOT SEND_END Exception:{} :", sid, e);
			} finally {
				SEND_END = false;
				log.info("close sid[{}]", sid);
			}
		}

		private void finishJob() {
			try {
				SEND_END = true;
				log.info("rc close sid[{}] end seq[{}]", sid, seq);
				// The gateway answers the client with its own 221 line; the server's reply to QUIT
				// is not relayed once SEND_END is set.
				clientWriter.write("221 2.0.0 Closing connection\r\n");
				clientWriter.flush();
				releaseClient();
			} catch (Exception e) {
				log.error("finish Job Exception {}", e);
			}

		}

		public void releaseClient() throws Exception {
			if (clientReader != null)
				clientReader.close();
			if (clientWriter != null)
				clientWriter.close();

			// Shutdown is skipped on a closed socket, where shutdownInput would throw.
			if (!fromSocket.isClosed()) {
				fromSocket.shutdownInput();
				fromSocket.shutdownOutput();
				fromSocket.close();
			}

		}
	}

	/**
	 * server -> client
	 * 
	 *
	 */
	private class MessageReceiver extends Thread {
		private final Socket toSocket;
		private String seq = "";

		public MessageReceiver(Socket toSocket) {
			this.toSocket = toSocket;
		}

		public void setSeq(String seq) {
			// The previous sequence is logged as finished when a new one replaces it; the first
			// call, on the initial empty value, logs nothing.
			if (!"".equals(this.seq)) {
				log.info("finished seq:[{}]", this.seq);
			}
			this.seq = seq;
		}

		public void run() {

			String line;

			try {
				serverReader = new BufferedReader(new InputStreamReader(toSocket.getInputStream()));

				while ((line = serverReader.readLine()) != null) {
					if (log.isDebugEnabled())
						log.debug("rs seq[{}] data[{}]", seq, line);

					// The flag is checked after a line is read, so once it is set, the next server
					// line is dropped and the server side is closed.
					if (SEND_END) {
						// receiver close
						RECEIVE_END = true;
						releaseServer();
						break;
					}

					clientWriter.write(line + "\r\n");
					clientWriter.flush();
					if (log.isDebugEnabled())
						log.debug("rs seq[{}] data[{}] client sended", seq, line);
				}
				// the mail server is gone: the sender's client read ends too
				if (line == null)
					fromSocket.shutdownInput();

			} catch (SocketException se) {
				// Also ends the thread; the sender's join then returns.
				log.error("from server receive sid[{}] SocketException:{} ", sid, Arrays.toString(se.getStackTrace()));
			} catch (Exception e) {
				log.error("from server receive Exception:{} :", Arrays.toString(e.getStackTrace()));
			}
		}

		public void releaseServer() throws Exception {
			log.info("rs close sid[{}] end seq[{}]", sid, seq);
			try {
				if (serverWriter != null)
					serverWriter.close();
				if (serverReader != null)
					serverReader.close();

				// Guarded because shutting down a closed socket throws.
				if (!toSocket.isClosed()) {
					// shut down input/output streams before closing the socket
					toSocket.shutdownInput();
					toSocket.shutdownOutput();
					toSocket.close();
				}
			} catch (Exception e) {
				log.error("rs error close socket [{}]", Arrays.toString(e.getStackTrace()));
			}
		}
	}
}
