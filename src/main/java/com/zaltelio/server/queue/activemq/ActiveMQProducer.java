/*
 * Load-test sender: main starts a TimeBasedSequenceIdFactory, then runs one producer thread and
 * one reporter thread. The producer connects to the broker named by broker.url and sends
 * non-persistent MapMessages to the TEST.FOO queue in a loop of one billion. After each send it
 * stores the loop index in the static count, which the reporter prints every three seconds.
 * Session and connection are closed in finally whether the loop ends or throws.
 */
package com.zaltelio.server.queue.activemq;

import com.zaltelio.util.seq.SequenceIdFactory;
import com.zaltelio.util.seq.TimeBasedSequenceIdFactory;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;

public class ActiveMQProducer implements Runnable {
	
	private Logger log = Logger.getLogger(ActiveMQProducer.class);
	public static int count =0;

	@Override
	public void run() {
		Session session = null;
		Connection connection = null;
		try {

			// Create a ConnectionFactory (system property broker.url, else the load-test broker)
			ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(
					System.getProperty("broker.url", "tcp://203.0.113.10:61616"));
			
			connection = connectionFactory.createConnection();
			
			// Start a session
			connection.start();
			
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			
			// Create the destination (Topic or Queue)
			Destination destination = session.createQueue("TEST.FOO");
			MessageProducer producer = session.createProducer(destination);
			producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
			long start = System.currentTimeMillis();
			
			// Builds a body of 4091 zeros once, so each message key is "TIME:" plus that body
			// (4096 characters in all) and its value is a fresh sequence id.
			String[] datas = new String[4091];
			for (int i = 0; i < datas.length; i++) {
				datas[i] = "0";
			}
			StringBuffer sb = new StringBuffer();
			for(String data : datas){
				sb.append(data);
			}
			
			for (int i = 0; i < 1000000000; i++) {
				MapMessage mapMessage = session.createMapMessage();
				mapMessage.setString("TIME:"+sb.toString(), SequenceIdFactory.seq());
				
				producer.send(mapMessage);
				// count holds the index of the last sent message, so after the first send it is 0
				// and after n sends it is n-1.
				count = i;
			}

			System.out.println("1000000000건 발송 term[" + (System.currentTimeMillis() - start));
			Thread.sleep(500);
		} catch (Exception e) {
			log.info("Caught: " + e);
			e.printStackTrace();
		} finally {
			close(session, connection);
		}
	}
	
	/**
	 * Closes the session before its connection; a failed close is only printed, so the second
	 * close still runs.
	 */
	private void close(Session session, Connection connection){
		if (session != null) {
			try {
				session.close();
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}

		if (connection != null) {
			try {
				connection.close();
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void main(String[] args) {
		Logger logger = Logger.getLogger(ActiveMQProducer.class);
		new TimeBasedSequenceIdFactory().start();
		logger.info("Producer[1] start...");
		new Thread(){
			@Override
			public void run() {
				new ActiveMQProducer().run();
			}
		}.start();
		
		new Thread(){
			@Override
			public void run() {
				while(true){
					try {
						Thread.sleep(3000);
						System.out.println("is send conunt["+count +"]");
					} catch (Exception e) {
					}
				}
			}
		}.start();
	}
}
