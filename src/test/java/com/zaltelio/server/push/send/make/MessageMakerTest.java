/*
 * Builds APNs and GCM messages from MgsPush messages and parses or prints the result to check
 * which fields land where. It covers badge and push-key handling, the lifting of category and
 * service out of the push data, and push data that is plain text or a JSON array.
 */
package com.zaltelio.server.push.send.make;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaltelio.server.push.app.App;
import com.zaltelio.server.push.send.PushSender;
import com.zaltelio.tms.mq.model.MgsPush;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

public class MessageMakerTest {

	/**
	 * A JSON object holding the category, the service and an "l" entry; the APNs test uses "l" as
	 * its push key, so that value is looked up here.
	 */
	private static final String PUSH_DATA = "{\"push_msg_category\":\"ad\",\"service\":\"samplePush\",\"l\":\"https://x\"}";

	/**
	 * Only apnsMessageMaker receives this App; its overrides give a fixed worker count of 1 and a
	 * null sender.
	 */
	private static final App APP = new App("ios", false) {
		@Override
		public int getWorkerNumber() {
			return 1;
		}

		@Override
		public PushSender createPushSender(String appKey) {
			return null;
		}
	};

	@Test
	public void apnsPayloadTakesAlertSoundBadgeAndTheCategoryServiceAndPushKey() throws Exception {
		MgsPush.ApnsMessage message = MgsPush.ApnsMessage.newBuilder().setMessage("hi").setMsgType("T").setMsgId(7)
				.setBadgeCount(3).setPushKey("l").setPushValue(PUSH_DATA).build();
		// The payload is read back with json-simple, which gives whole numbers as Long, so the
		// badge is compared with 3L.
		JSONObject payload = (JSONObject) new JSONParser().parse(
				PushMessageMakerProvider.MessageMaker.apnsMessageMaker(APP).makeMessage(message).toString());
		JSONObject aps = (JSONObject) payload.get("aps");
		assertEquals("hi", aps.get("alert"));
		assertEquals("default", aps.get("sound"));
		assertEquals(3L, aps.get("badge"));
		assertEquals("T", payload.get("t"));
		// The int message id 7 shows up in the payload as the string "7".
		assertEquals("7", payload.get("i"));
		// Category and service come from the push data into the top level, and the push key "l"
		// picks its own value out of the same data.
		assertEquals("ad", payload.get("push_msg_category"));
		assertEquals("samplePush", payload.get("service"));
		assertEquals("https://x", payload.get("l"));

		// A badge count of 0 leaves the badge out of aps, and push data that is not JSON adds no
		// "l" entry.
		JSONObject plain = (JSONObject) new JSONParser().parse(PushMessageMakerProvider.MessageMaker.apnsMessageMaker(APP)
				.makeMessage(message.toBuilder().setBadgeCount(0).setPushValue("plain").build()).toString());
		assertFalse(((JSONObject) plain.get("aps")).containsKey("badge"));
		assertFalse(plain.containsKey("l"));

		// Push data holding nothing but the push key still yields that key's value.
		JSONObject single = (JSONObject) new JSONParser().parse(PushMessageMakerProvider.MessageMaker.apnsMessageMaker(APP)
				.makeMessage(message.toBuilder().setPushValue("{\"l\":\"https://x\"}").build()).toString());
		assertEquals("https://x", single.get("l"));
	}

	@Test
	public void gcmDataHoldsTheFieldsAndThePushDataLessCategoryAndService() throws Exception {
		MgsPush.GcmMessage message = MgsPush.GcmMessage.newBuilder().setPushNotiMsg("msg").setPushNotiTitle("title")
				.setMsgType("T").setMsgId("7").setPushData(PUSH_DATA).build();
		String made = PushMessageMakerProvider.MessageMaker.gcmMessageMaker().makeMessage(message).toString();
		// The made object is checked through its toString, so these substrings also fix the order
		// in which the fields are added.
		assertTrue(made, made.contains("notiMsg=msg, notiTitle=title"));
		// Category and service are taken out of the push data, and what remains goes into d as
		// JSON; json-simple escapes "/" as "\/".
		assertTrue(made, made.contains("t=T, i=7, sound=default, push_msg_category=ad, service=samplePush, d={\"l\":\"https:\\/\\/x\"}"));
		made = PushMessageMakerProvider.MessageMaker.gcmMessageMaker()
				.makeMessage(message.toBuilder().setPushData("plain").build()).toString();
		// Push data that is not JSON is passed through into d unchanged.
		assertTrue(made, made.contains("d=plain"));
	}

	/**
	 * "[1,2]" parses to a JSON array, which is cast to a JSON object, so a ClassCastException
	 * comes out.
	 */
	@Test(expected = ClassCastException.class)
	public void gcmPushDataThatIsNoJsonObjectFails() throws Exception {
		PushMessageMakerProvider.MessageMaker.gcmMessageMaker()
				.makeMessage(MgsPush.GcmMessage.newBuilder().setPushData("[1,2]").build());
	}
}
