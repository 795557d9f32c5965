/*
 * Single enum constant used as a lock on its own monitor: doLock waits until the flag is clear and
 * then sets it, and unLock clears the flag and wakes every waiter.
 */
package com.zaltelio.util.sync;

/**
 * mutex lock 처리
 */
public enum Mutex{
    ApnsFeedBackMutex;

    private boolean lock = false;

    public synchronized void doLock() throws Exception {
        while (lock){
            wait();
        }
        lock = true;
    }

    public synchronized void unLock() throws Exception {
        lock = false;
        notifyAll();
    }

    public synchronized boolean isLock() {
        return lock;
    }

}
