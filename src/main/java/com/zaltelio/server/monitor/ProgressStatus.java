/*
 * A two-state lock flag that the memory monitor publishes; progressGroup holds both values.
 */
package com.zaltelio.server.monitor;

import java.util.EnumSet;

/**
 * 시스템 진행 상태 정보
 *
 */
public enum ProgressStatus {
	LOCKED,
	UNLOCKED;

	public static EnumSet<ProgressStatus> progressGroup = EnumSet.of(ProgressStatus.LOCKED, ProgressStatus.UNLOCKED);
}
