package com.zaltelio.util.seq;

/**
 * 시퀀스 ID 생성기. start() 한 생성기가 seq() 의 생성기가 된다.
 */
public abstract class SequenceIdFactory extends Thread {

    private static volatile SequenceIdFactory running;

    /**
     * 이 생성기를 seq() 에 등록한 뒤 스레드를 시작한다.
     */
    @Override
    public synchronized void start() {
        // The factory is registered before its thread starts, and the most recently started one
        // serves seq().
        running = this;
        super.start();
    }

    public static String seq() {
        // Until some factory has been started, running is null and this throws
        // NullPointerException.
        return running.createSequence();
    }

    public abstract String createSequence();
}
