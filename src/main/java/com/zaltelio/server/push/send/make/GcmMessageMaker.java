/*
 * Builds a GCM Message from a queued GcmMessage. It carries notification text, title, image and
 * rich content, the type "t" and id "i", a fixed "default" sound, an optional priority,
 * delay-while-idle, and the push data under "d". The priority and silent settings are read from
 * configuration once, at class load. In silent mode, or when the data has a comma after its first
 * character, the data is parsed as JSON. Its silentPushYn, category and service entries become
 * top-level data, and the rest is written back under "d".
 */
package com.zaltelio.server.push.send.make;

import com.google.android.gcm.server.Message;
import com.zaltelio.tms.mq.model.MgsPush;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GcmMessageMaker implements PushMessageMaker<MgsPush.GcmMessage, Message> {

    private static final Logger log = LoggerFactory.getLogger(GcmMessageMaker.class);


    /**
     * A value of "auto" sets no priority, and so does any value other than "high" or "normal" in
     * any case.
     */
    protected static final String PRIORITY = com.zaltelio.common.Message.get("push.priority", "auto").trim();

    protected static final boolean SILENT = com.zaltelio.common.Message.get("push.silent.enable", "N")
            .equalsIgnoreCase("Y");


    @Override
    public Message makeMessage(MgsPush.GcmMessage gcmMessage) throws Exception {
        Message.Builder builder = new Message.Builder();

        builder.addData("notiMsg", gcmMessage.getPushNotiMsg());
        builder.addData("notiTitle", gcmMessage.getPushNotiTitle());
        builder.addData("notiImg", gcmMessage.getPushNotiImg());
        builder.addData("message", gcmMessage.getPushRichContent());

        builder.addData("t", gcmMessage.getMsgType());
        builder.addData("i", gcmMessage.getMsgId());
        builder.addData("sound", "default");

        String pushData = gcmMessage.getPushData();
        if (!PRIORITY.equalsIgnoreCase("auto")) {
            if (Message.Priority.HIGH.name().equalsIgnoreCase(PRIORITY)) {
                builder.priority(Message.Priority.HIGH);
            }
            if (Message.Priority.NORMAL.name().equalsIgnoreCase(PRIORITY)) {
                builder.priority(Message.Priority.NORMAL);
            }
        }
        builder.delayWhileIdle(gcmMessage.getDelayWhileIdle());
        
        // In silent mode, the data is parsed even without a comma, and it must then contain
        // silentPushYn because toString is called on that entry. A JSON value that is not an
        // object is logged and rethrown. A parse failure passes through uncaught.
        if (SILENT || (pushData.indexOf(",") > 0)) {
			try {
				JSONParser parser = new JSONParser();
				JSONObject json = (JSONObject)parser.parse(gcmMessage.getPushData());
				if (SILENT) {
					builder.addData("silentPushYn", json.get("silentPushYn").toString());
					builder.delayWhileIdle(gcmMessage.getDelayWhileIdle());
				}
				
				if (json.containsKey("push_msg_category") ) {
					builder.addData("push_msg_category", (json.get("push_msg_category") == null) ? "" : json.get("push_msg_category").toString());
					json.remove("push_msg_category");
				}
				if (json.containsKey("service") ) {
					builder.addData("service", json.get("service").toString());
					json.remove("service");
				}
				// For example, {"service":"s","l":"x"} gives service "s" and d {"l":"x"}.
				builder.addData("d",json.toJSONString());
			} catch (ClassCastException e) {
				log.error("this message[{}] json cannot be cast to JSONObject, confirm pushPayload.getGcmMessage()", gcmMessage.getPushData(), e);
				throw e;
			}
		}
		else {
			builder.addData("d", gcmMessage.getPushData());
		}
        Message msg = builder.build();
        if (log.isDebugEnabled()) {
            log.debug("gcm push message[{}]", msg);
        }
        return msg;
    }

}
