/*
 * Builds an APNs payload from a queued ApnsMessage. The payload carries the alert text, a sound
 * chosen from the silent-push setting and the app's sound, the message type and id under "t" and
 * "i", an optional badge, and fields lifted from a JSON push value. Instances are anonymous
 * subclasses created by PushMessageMakerProvider with the App that supplies the sound. The silent
 * flag is read from configuration once, at class load, and stays fixed after that. A main method
 * runs the category and service extraction on a sample JSON string and prints the results.
 */
package com.zaltelio.server.push.send.make;

import com.zaltelio.common.Message;
import com.zaltelio.server.push.app.App;
import com.zaltelio.tms.mq.model.MgsPush;

import javapns.notification.PushNotificationPayload;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public abstract class ApnsMessageMaker implements PushMessageMaker<MgsPush.ApnsMessage, PushNotificationPayload> {

    private static final Logger log = LoggerFactory.getLogger(ApnsMessageMaker.class);


    /**
     * True only when "push.silent.enable" is "Y" in any case; a missing setting defaults to "N"
     * and gives false.
     */
    protected static final boolean SILENT = Message.get("push.silent.enable", "N")
            .equalsIgnoreCase("Y");


    /**
     * Supplies the push sound; it is read on every makeMessage call, not copied.
     */
    protected final App appInfo;

    public ApnsMessageMaker(App appInfo) {
        this.appInfo = appInfo;
    }

    @Override
    public PushNotificationPayload makeMessage(MgsPush.ApnsMessage apnsMessage) throws Exception {
        PushNotificationPayload payload = PushNotificationPayload.alert(apnsMessage.getMessage());


        // In silent mode, a null or empty message gets an empty sound string and any other message
        // gets the app's sound.
        if (SILENT) {
            if (apnsMessage.getMessage() != null && !"".equals(apnsMessage.getMessage())) {
                if (apnsMessage.getMessage().length() < 1) {
                    payload.addSound("");
                } else {
                    payload.addSound(appInfo.getPushSound());
                }
            } else {
                payload.addSound("");
            }
        } else {
            // Outside silent mode, an app with no sound falls back to "default".
            if (appInfo.getPushSound() == null) {
                payload.addSound("default");
            } else {
                payload.addSound(appInfo.getPushSound());
            }
        }

        payload.addCustomDictionary("t", apnsMessage.getMsgType());
        payload.addCustomDictionary("i", String.valueOf(apnsMessage.getMsgId()));
        // A zero or negative count adds no badge entry at all.
        if (apnsMessage.getBadgeCount() > 0) {
        	payload.addBadge(apnsMessage.getBadgeCount());
        }
       
        //push data 분할        

	    String key = apnsMessage.getPushKey();
	    String value = apnsMessage.getPushValue();
	    // A value with a comma after its first character, or a JSON object, is parsed as JSON; a
	    // null value throws here. A comma-bearing value that is not a JSON object fails in the parse
	    // or the cast and propagates out of makeMessage.
	    if (value.indexOf(",") > 0 || value.trim().startsWith("{")) {
			
			JSONParser parser = new JSONParser();
			JSONObject json = (JSONObject)parser.parse(value);
			// Category and service are removed from the parsed JSON once copied, so a push key
			// naming either of them finds nothing below.
			if (json.containsKey("push_msg_category") ) {
				// A null category or service is sent as an empty string.
				payload.addCustomDictionary("push_msg_category", (json.get("push_msg_category") == null) ? "" : json.get("push_msg_category").toString());
				json.remove("push_msg_category");
			}
			if (json.containsKey("service") ) {
				payload.addCustomDictionary("service", (json.get("service") == null) ? "" : json.get("service").toString());
				json.remove("service");
			}
			// add the push key's value only if the payload size still allows it
			if (!StringUtils.isEmpty(key)) {
				if (json.containsKey(key)) {
					Object lValueTmp = json.get(key);
					if (lValueTmp != null) {
						String lValue = lValueTmp.toString();
						
						// If adding this entry would exceed the estimated size limit, it is
						// dropped without any error and the payload is sent without it.
						if (payload.isEstimatedPayloadSizeAllowedAfterAdding(key, lValue)) {
							payload.addCustomDictionary(key, lValue);
						}
					}
				}
			}

	    }
        // The size is logged after the optional key entry, so it is the final size.
        if (log.isDebugEnabled()) {
            log.debug("apns payload push key add after size:{} payload:{}", payload.getPayloadSize(), payload.toString());
        }
        return payload;
    }
    
    
    /**
     * Prints the category, the service, and then the JSON that is left, which here keeps only "l".
     */
    public static void main(String[] args) throws Exception {
    	String test = "{\"push_msg_category\":\"ad\",\"service\":\"samplePush\",\"l\":\"https:\\/\\/www.naver.com\\/\"}";
    	JSONParser parser = new JSONParser();
		JSONObject json = (JSONObject)parser.parse(test);
		if (json.containsKey("push_msg_category") ) {
			System.out.println("push_msg_category=" + json.get("push_msg_category").toString());
			json.remove("push_msg_category");
		}
		if (json.containsKey("service") ) {
			System.out.println("service=" + json.get("service").toString());
			json.remove("service");
		}
		System.out.println( json.toJSONString());
    }
	
}
