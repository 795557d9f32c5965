package com.zaltelio.server.monitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 등록된 Observer에게 상태를 통지하기 위한 컨텍스트
 *
 */
public enum NotificationContext {

	ProgressObserver,
	BufferedStateObserver,
	PushSendCountSnapshot,
	EmailSessionSnapshot;

	private static final Logger log = LoggerFactory.getLogger(NotificationContext.class);
	/**
	 * Shared by every thread using this constant; a notify walks a snapshot, so add and remove may
	 * run at the same time.
	 */
	private List<Observer> observers = new CopyOnWriteArrayList<>();

	/**
	 * loc this{} add
	 * @param o
	 */
	public <T> void add(Observer<T> o) {
		synchronized (this) {
			observers.add(o);
		}
	}

	/**
	 * loc this{} remove
	 * @param o
	 * @param <T>
	 */
	public <T> void remove(Observer<T> o) {
		synchronized (this) {
			int i = observers.indexOf(o);
			if (i >= 0) {
				observers.remove(i);
			}
		}
	}

	/**
	 * 등록된 모든 Observer에 상태 통지, 오류가 나도 다음 Observer로 계속 진행
	 *
	 * @param t
	 * @param <T>
	 */
	public <T> void notifyStatus(T t) {
		for (Observer o : observers) {
			try {
				o.update(t);
			} catch (Exception e) {
				// One observer's failure is logged and skipped so the rest are still notified.
				log.error("Observer[{}] notify error continue..  \n Exception {} ",
						o, e);
				// controlly not interrupt
			}
		}
	}

	public List<Observer> value() {
		return this.observers;
	}
}
