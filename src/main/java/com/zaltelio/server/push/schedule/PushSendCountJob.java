/*
 * Quartz job that hands its counter to the push send count snapshot on each firing, and logs the
 * value only when it is above zero after that call.
 */
package com.zaltelio.server.push.schedule;

import com.zaltelio.server.monitor.NotificationContext;

import java.util.concurrent.atomic.AtomicInteger;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 초당 Push Message 전송 건수 쿼츠 Job Class
 */
public class PushSendCountJob implements Job {
	private static final Logger log = LoggerFactory.getLogger(PushSendCountJob.class);

	AtomicInteger sumCount = new AtomicInteger();

	public void execute(JobExecutionContext context) throws JobExecutionException {
		NotificationContext.PushSendCountSnapshot.notifyStatus(sumCount);
		if (sumCount.get() > 0) {
			log.info("push total sent number of per second  [" + sumCount + "]");
		}
	}

}
