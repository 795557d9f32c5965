/*
 * A source that is polled for its current value and identified through whoami().
 */
package com.zaltelio.server.monitor;

public interface Collector<T> extends Whoami {
	public <T> T collect();
}
