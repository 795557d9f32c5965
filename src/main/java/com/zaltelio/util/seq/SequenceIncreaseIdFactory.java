/*
 * Hands out increasing decimal ids from a shared AtomicInteger that starts at 1000000, so
 * concurrent calls get distinct values until the counter wraps.
 */
package com.zaltelio.util.seq;

import java.util.concurrent.atomic.AtomicInteger;

public class SequenceIncreaseIdFactory extends SequenceIdFactory implements Runnable {
    private AtomicInteger id = new AtomicInteger(1000000);

    @Override
    public void run() {
        super.run();

        while (true) {
            try {
                Thread.sleep(1000 * 60 * 60 * 24);

                // This limit is 1000000 below Integer.MAX_VALUE, which leaves room for up to a
                // million more ids between daily checks.
                if (id.get() > 2146483647) {
                    id.set(1000000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public String createSequence() {
        return "" + id.getAndIncrement();
    }
}
