/*
 * Consumes the mgs.public.push.fast.request queue and sends every request, whatever its app key,
 * to the in-process queue registered under that same queue name rather than to a per-app-key
 * queue.
 */
package com.zaltelio.server.queue.activemq;

import com.zaltelio.server.queue.QueueFactory;
import com.zaltelio.tms.mq.model.MgsPushV2;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivemqRealtimeConsumer extends ActivemqConsumer{
	private static final Logger log = LoggerFactory.getLogger(ActivemqRealtimeConsumer.class);
	
	private final SynchronousQueue<MgsPushV2.Request> realtimeSendQueue = QueueFactory.INSTANCE.realtimeQueue();
	private static final String REAL_TIME_QUEUE = "mgs.public.push.fast.request";
	
	public ActivemqRealtimeConsumer(String connector) {
		super(connector, REAL_TIME_QUEUE);
	}
	
	@Override
	public BlockingQueue<MgsPushV2.Request> getQueue(String appKey) throws Exception {
		return QueueFactory.INSTANCE.getAppkeyQueue(REAL_TIME_QUEUE);
	}
	
}
