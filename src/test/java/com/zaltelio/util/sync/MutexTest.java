/*
 * Checks that Mutex.doLock blocks a second thread until the holder calls unLock, and that isLock
 * follows the state.
 */
package com.zaltelio.util.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class MutexTest {

    @Test
    public void doLockWaitsUntilAnotherThreadUnlocks() throws Exception {
        // ApnsFeedBackMutex is a shared constant, so the test ends with it unlocked.
        Mutex mutex = Mutex.ApnsFeedBackMutex;
        mutex.doLock();
        AtomicBoolean entered = new AtomicBoolean();
        Thread other = new Thread(() -> {
            try {
                mutex.doLock();
                entered.set(true);
                mutex.unLock();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        other.start();
        // After 300 ms the other thread has had time to try; entered still false shows that doLock
        // is blocking it.
        other.join(300);
        assertFalse(entered.get());
        assertTrue(mutex.isLock());
        mutex.unLock();
        // After the unlock, the other thread takes the lock, sets the flag and unlocks, so isLock
        // ends false.
        other.join(2000);
        assertTrue(entered.get());
        assertEquals(false, mutex.isLock());
    }
}
