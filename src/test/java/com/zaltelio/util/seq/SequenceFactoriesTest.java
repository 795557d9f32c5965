/*
 * Checks the increasing and UUID id factories, text stripping in TextSearch, and the sleeps in
 * TimeUtil. Each id test starts its own factory first, because SequenceIdFactory.seq() draws from
 * whichever factory was started.
 */
package com.zaltelio.util.seq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.zaltelio.util.TextSearch;

import org.junit.Test;

public class SequenceFactoriesTest {

    @Test
    public void increaseFactoryCountsUpFromAMillion() {
        new SequenceIncreaseIdFactory().start();
        // The increasing factory starts at 1000000 and adds one on each call.
        assertEquals("1000000", SequenceIdFactory.seq());
        assertEquals("1000001", SequenceIdFactory.seq());
    }

    @Test
    public void uuidFactoryGivesANewUuidEachTime() {
        new UuidSequenceIdFactory().start();
        String first = SequenceIdFactory.seq();
        // Ids come out as lowercase canonical UUID strings: 8-4-4-4-12 hex digits.
        assertTrue(first.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertNotEquals(first, SequenceIdFactory.seq());
    }

    @Test
    public void stringReplaceKeepsHangulLettersDigitsAndSpaces() {
        assertEquals("테스트", TextSearch.StringReplace("테$$스&트"));
        // Symbols and punctuation are dropped while Hangul, digits and spaces stay, so "29,000원!"
        // becomes "29000원".
        assertEquals("가격은 29000원", TextSearch.StringReplace("가격은 29,000원!"));
    }

    @Test
    public void sleepsWaitAndAnInterruptEndsThemWithoutThrowing() {
        long start = System.currentTimeMillis();
        TimeUtil.millisecondsLockSleep(200);
        assertTrue(System.currentTimeMillis() - start >= 200);
        // With the interrupt flag set before the call, the 5-second sleep returns at once without
        // throwing, well under 1000 ms.
        Thread.currentThread().interrupt();
        start = System.currentTimeMillis();
        TimeUtil.secondsLockSleep(5);
        assertTrue(System.currentTimeMillis() - start < 1000);
    }
}
