/*
 * Exercises the observer and collector registries in NotificationContext and CollectContext
 * through anonymous implementations that record what they see and can be made to throw. The tests
 * expect a notice to go past a throwing observer, a collection to stop at a throwing collector and
 * pass its error up, and remove to take an entry out. A SendCountSnapshot is expected to hand its
 * count to a notice and restart at zero. The registries are reached as static members, so entries
 * added by one test may still be there in another.
 */
package com.zaltelio.server.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ContextTest {

	private static Observer<String> observer(List<String> seen, boolean fails) {
		return new Observer<String>() {
			@Override
			public void update(String t) {
				if (fails) {
					// The throw comes before recording, so a failing observer adds nothing to
					// seen.
					throw new IllegalStateException("observer fails");
				}
				seen.add(t);
			}

			@Override
			public String whoami() {
				return "observer";
			}
		};
	}

	private static Collector<String> collector(List<String> seen, String name, boolean fails) {
		return new Collector<String>() {
			@SuppressWarnings("unchecked")
			@Override
			public <T> T collect() {
				if (fails) {
					throw new IllegalStateException("collector fails");
				}
				seen.add(name);
				// Unchecked cast: the caller chooses T, and these tests ignore the result.
				return (T) name;
			}

			@Override
			public String whoami() {
				return name;
			}
		};
	}

	@Test
	public void notifyGoesPastAFailingObserverAndRemoveStopsNotices() {
		List<String> seen = new ArrayList<>();
		Observer<String> first = observer(seen, false);
		NotificationContext.BufferedStateObserver.add(first);
		NotificationContext.BufferedStateObserver.add(observer(seen, true));
		NotificationContext.BufferedStateObserver.add(observer(seen, false));
		NotificationContext.BufferedStateObserver.notifyStatus("LOCKED");
		// Two of the three observers record, because the failing one did not stop the third.
		assertEquals(2, seen.size());
		NotificationContext.BufferedStateObserver.remove(first);
		NotificationContext.BufferedStateObserver.notifyStatus("UNLOCKED");
		// With first removed, only the last observer records UNLOCKED, so the count goes from 2 to
		// 3.
		assertEquals(3, seen.size());
		assertEquals("UNLOCKED", seen.get(2));
	}

	@Test
	public void collectStopsAtAFailingCollector() {
		List<String> seen = new ArrayList<>();
		CollectContext.SendCountSnapshot.add(collector(seen, "a", false));
		Collector<String> failing = collector(seen, "b", true);
		CollectContext.SendCountSnapshot.add(failing);
		CollectContext.SendCountSnapshot.add(collector(seen, "c", false));
		try {
			CollectContext.SendCountSnapshot.collect();
			fail("the failing collector's error reaches the caller");
		} catch (Exception e) {
			assertEquals("collector fails", e.getMessage());
		}
		// Only a ran, because b's exception ended the pass before c.
		assertEquals("[a]", seen.toString());
		CollectContext.SendCountSnapshot.remove(failing);
		seen.clear();
		try {
			CollectContext.SendCountSnapshot.collect();
		} catch (Exception e) {
			fail(e.toString());
		}
		// With b removed, a and c both run, in the order they were added.
		assertEquals("[a, c]", seen.toString());
	}

	@Test
	public void sendCountSnapshotHandsOnItsCountAndStartsAgain() {
		// The snapshot is given the push count notice context, and the test expects it to answer
		// that notice.
		SendCountSnapshot snapshot = new SendCountSnapshot("app", NotificationContext.PushSendCountSnapshot);
		snapshot.sendCount().addAndGet(5);
		AtomicInteger sum = new AtomicInteger();
		NotificationContext.PushSendCountSnapshot.notifyStatus(sum);
		// Adding 5 and notifying puts 5 into sum, and the snapshot's own count is then expected
		// back at 0.
		assertEquals(5, sum.get());
		assertEquals(0, snapshot.sendCount().get());
	}
}
