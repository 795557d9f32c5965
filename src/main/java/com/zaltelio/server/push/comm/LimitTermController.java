/*
 * Measures elapsed time against a limit on its own daemon thread: every SLEEP_TERM_MS it sets term
 * to the milliseconds since lastStart, limitOver compares that with INIT_LIMIT_TERM_MS, and
 * initTerm restarts the window. Callers poll limitOver and reset with initTerm, as main does.
 */
package com.zaltelio.server.push.comm;

public class LimitTermController extends Thread {

	public final int SLEEP_TERM_MS;
	public final int INIT_LIMIT_TERM_MS;
	private long lastStart = System.currentTimeMillis();
	/**
	 * Volatile so the unsynchronized limitOver reads the latest term.
	 */
	private volatile long term = 0;

	public LimitTermController(int limitTerm) {
		this(100, limitTerm);
	}

	public LimitTermController(int sleepTerm, int limitTerm) {
		SLEEP_TERM_MS = sleepTerm;
		INIT_LIMIT_TERM_MS = limitTerm;
		// The thread starts inside the constructor, so every instance begins measuring as soon as
		// it is created; it does not keep the JVM alive.
		this.setDaemon(true);
		this.start();
	}

	synchronized public void addTerm(long time) {
		// Assigns, not adds: term becomes the time from lastStart to the given time.
		term = time - lastStart;
	}

	synchronized public void initTerm() {
		lastStart = System.currentTimeMillis();
		term = 0;
	}

	public boolean limitOver() {
		return term > INIT_LIMIT_TERM_MS;
	}

	public void run() {
		while (true) {
			try {
				addTerm(System.currentTimeMillis());
				Thread.sleep(SLEEP_TERM_MS);
			} catch (InterruptedException e) {
				// Interruption ends the loop; other exceptions are printed and measuring goes on.
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void main(String[] args) throws Exception {
		final int LIMIT_TERM_MS = 3000;

		LimitTermController limitTerm = new LimitTermController(LIMIT_TERM_MS);

		new Thread(limitTerm) {
			public void run() {
				System.out.println(LIMIT_TERM_MS / 1000
						+ "초 단위로 검사 Start");
				while (true) {
					try {
						if (limitTerm.limitOver())
							System.out.println(LIMIT_TERM_MS / 1000
									+ "초 단위 Over 됐다.");
						System.out.println(LIMIT_TERM_MS / 1000
								+ "초 초기화 해준다.");
						limitTerm.initTerm();
						// Sleeping exactly the 3000 ms limit means term at the next check is about
						// 3000 or less, so over is printed only when an update lands past the
						// window.
						Thread.sleep(LIMIT_TERM_MS);
					} catch (Exception e) {
					}
				}
			}
		}.start();
	}
}
