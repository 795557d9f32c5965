/*
 * Sends push results from an in-process queue back to the broker. The single enum constant
 * PushResultProducer reads its broker URL from response.broker.url and sends to
 * mgs.public.push.response. Its QueueController takes each Response from the result
 * SynchronousQueue, blocking until another thread hands one over, and turns it into bytes. Each
 * started producer thread loops through take, wrap in a BytesMessage and send, rebuilding its
 * connection when a step fails. produce sends a caller-built message through the first producer.
 */
package com.zaltelio.server.queue.activemq;

import com.zaltelio.common.Message;
import com.zaltelio.server.queue.QueueFactory;
import com.zaltelio.tms.mq.model.MgsPushV2;
import com.zaltelio.util.seq.TimeUtil;

import java.util.Arrays;
import java.util.concurrent.SynchronousQueue;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queue -> ActiveMQ Push Result Response
 */
public enum QueueProducerResponser {

	PushResultProducer(Message.get("response.broker.url"), "mgs.public.push.response", new QueueController(){
		private final SynchronousQueue<MgsPushV2.Response> resultQueue = QueueFactory.INSTANCE.resultQueue();
		@Override
		public byte[] queueTakeToByte() throws Exception{
			return resultQueue.take().toByteArray();
		}
	});
	
	private static final Logger log = LoggerFactory.getLogger(QueueProducerResponser.class);

	private final String url;
	private final String producerKey;
	/**
	 * The first started thread's producer; every further thread gets a producer of its own, with
	 * its own session and connection.
	 */
	private final ActiveMQProducer activeProducer;
	/**
	 * Guarded by the synchronized start methods, so the first producer is started once, whichever
	 * start runs first.
	 */
	private boolean isStarted = false;
	
	QueueProducerResponser(String connection, String queueKey, QueueController queueController){
		this.url = connection;
		this.producerKey = queueKey;
		this.activeProducer = new ActiveMQProducer(queueController);
	}
	
	public synchronized void start(){
		if(!isStarted){
			new Thread(activeProducer).start();
		}
		isStarted = true;
	}

	/**
	 * For example, a first call to start(2) runs 3 threads and a later start(2) adds 2 more, all
	 * taking from the same QueueController.
	 */
	public synchronized void start(int count){
		if(!isStarted){
			new Thread(activeProducer).start();
		}
		
		// Starts count extra threads, plus one more on the first call, each with its own JMS
		// session.
		for(int i=0; i<count; i++){
			new Thread(new ActiveMQProducer(activeProducer.queueController)).start();
		}
		isStarted = true;
	}

	/**
	 * Until the first producer thread has connected, producer is null, so the send throws and the
	 * loop below connects it. On any send failure the producer is recreated until it connects; the
	 * message is not sent again and the exception does not reach the caller.
	 */
	public void produce(MapMessage mapMessage) throws Exception{
		try {
			activeProducer.producer.send(mapMessage);
		} catch (Exception e) {
			log.error("fail result produce Exception is {}", e);
			while(!activeProducer.init()) {
				TimeUtil.secondsLockSleep(1);
				log.error("retry init connection[{}] queueKey[{}]", url, producerKey);
			}
		}
	}
	
	private class ActiveMQProducer extends Thread{

		private final QueueController queueController;
		private MessageProducer producer;
		private Session session = null;
		private Connection connection = null;
		
		private ActiveMQProducer(QueueController queueController){
			this.queueController = queueController;
		}
		
		@Override
		public void run() {
			
			// A failed createQueue leaves session null, so createBytesMessage throws and goes to
			// initRetry.
			if(session == null){
				createQueue();
			}
			
			while(true){
				try {
					// Each pass sends one taken Response; a failure in any step goes to
					// initRetry(0), and the loop then takes the next result.
					BytesMessage bytesMessage = session.createBytesMessage();
					bytesMessage.writeBytes(queueController.queueTakeToByte());
					producer.send(bytesMessage);
					
					if(log.isDebugEnabled()){
						log.debug("writed result data from queue to activeMQ..");
					}
				} catch (Exception e) {
					log.error("fail writed result data from queue to activeMQ.. \nException is {}"
							, Arrays.toString(e.getStackTrace()));
					
					initRetry(0);
				}
			}
		}
		
		/**
		 * Calls init once a second until it returns true; an exception from init restarts this
		 * method recursively with the running count, which is used only in the log.
		 */
		private void initRetry(int retryCount){
			try {
				while(!init()) {
					TimeUtil.secondsLockSleep(1);
					log.error("retry init connection[{}] queueKey[{}]", url, producerKey);
					retryCount++;
				}
			} catch (Exception e2) {
				log.error("response result proceduer init failed count[{}] Exception is {} ", retryCount
						, Arrays.toString(e2.getStackTrace()));
				initRetry(retryCount);
			}
		}
		
		/**
		 * Closes the old session and connection, then opens new ones; returns true only once the
		 * producer exists.
		 */
		public boolean init() throws Exception {
			log.info("Active MQ initialing  close and create queue");
			close();
			return createQueue();
		}
		
		private boolean createQueue(){
			boolean connected = false;
			try {
				ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(url);
				connection = connectionFactory.createConnection();
				connection.start();
				
				session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
				Destination destination = session.createQueue(producerKey);
				producer = session.createProducer(destination);
				producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
				
				log.info("Active MQ producer[{}] created queue key[{}]", url, producerKey);
				connected = true;
				
			} catch (Exception e) {
				log.error("Caught: " + e);
			}
			
			return connected;
		}
		
		/**
		 * The producer itself is not closed here; under JMS, closing its session closes it.
		 */
		public void close(){
			if (session != null) {
				try {
					session.close();
				} catch (Exception e) {
					log.error("[se] don't close producer session Exception is "+e);
				}
			}

			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					log.error("[se] don't close producer connection Exception is "+e);
				}
			}
		}
	}
	
	public interface QueueController{
		public byte[] queueTakeToByte() throws Exception;
	}
}
