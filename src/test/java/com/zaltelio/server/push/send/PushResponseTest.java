/*
 * Checks that PushResponse turns APNs rejection reason phrases into status codes that match the
 * numbers of ReturnCode in MgsPushV2.Response. It also checks that every PushResponse constant's
 * code is a number ReturnCode knows.
 */
package com.zaltelio.server.push.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zaltelio.tms.mq.model.MgsPushV2.Response.ReturnCode;

import org.junit.Test;

public class PushResponseTest {

	@Test
	public void rejectionReasonsMapToApnsReturnCodes() {
		assertEquals(ReturnCode.APNS_INVALID_DEVICE_TOKEN_FORMAT_EXCEPTION,
				ReturnCode.forNumber(PushResponse.findReasonPhrase("BadDeviceToken").getStatusCode()));
		assertEquals(ReturnCode.APNS_NULL_DEVICE_TOKEN_EXCEPTION,
				ReturnCode.forNumber(PushResponse.findReasonPhrase("MissingDeviceToken").getStatusCode()));
		assertEquals(ReturnCode.APNS_MESSAGE_IS_EMPTY,
				ReturnCode.forNumber(PushResponse.findReasonPhrase("PayloadEmpty").getStatusCode()));
		assertEquals(ReturnCode.APNS_PAYLOAD_MAX_SIZE_EXCEEDED_EXCEPTION,
				ReturnCode.forNumber(PushResponse.findReasonPhrase("PayloadTooLarge").getStatusCode()));
		// A reason with no constant, such as TooManyRequests, gives null, and so does a null
		// phrase, rather than throwing.
		assertNull(PushResponse.findReasonPhrase("TooManyRequests"));
		assertNull(PushResponse.findReasonPhrase(null));
		for (PushResponse response : PushResponse.values()) {
			// Protobuf's forNumber gives null for an unknown number, so a constant whose code
			// ReturnCode lacks fails here with a NullPointerException.
			assertEquals(response.name(), response.getStatusCode(), ReturnCode.forNumber(response.getStatusCode()).getNumber());
		}
	}
}
