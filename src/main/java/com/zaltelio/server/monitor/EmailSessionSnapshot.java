/*
 * An observer that registers itself with the given context when constructed. On each notification
 * it adds one to the passed monitor's client and server counters, for each flag set on its own
 * monitor.
 */
package com.zaltelio.server.monitor;

/**
 * 통지 시 현재 세션의 client/server 연결 상태를 전달받은 모니터의 카운트에 반영
 */
public class EmailSessionSnapshot implements Observer<EmailSessionMonitor> {

	private EmailSessionMonitor sessionMonitor = new EmailSessionMonitor();
	private int chunkErrorCount = 0;
	private int nowCount = 0;
	private final String iam;

	public EmailSessionSnapshot(String whoami, NotificationContext notificationContext) {
		this.iam = whoami;
		notificationContext.add(this);
	}

	public EmailSessionMonitor sessionMonitor() {
		return this.sessionMonitor;
	}

	public int nowCount() {
		return nowCount;
	}

	public int addErrorCount() {
		return chunkErrorCount++;
	}

	@Override
	public String whoami() {
		return this.iam;
	}

	@Override
	public void update(EmailSessionMonitor session) {
		// It reads this snapshot's own flags, not the argument's; for example, client true and
		// server false adds 1 to the client count only.
		if(sessionMonitor.isClientConected())
			session.getClientConnectedCount().incrementAndGet();

		if(sessionMonitor.isServerConected())
			session.getServerConnectedCount().incrementAndGet();
	}

}
