package com.zaltelio.server.monitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 현재값을 수집하기 위한 시나리오
 *
 */
public enum CollectContext {

	/**
	 * A single enum constant acts as a process-wide collector registry.
	 */
	SendCountSnapshot;

	private static final Logger log = LoggerFactory.getLogger(CollectContext.class);
	private List<Collector> collectors = new CopyOnWriteArrayList<>();

	/**
	 * loc this{} add
	 * @param o
	 */
	public <T> void add(Collector<T> o) {
		synchronized (this) {
			collectors.add(o);
		}
	}

	/**
	 * loc this{} remove
	 * @param o
	 * @param <T>
	 */
	public <T> void remove(Collector<T> o) {
		synchronized (this) {
			int i = collectors.indexOf(o);
			if (i >= 0) {
				collectors.remove(i);
			}
		}
	}

	/**
	 * 현재의 값을 수집하기 위해 호출
	 *
	 * @param <T>
	 * @throws Exception
	 */
	public <T> void collect() throws Exception {
		// The loop walks a snapshot, so add or remove may run during collect().
		for (Collector o : collectors) {
			try {
				o.collect();
			} catch (Exception e) {
				log.error("Collector[{}] notify error continue..  \n Exception {} ",
						o, e);
				// Unlike NotificationContext, the first failing collector stops the loop and the
				// error reaches the caller.
				throw e;
			}
		}
	}

	/**
	 * Returns the live list, so callers can change it without the lock.
	 */
	public List<Collector> value() {
		return collectors;
	}
}
