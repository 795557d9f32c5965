package com.zaltelio.util.seq;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 시간(yyyyMMddHHmmssSSS) 기반 시퀀스 ID, 같은 ms 에서는 다음 ms 값을 사용해 중복되지 않는다.
 */
public class TimeBasedSequenceIdFactory extends SequenceIdFactory {

    private final SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    private long last = 0;

    @Override
    public synchronized String createSequence() {
        long now = System.currentTimeMillis();
        // IDs strictly increase. Two calls in millisecond 1000 give 1000 and 1001, and if the
        // clock steps back, the IDs keep counting up from last.
        last = (now > last) ? now : last + 1;
        // SimpleDateFormat is used by one thread at a time only because this method is
        // synchronized.
        return format.format(new Date(last));
    }
}
