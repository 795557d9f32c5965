/*
 * Holds a total send counter whose setter replaces the counter object rather than its value.
 */
package com.zaltelio.server.monitor;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 발송 횟수 카운트 전달
 *
 */
public class SendCountInfoTransfer {

	private AtomicInteger totalSendCount = new AtomicInteger(0);
	private int chunkErrorCount = 0;

	public AtomicInteger getSendCount() {
		return totalSendCount;
	}

	public void setSendCount(AtomicInteger sendCount) {
		this.totalSendCount = sendCount;
	}

}
