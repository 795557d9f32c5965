/*
 * Sleep helpers that never throw: an interruption or any other exception ends the sleep early and
 * is only logged as an error.
 */
package com.zaltelio.util.seq;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeUtil {
    private static final Logger log = LoggerFactory.getLogger(TimeUtil.class);

    public static void secondsLockSleep(int seconds){
        try {
            // A value of zero or less returns at once without sleeping.
            TimeUnit.SECONDS.sleep(seconds);
        } catch (Exception e){
            log.error( " [se] 1 seconds sleep Exception " + e);
        }
    }


    public static void millisecondsLockSleep(int milliseconds){
        try {
            TimeUnit.MILLISECONDS.sleep(milliseconds);
        }catch (Exception e){
            log.error("[se]  mile Seconds sleep Exception " + e);
        }
    }

}
