/*
 * Returns a random version 4 UUID as hyphenated text.
 */
package com.zaltelio.util.seq;

import java.util.UUID;

public class UuidSequenceIdFactory extends SequenceIdFactory {
    @Override
    public String createSequence() {
        return "" + UUID.randomUUID();
    }
}
