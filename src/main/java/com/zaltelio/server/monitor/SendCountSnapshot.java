/*
 * Registers itself with the given context when constructed. Each update moves whatever its
 * sendCount holds into the counter passed in and records that amount in nowCount.
 */
package com.zaltelio.server.monitor;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 발송 횟수를 계속 쌓지 않도록 통지 시 현재 카운트를 넘기고 초기화 처리
 *
 */
public class SendCountSnapshot implements Observer<AtomicInteger> {

	private AtomicInteger sendCount = new AtomicInteger(0);
	private int chunkSendCount = 0;
	private int chunkErrorCount = 0;
	private int nowCount = 0;
	private final String iam;

	public SendCountSnapshot(String whoami, NotificationContext notificationContext) {
		this.iam = whoami;
		notificationContext.add(this);
	}

	public AtomicInteger sendCount() {
		return sendCount;
	}
	
	public int nowCount() {
		return nowCount;
	}

	/**
	 * Post-increment returns the value before adding, so the first call returns 0.
	 */
	public int addSendCount() {
		return chunkSendCount++;
	}
	
	public int addErrorCount() {
		return chunkErrorCount++;
	}

	public void setChunkCountInit() {
		chunkSendCount = 0;
		chunkErrorCount = 0;
	}

	@Override
	public void update(AtomicInteger o) {
		nowCount = sendCount.get();
		// Subtracting the value read, rather than setting zero, keeps increments made between get
		// and addAndGet; for example, it reads 7, another thread adds 2, and subtracting 7 leaves
		// 2 while 7 moves to o.
		sendCount.addAndGet(-(nowCount));
		o.addAndGet(nowCount);
	}

    @Override
    public String whoami() {
        return this.iam;
    }

	public void setChunkSendCount(int chunkSendCount) {
		this.chunkSendCount = chunkSendCount;
	}

	public void setChunkErrorCount(int chunkErrorCount) {
		this.chunkErrorCount = chunkErrorCount;
	}
}
