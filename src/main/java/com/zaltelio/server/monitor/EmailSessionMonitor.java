/*
 * Holds a session's client and server connection flags, plus two counters that snapshot observers
 * increment.
 */
package com.zaltelio.server.monitor;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * EmailSessionMonitor 모니터링
 *
 *
 */
public class EmailSessionMonitor {
	/**
	 * Plain unsynchronized fields; EmailSessionSnapshot.update reads them to decide which counters
	 * to bump.
	 */
	private boolean isClientConected = false;
	private boolean isServerConected = false;

	private AtomicInteger clientConnectedCount = new AtomicInteger(0);
	private AtomicInteger serverConnectedCount = new AtomicInteger(0);

	public boolean isClientConected() {
		return isClientConected;
	}
	public void setClientConected(boolean isClientConected) {
		this.isClientConected = isClientConected;
	}
	public boolean isServerConected() {
		return isServerConected;
	}
	public void setServerConected(boolean isServerConected) {
		this.isServerConected = isServerConected;
	}
	public AtomicInteger getClientConnectedCount() {
		return clientConnectedCount;
	}
	/**
	 * These setters swap the counter object itself, so code holding the old reference keeps
	 * counting into the old one.
	 */
	public void setClientConnectedCount(AtomicInteger clientConnectedCount) {
		this.clientConnectedCount = clientConnectedCount;
	}
	public AtomicInteger getServerConnectedCount() {
		return serverConnectedCount;
	}
	public void setServerConnectedCount(AtomicInteger serverConnectedCount) {
		this.serverConnectedCount = serverConnectedCount;
	}
}
