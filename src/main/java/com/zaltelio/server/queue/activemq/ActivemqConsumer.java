/*
 * Bridges a JMS queue to in-process queues. run connects to the broker, retrying each second until
 * a consumer with this object as listener exists, and then returns while the JMS provider keeps
 * calling onMessage. Each message body is read as bytes, parsed into a MgsPushV2 request and put
 * into the BlockingQueue that getQueue returns for its app key. The constructors add this object
 * to NotificationContext.ProgressObserver, whose LOCKED and UNLOCKED statuses reach update and
 * flip the shared lock flag that onMessage waits on. Subclasses can choose the target queue by
 * overriding getQueue.
 */
package com.zaltelio.server.queue.activemq;

import com.zaltelio.server.monitor.NotificationContext;
import com.zaltelio.server.monitor.Observer;
import com.zaltelio.server.monitor.ProgressStatus;
import com.zaltelio.server.push.send.PushResponser;
import com.zaltelio.server.push.send.PushResponserImpl;
import com.zaltelio.server.queue.QueueFactory;
import com.zaltelio.tms.mq.model.MgsPushV2;
import com.zaltelio.util.seq.TimeUtil;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ActiveMQ Connection class
 * */
public class ActivemqConsumer extends Thread implements Runnable, ExceptionListener, MessageListener,Observer<ProgressStatus>{
	/**
	 * Consumes BytesMessages from the queue named by queueKeyword and puts each parsed request into
	 * its app key's BlockingQueue; it pauses while a memory lock is held.
	 */
	private static final Logger log = LoggerFactory.getLogger(ActivemqConsumer.class);

	private Connection connection = null;
	private Session session = null;
	private MessageConsumer consumer = null;
	/**
	 * Shared between update, called by the notifier, and onMessage, called on the JMS delivery
	 * thread; true makes each incoming message wait before it is queued.
	 */
	protected  AtomicBoolean lock = new AtomicBoolean(false);
	protected final String queueKeyword;
	private final String connector;
	private State state;
	
	public ActivemqConsumer(String connector, String consumerKeyword){
		this.queueKeyword = consumerKeyword;
		this.connector = connector;
		this.registNotificationService();
	}
	
	/**
	 * true selects the ANDROID queue, false the IOS queue.
	 */
	public ActivemqConsumer(String connector, boolean isAndroid){
		this.queueKeyword = isAndroid ? "ANDROID" : "IOS";
		this.connector = connector;
		this.registNotificationService();
	}
	
	public void registNotificationService(){
		NotificationContext.ProgressObserver.add(this);
	}
	
	@Override
	public void run() {
		while (true) {
			try {
				// Create a ConnectionFactory
				ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(connector);
				connection = connectionFactory.createConnection();	
				connection.start();	
				// The listener is set after start, so later connection failures are only logged;
				// nothing reconnects.
				connection.setExceptionListener(this);	
				session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			
				// Create the destination (Topic or Queue)
				 Destination destination = session.createQueue(queueKeyword);
				 consumer = session.createConsumer(destination);
				 consumer.setMessageListener(this);
				 // Returning ends this thread; from here on, messages reach onMessage through the
				 // JMS session, not through this loop.
				 return;
			} catch (Exception e) {
				// The broker may not be up yet: close what was made and try again in a second.
				log.error("[se] Active MQ Consumer create Connection[{}] retry.. Exception is {}", connector, e.toString());
				close();
				TimeUtil.secondsLockSleep(1);
			}
		}
	}
	
	@Override
	public void onException(JMSException e) {
		log.info("JMS Exception occured. Shutting down client. {}", Arrays.toString(e.getStackTrace()));
	}

	/**
	 * Closes consumer, session and connection in that order, each in its own try, so one failure
	 * does not leave the others open; the fields stay set and the next run attempt overwrites
	 * them.
	 */
	public void close(){
		if(consumer != null){
			try {
				consumer.close();
			} catch (Exception e) {
				log.error("[se] don't close consumer consumer Exception is {}", Arrays.toString(e.getStackTrace()));
			}
		}
		
		if(session != null){
			try {
				session.close();
			} catch (Exception e) {
				log.error("[se] don't close consumer session Exception is {}", Arrays.toString(e.getStackTrace()));
			}
		}
		
		if(connection != null){
			try {
				connection.close();
			} catch (Exception e) {
				log.error("[se] don't close consumer connection Exception is {}",  Arrays.toString(e.getStackTrace()));
			}
		}
	}
	
	@Override
	public void onMessage(Message message) {
		// Memory over lock control
		while(lock.get()){
			TimeUtil.secondsLockSleep(1); // off line threads parked locked
		}
		
		String queueKey="";
		try {
			if(log.isInfoEnabled()){
				log.info("receive message is [" + message + "]");
			}
			// A message that is not a BytesMessage fails this cast and is only logged by the outer
			// catch.
			BytesMessage bmessage = (BytesMessage) message;
			
			byte[] bytes = new byte[(int) bmessage.getBodyLength()];
			bmessage.readBytes(bytes);
			
			MgsPushV2.Request request = MgsPushV2.Request.parseFrom(bytes);
			queueKey = request.getAppKey();
			if(log.isInfoEnabled()){
				log.info("parsered from Request appkey[{}]", queueKey);
			}
			
			try {
				// put waits while the queue for this app key is full; if the lookup or the put
				// throws, the request is answered with an error instead.
				getQueue(queueKey).put(request);
			} catch (Exception e) {
				log.error("not find request queue appkey[{}] ",queueKey, e);
				try {
					// Unless the request asks for no ack, a response with result SERVER_ERROR is
					// sent, marking each payload id with APNS_CONNECTION_ERROR; a request with no
					// payloads gets a response with only the result code.
					if(request.getAckMode() != MgsPushV2.Request.AckMode.NOACK) {
						PushResponser pushResponser = new PushResponserImpl(request.getAppKey(), request.getPushChnType());
						pushResponser.setResponseResultCode(MgsPushV2.Response.ResultCode.SERVER_ERROR);
						
						List<MgsPushV2.PushPayload> pushPayloads = request.getPayloadList();
						for(MgsPushV2.PushPayload pushPayload : pushPayloads){
							pushResponser.addReturnCode(pushPayload.getId(), MgsPushV2.Response.ReturnCode.APNS_CONNECTION_ERROR);
						}
						pushResponser.response();
					}	
				} catch (Exception ie) {
					log.error("don't make response build Exception is {}",  Arrays.toString(ie.getStackTrace()));
				}
			}
		} catch (Exception e) {
			log.error("failed input queue[{}] continue.. \n Exception is {}",queueKey, e);
		}
	}

	/**
	 * Looks up the queue by the request's app key; ActivemqRealtimeConsumer overrides this and
	 * ignores the key.
	 */
	public BlockingQueue<MgsPushV2.Request> getQueue(String appKey) throws Exception{
		log.info("get queue of appkey[{}]", appKey);
		return QueueFactory.INSTANCE.getAppkeyQueue(appKey);
	}
	
	@Override
	public void update(ProgressStatus status) {
		if(status.equals(ProgressStatus.LOCKED)){
			lockForProtectMemoryOver();
		}
		
		if(status.equals(ProgressStatus.UNLOCKED)){
			unLockRestart();
		}
	}
	
	/**
	 * LOCKED and UNLOCKED may come on different threads.
	 */
	private void lockForProtectMemoryOver(){
		lock.set(true);
	}
	
	private void unLockRestart(){
		lock.set(false);
	}
	
	@Override
	public String whoami() {
		return this.toString();
	}

	@Override
	public String toString() {
		return "ActivemqConsumer [connection=" + connection + ", session="
				+ session + ", consumer=" + consumer + ", lock=" + lock
				+ ", queueKeyword=" + queueKeyword + ", connector=" + connector
				+ ", state=" + state + "]";
	}

}
