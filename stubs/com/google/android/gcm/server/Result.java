/*
 * Stand-in for Google's gcm-server library: the result of sending to one token.
 */
package com.google.android.gcm.server;

public final class Result {

	private final String messageId;
	private final String canonicalRegistrationId;
	private final String errorCode;

	/**
	 * The library builds results through a nested Builder, while this stub takes the three values
	 * directly.
	 */
	Result(String messageId, String canonicalRegistrationId, String errorCode) {
		this.messageId = messageId;
		this.canonicalRegistrationId = canonicalRegistrationId;
		this.errorCode = errorCode;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getCanonicalRegistrationId() {
		return canonicalRegistrationId;
	}

	public String getErrorCodeName() {
		return errorCode;
	}

	@Override
	public String toString() {
		return "[ messageId=" + messageId + " canonicalRegistrationId=" + canonicalRegistrationId + " errorCode="
				+ errorCode + " ]";
	}
}
