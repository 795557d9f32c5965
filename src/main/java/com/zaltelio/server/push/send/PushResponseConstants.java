package com.zaltelio.server.push.send;

/**
 * Result codes written back per message; keys are mostly four-digit strings, but some entries use
 * exception class names as keys.
 */
public enum PushResponseConstants {
    PENDING("9999"),                    //발송대기
    TODAY_SEND_FILTER("9000"),            //금일 중복발송 제외
    CHANGED_SUCCESSFUL("0000"),            //대상자 또는 토큰 변경
    SUCCESSFUL("1000"),                    //성공(<LMT_SEND_FILTER>Y</LMT_SEND_FILTER>인 경우 성공의 의미)
    UNKNOWN_FAIL("4000"),            //UnknownFail
    MSG_DENY("4100"),                    //메시지 수신 거부
    DENY_PUSH("4400"),                    //토큰이 없거나 동의안함, 18세 미만 동의안함
    NO_PMS_USER("5000"),                //대상자 또는 토큰 없는 경우
    WRONG_PARAM("6000"),                //Parameter Error
    PRIVATE_FEEDBACK_TIMEOUT("7000"),    //FeedBack timeout Error
    NO_SEND("8000"),                    //No_Send
    PRIVATE_SERVER_ERROR("8500"),        //SERVER ERROR
    SENDING("3000"),                    //수신서버 발송
    PRIVATE_SEND_FAILED("3101"),        //발송호출실패
    PRIVATE_UNACTIVED_TOKEN("3102"),    //더이상 활성화되지 않은 토큰
    PRIVATE_TIMEOUT("3103"),            //연결시간 초과
    PRIVATE_REJECTED("3104"),            //RemoteException:Application rejected push
    PRIVATE_UNKNOWN_ERROR("3105"),        //UnKnown Error
    PRIVATE_INVALID_TOKEN("3106"),        //InvalidTokenException
    NO_EXIST_CERTIFICATION("1100"),        //Android 서버 인증 키가 없습니다..

    /**
     * The 1001 to 1111 codes are APNs-specific outcomes.
     */
    APNS_DUPLICATE_DEVICE_EXCEPTION("1001"),                    //That device is already registered for Push Notifications.
    APNS_INVALID_DEVICE_TOKEN_FORMAT_EXCEPTION("1002"),    //Device Token is invalid and cannot be used.
    APNS_NULL_DEVICE_TOKEN_EXCEPTION("1003"),                    //Device Token is empty.
    APNS_NULL_ID_EXCEPTION("1004"),                                //Payload object does not have a valid identifier.
    APNS_UNKNOWN_DEVICE_EXCEPTION("1005"),
    APNS_COMMUNICATION_EXCEPTION("1006"),                        //Connection to Apple servers cannot be created and Push Notifications cannot be sent.
    APNS_CONNECTION_ERROR("1007"),                                //Connection to Apple servers cannot be created and Push Notifications cannot be sent.
    APNS_MESSAGE_IS_EMPTY("1008"),
    APNS_PAYLOAD_MAX_SIZE_EXCEEDED_EXCEPTION("1009"),            //Payload size exceeded the 256 byte limit.
    APNS_UNKNOWN_ERROR("1111"),                                    //ApnsException

    /**
     * These entries are keyed by exception simple names, so lookups by name must match the
     * spelling exactly.
     */
    DUPLICATE_DEVICE_EXCEPTION("DuplicateDeviceException"),                                    //That device is already registered for Push Notifications.
    INVALID_DEVICE_TOKEN_FORMAT_EXCEPTION("InvalidDeviceTokenFormatException"),			    	//Device Token is invalid and cannot be used.
    NULL_DEVICE_TOKEN_EXCEPTION("NullDeviceTokenException"),				                        //Device Token is empty.
    NULL_ID_EXCEPTION("NullIdException"),												    	//Payload object does not have a valid identifier.
    UNKNOWN_DEVICE_EXCEPTION("UnknownDeviceException"),
    PAYLOAD_MAX_SIZE_EXCEEDED_EXCEPTION("PayloadMaxSizeExceededException"),				    //Payload size exceeded the 256 byte limit.

	NO_EXIST_AUTHOR_TOKEN("2100"),				    //GCM 서버 인증 키가 없습니다..

	//------------------------------------------------
	//GCM Server 응답 오류 정의
	//------------------------------------------------
	ERROR_QUOTA_EXCEEDED("2001"),
	/**
	 * Codes 2002 to 2009 map GCM server error responses in order.
	 */
	ERROR_DEVICE_QUOTA_EXCEEDED("2002"),
	ERROR_MISSING_REGISTRATION("2003"),
	ERROR_INVALID_REGISTRATION("2004"),
	ERROR_MISMATCH_SENDER_ID("2005"),
	ERROR_NOT_REGISTERED("2006"),
	ERROR_MESSAGE_TOO_BIG("2007"),
	ERROR_MISSING_COLLAPSE_KEY("2008"),
	ERROR_UNAVAILABLE("2009");



	private final String key;

	private PushResponseConstants(String key) {
		this.key = key;
	}
	
	public String value() {
		return key;
	}
}
