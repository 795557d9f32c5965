package com.zaltelio.server.push.send;

import com.zaltelio.util.seq.TimeUtil;

/**
 * 재시도 횟수와 대기 시간(ms) 에 따른 재시도 정책
 */
public class BackOffStrategy {

	private int retries;
	private final long waitMs;

	public BackOffStrategy(int retries, long waitMs) {
		this.retries = retries;
		this.waitMs = waitMs;
	}

	public boolean shouldRetry() {
		return retries > 0;
	}

	public void doNotRetry() {
		retries = 0;
	}

	/**
	 * 오류 시 재시도 횟수를 줄이고 대기한다.
	 */
	public void errorOccured() {
		// The count drops before the check. With retries 2, the first error leaves 1 and sleeps,
		// and the second leaves 0 and does not sleep. After doNotRetry it goes negative and stays
		// non-retrying.
		retries--;
		if (shouldRetry()) {
			TimeUtil.millisecondsLockSleep((int) waitMs);
		}
	}
}
