/*
 * Starts the time-based factory and calls seq() from four threads at once, checking that all 8000
 * ids differ.
 */
package com.zaltelio.util.seq;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TimeBasedSequenceIdFactoryTest {

    @Test
    public void seqGivesUniqueIdsFromManyThreadsAsSoonAsStarted() throws Exception {
        new TimeBasedSequenceIdFactory().start();
        // Four threads add at once, so the set must be synchronized.
        Set<String> ids = Collections.synchronizedSet(new HashSet<>());
        ExecutorService pool = Executors.newFixedThreadPool(4);
        for (int i = 0; i < 4; i++) {
            pool.execute(() -> {
                for (int j = 0; j < 2000; j++) {
                    ids.add(SequenceIdFactory.seq());
                }
            });
        }
        pool.shutdown();
        // Waits up to 30 seconds for all four tasks before counting.
        pool.awaitTermination(30, TimeUnit.SECONDS);
        // 4 threads × 2000 calls = 8000; any duplicate id would leave the set smaller.
        assertEquals(8000, ids.size());
    }
}
