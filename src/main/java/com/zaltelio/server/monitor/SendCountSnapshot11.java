/*
 * An alternative contract for resetting and reading a send counter.
 */
package com.zaltelio.server.monitor;

import java.util.concurrent.atomic.AtomicInteger;

public interface SendCountSnapshot11 {

    void initZero();
    int sendCount(AtomicInteger count);
}
