/*
 * Boots the message gateway. main loads configuration, starts the sequence thread and an optional
 * socket-monitor thread, then turns on each SMTP, SMS and push service whose flag is Y, and
 * registers Quartz jobs from the same properties. SMTP and SMS each get a GatewayHandler thread
 * that accepts connections on its port and hands sockets to a fixed pool of worker threads through
 * a bounded queue. Push startup is delegated to PushServerActivator, and a failure there ends the
 * process.
 */
package com.zaltelio.server;

import com.zaltelio.common.Message;
import com.zaltelio.common.network.TimeWaitCloseWaitState;
import com.zaltelio.common.schedule.QuartzExecutorScheduler;
import com.zaltelio.server.handler.PacketGatewayFactory;
import com.zaltelio.server.push.init.PushServerActivator;
import com.zaltelio.util.seq.TimeBasedSequenceIdFactory;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * GateWay에서 받은 소켓 처리 부분            		 */
public class MessageGatewayServer extends Thread {

    private static final Logger log = LoggerFactory.getLogger(MessageGatewayServer.class);

    // Socket server start
    // Configuration by service type
    @Override
    public void start() {
        // Each service starts only when its flag is Y, in any case and spaces around it aside; a
        // missing flag means N.
        boolean use = Message.get("smtp.service.use", "N").trim().equalsIgnoreCase("Y");
        if (use) {
            log.info("start smtp service port:{}", Message.get("smtp.server.port"));
            serverStart("smtp");
        }

        use = Message.get("sms.service.use", "N").trim().equalsIgnoreCase("Y");
        if (use) {
            log.info("start sms service port:{}", Message.get("sms.server.port"));
            serverStart("sms");
        }

        use = Message.get("push.service.use", "N").trim().equalsIgnoreCase("Y");
        if (use) {
            log.info("start push service port:{}", Message.get("push.server.port"));
            pushRelayServerStart();
        }
        log.info("SYSTEM.NIC.IP[{}]", Message.get("system.nic.ip", "127.0.0.1"));
    }

    // MultiThread Socket Server start
    // queue size, port, worker count are configured by service type prefix
    public void serverStart(String prefix) {
        // Each key must be present and numeric. A missing key passes null to parseInt, which
        // throws NumberFormatException up through start to main.
        int queueSize = Integer.parseInt(Message.get(prefix+".queue.size"));
        int port = Integer.parseInt(Message.get(prefix+".server.port"));
        int workers = Integer.parseInt(Message.get(prefix+".thread.count"));
        new Thread(new GatewayHandler(queueSize, workers, port)).start();
    }



    /**
     * method: pushRelayServerStart
     * description: push gateway server 동작 메쏘드, 실패 시 프로세스 종료
     * return: void
     */
    public void pushRelayServerStart() {
        try {
        	new PushServerActivator().execute();
        } catch (Exception e) {
            log.error("push gateway server error system exit(-1) Exception is ", e);
            // Exit code -1 ends the whole JVM, including services already started.
            System.exit(-1);
        }
    }

    class GatewayHandler extends Thread {
        private int size;
        private int workers;
        private int port;

        public GatewayHandler(int size, int workers, int port) {
            this.size = size;
            this.workers = workers;
            this.port = port;
        }

        @Override
        public void run()  {
            // Bounded hand-off between this accept loop and the workers. put blocks when size
            // sockets are already waiting, which stalls accepting new connections until a worker
            // takes one.
            BlockingQueue<Socket> workQueue = new ArrayBlockingQueue<Socket>(size);
            ServerSocket serverSocket;
            try {
                serverSocket = new ServerSocket(port);
                serverSocket.setReuseAddress(true);
                System.out.println("workers["+workers+"]");
                for (int i = 0; i < workers ; i++) {
                    // Every worker receives the same server socket and queue, plus its index i as
                    // a distinct id.
                    new Thread(PacketGatewayFactory.INSTANCE.getInstance(port, serverSocket, workQueue, i)).start();
                }

                while (true) {
                    try {
                        workQueue.put(serverSocket.accept());
                    } catch (SocketTimeoutException se) {
                        log.error("from socket accept time out[30sec] error ", se);
                        //just keep going (try again)
                    } catch (Exception e) {
                        // After logging, the loop continues, so a failed accept does not end the
                        // listener; the queue size shows how many sockets were waiting.
                        log.error("start socket process queue size[{}] : exception ", workQueue.size(), e);
                        try {
                            if (!serverSocket.isClosed()) {
                                log.error("receive socket buffer size[{}]",serverSocket.getReceiveBufferSize());
                            }
                        } catch(Exception e1) {
                            log.error("");
                        }
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /*
    * Message Gateway Server main start Method
    * Socket Receive Thread
    * */

    public static void main(String[] args) throws Exception {
		// Configuration must load first, since every later step reads Message properties.
		Message.start();
		new TimeBasedSequenceIdFactory().start();
		
		// Unlike the service flags, this flag is not trimmed, so surrounding spaces leave
		// monitoring off.
		if (Message.get("system.time.state.monitor", "N").equalsIgnoreCase("Y")) { 
			int cycle =Integer.parseInt( Message.get("system.time.monitor.cycle","1000"));
			new Thread(new TimeWaitCloseWaitState(cycle)).start();
		}
		
        new MessageGatewayServer().start();
        // Runs after the services are launched and receives the live Properties table, so jobs are
        // configured from the same file.
        QuartzExecutorScheduler.init(Message.properties());
        if ("Y".equalsIgnoreCase(Message.get("smtp.service.use", "N").trim())) {
            // These defaults only affect the log; the SMTP listener itself was started from
            // smtp.server.port without a default.
            log.info("smtp.smtp.server.port  ="+Integer.parseInt( Message.get("smtp.server.port","10001").trim()));
            log.info("smtp.connect.limit.time="+Integer.parseInt( Message.get("smtp.connect.limit.time","5000").trim()));
            log.info("smtp.set.so.timeout \t ="+ Integer.parseInt(Message.get("smtp.set.so.timeout","5000").trim()));
        }
        Thread.sleep(3000);
        log.info("starting MGS Engine Ver({})", Message.get("service.version"));
    }
}
