package com.zaltelio.server.queue;

/**
 * Contract for setting up an implementation from a configuration of type I.
 */
public interface BrokerFromProducer<I, T> {
	
	void init(I config) throws Exception;
}
