package com.zaltelio.server.monitor;

/**
 * 진행 상태값 Locked, Unlocked 통지를 위한 잠금 컨텍스트
 */
public enum ProcessLockContext {

    PushLockCotext;

    /**
     * Each constant holds the shared ProgressObserver context.
     */
    private NotificationContext notify = NotificationContext.ProgressObserver;
}
