package com.zaltelio.server.queue;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * An unbounded, thread-safe, non-blocking FIFO of any objects, with all its behaviour inherited
 * from ConcurrentLinkedQueue.
 */
public class TmsQueue extends ConcurrentLinkedQueue<Object> {
	
	public TmsQueue() {}
	
}
