package com.zaltelio.server.queue.activemq;

import org.apache.activemq.broker.BrokerService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs an embedded BrokerService with JMX enabled on the given connector URI, started on its own
 * thread, which runs until the broker stops.
 */
public abstract class ActivemqBroker extends Thread {

	private static final Logger log = LoggerFactory.getLogger(ActivemqBroker.class);
	protected final String connector;
	
	public ActivemqBroker(String connector) {
		this.connector = connector;
	}
	
	public void broker() throws Exception{
	  	BrokerService broker = new BrokerService();
	  	broker.setUseJmx(true);
	  	broker.addConnector(connector);
	  	broker.start();
	  	// the calling thread stays until the broker stops, so that it keeps a launched JVM alive
	  	broker.waitUntilStopped();
	}
	
	@Override
	public void run() {
		try {
			// A startup failure is only printed; the thread then ends and no broker is running.
			broker();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) throws Exception {
		// Starts an embedded broker on a local connector
		Thread thread = new Thread(new ActivemqBroker("tcp://localhost:8901") {});
		thread.start();
	}

}
