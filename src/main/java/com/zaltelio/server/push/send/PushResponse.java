/*
 * Maps APNs rejection reasons to numeric status codes. Each constant keeps the code parsed from
 * its PushResponseConstants value and an optional reason phrase, and findReasonPhrase matches the
 * phrase against these values.
 */
package com.zaltelio.server.push.send;

/**
 * APNS 발송 결과, 상태 코드는 PushResponseConstants 의 코드(ReturnCode 번호)이다.
 */
public enum PushResponse {
	SUCCESSFUL(PushResponseConstants.SUCCESSFUL, null),
	APNS_INVALID_TOKEN(PushResponseConstants.APNS_INVALID_DEVICE_TOKEN_FORMAT_EXCEPTION, "BadDeviceToken"),
	APNS_MISSING_TOKEN(PushResponseConstants.APNS_NULL_DEVICE_TOKEN_EXCEPTION, "MissingDeviceToken"),
	APNS_BAD_MESSAGE_ID(PushResponseConstants.APNS_NULL_ID_EXCEPTION, "BadMessageId"),
	APNS_UNREGISTERED(PushResponseConstants.APNS_UNKNOWN_DEVICE_EXCEPTION, "Unregistered"),
	/**
	 * Shares its status code with APNS_UNREGISTERED, so the code alone cannot tell the two apart.
	 */
	APNS_TOKEN_NOT_FOR_TOPIC(PushResponseConstants.APNS_UNKNOWN_DEVICE_EXCEPTION, "DeviceTokenNotForTopic"),
	APNS_PAYLOAD_EMPTY(PushResponseConstants.APNS_MESSAGE_IS_EMPTY, "PayloadEmpty"),
	APNS_PAYLOAD_TOO_LARGE(PushResponseConstants.APNS_PAYLOAD_MAX_SIZE_EXCEEDED_EXCEPTION, "PayloadTooLarge"),
	APNS_SHUTDOWN_ERROR(PushResponseConstants.APNS_CONNECTION_ERROR, "Shutdown"),
	APNS_UNKNOWN_ERROR(PushResponseConstants.APNS_UNKNOWN_ERROR, null);

	private final int statusCode;
	private final String reasonPhrase;

	PushResponse(PushResponseConstants constant, String reasonPhrase) {
		// parseInt runs while the enum is initialised, so a non-numeric constant value would make
		// the whole enum fail to load.
		this.statusCode = Integer.parseInt(constant.value());
		this.reasonPhrase = reasonPhrase;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * APNS rejection reason 에 맞는 결과, 없으면 null
	 */
	public static PushResponse findReasonPhrase(String rejectionReason) {
		for (PushResponse response : values()) {
			// The match is exact and case-sensitive, and values are scanned in declaration order.
			// SUCCESSFUL and APNS_UNKNOWN_ERROR have no phrase, so they are never returned. A null
			// or unlisted reason gives null.
			if (response.reasonPhrase != null && response.reasonPhrase.equals(rejectionReason)) {
				return response;
			}
		}
		return null;
	}
}
