/*
 * Singleton registry of request queues keyed by app key. addQueue creates bounded
 * ArrayBlockingQueues and queue(key) creates hand-off SynchronousQueues, and there is one shared
 * response queue and one shared real-time request queue. The creating and looking-up methods are
 * synchronized on the instance, so concurrent calls for one key get the same queue. fastQueue
 * takes no lock and returns null until queue(key) has run for that key. Construction starts a
 * thread that logs the size of each non-empty blocking queue every second.
 */
package com.zaltelio.server.queue;

import com.zaltelio.tms.mq.model.MgsPushV2;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.SynchronousQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum QueueFactory {
	INSTANCE;

	private static final Logger log = LoggerFactory.getLogger(QueueFactory.class);

	/**
	 * Sorted maps that are safe to read from any thread: the monitor thread and the unsynchronized
	 * fastQueue read them outside the lock.
	 */
	private Map<String, BlockingQueue<MgsPushV2.Request>> blockingQueue = new ConcurrentSkipListMap<String, BlockingQueue<MgsPushV2.Request>>();
	private Map<String, SynchronousQueue<MgsPushV2.Request>> queue = new ConcurrentSkipListMap<String, SynchronousQueue<MgsPushV2.Request>>();
	private SynchronousQueue<MgsPushV2.Response> resultQueue = new SynchronousQueue<MgsPushV2.Response>();
	private SynchronousQueue<MgsPushV2.Request> realTimeQueue = new SynchronousQueue<MgsPushV2.Request>();
	
	
	QueueFactory() {
		Thread queueSizeMonitor = new Thread() {
			public void run() {
				if (log.isInfoEnabled()) {
					// The info level is checked once, when the thread starts, so enabling it later
					// never starts the loop.
					while (true) {
						try {
							Thread.sleep(1000);
							Iterator<String> iter = blockingQueue.keySet().iterator();
							while (iter.hasNext()) {
								String appkey = iter.next();
								BlockingQueue<MgsPushV2.Request> appQueue = blockingQueue.get(appkey);
								if (appQueue.size() == 0)
									continue;
								log.info("push app key[{}] queue size[{}]", appkey, appQueue.size());
								log.info("push result queue[{}] queue size[{}]", appkey, resultQueue.size());
							}
						} catch(ConcurrentModificationException e) {
							log.error("this queue iterator is null. continue", e);
						} catch (Exception e) {
							log.error("queue size check error", e);
						}
					}
				}
			}
		};
		queueSizeMonitor.start();
	}


    /**
     * The size is used only when the key is first added, and later calls return the existing queue
     * whatever size they pass. A size of zero or less makes ArrayBlockingQueue throw
     * IllegalArgumentException.
     */
    public synchronized BlockingQueue<MgsPushV2.Request> addQueue(String key, int size) {
    	if (!blockingQueue.containsKey(key)) {
    		blockingQueue.put(key, new ArrayBlockingQueue<MgsPushV2.Request>(size));
    	}
    	return blockingQueue.get(key);
    }
    
    public synchronized BlockingQueue<MgsPushV2.Request> getAppkeyQueue(String key) {
    	return blockingQueue.get(key);
    }

    public synchronized SynchronousQueue<MgsPushV2.Response> resultQueue() {
        return resultQueue;
    }
   
    /**
     * A SynchronousQueue has no capacity, so a put on it waits until a consumer takes the request.
     */
    public synchronized SynchronousQueue<MgsPushV2.Request> queue(String key) {
    	if (!queue.containsKey(key)) {
    		queue.put(key, new SynchronousQueue<MgsPushV2.Request>());
    	}
        return queue.get(key);
    }
    
    /**
     * Reads without the lock and returns null for a key that was never created through queue(key)
     * or has been removed.
     */
    public SynchronousQueue<MgsPushV2.Request> fastQueue(String key) {
    	if (log.isDebugEnabled())
    		log.debug("MgsPushV2.request queue key[{}]", key);
        return queue.get(key);
    }
    
    public SynchronousQueue<MgsPushV2.Request> realtimeQueue() {
        return realTimeQueue;
    }
    
    /**
     * Removes the app key's queues, so its requests are no longer queued.
     */
    public synchronized void remove(String key) {
    	// Queues already handed out stay usable by the threads that hold them, but later lookups
    	// for this key return null until the queue is recreated.
    	queue.remove(key);
    	blockingQueue.remove(key);
    	log.info("removed app[{}] info in app factory", key);
    }
    
}
