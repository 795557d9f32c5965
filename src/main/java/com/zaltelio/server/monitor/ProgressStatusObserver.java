package com.zaltelio.server.monitor;

/**
 * 진행 상태 정보의 실시간 상태 관찰 Enum Unlocked, Locked
 */
public interface ProgressStatusObserver extends Observer<ProgressStatus> {

}
