/*
 * Control hooks a worker exposes to rerun, interrupt or stop its processing.
 */
package com.zaltelio.server.monitor;

/**
 * 시스템 진행 상태관리 정책
 *
 *
 */
public interface ProgressStatusWorker {

    public boolean runAgain() throws Exception;
    public void intterupt() throws Exception;
    public boolean stop() throws Exception;
}
