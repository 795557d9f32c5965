/*
 * Base for platform apps: it keeps the app key, the platform flag, the stored ids, the push sound
 * and the senders created for the app. Subclasses supply createPushSender and getWorkerNumber.
 * pushSender creates a sender and registers it in the list, while realtimePushSender keeps a
 * single separate sender. remove locks and removes both kinds of sender before dropping the app
 * key's queue.
 */
package com.zaltelio.server.push.app;

import com.zaltelio.server.push.send.PushSender;
import com.zaltelio.server.queue.QueueFactory;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 앱의 정보를 가지고 있다.
 */
public abstract class App {

	private static final Logger			log				= LoggerFactory.getLogger(App.class);
	public final boolean isAndroid;
	/**
	 * 로컬에서 정의한 appkey
	 */
	private final String appKey;
	/**
	 * data(db)의 id(primary)
	 */
	public String id;
	/**
	 * data(db)의 group id (예시- appkey는 다르지만 동일한 앱)
	 */
	private String grpId;
	/**
	 * 기본 소리
	 */
	private String pushSound = "default";
	private int workers = 0;
	/**
	 * appkey당 여러개의 sender가 필요할 수 있다.
	 */
	private List<PushSender> pushSenders = new ArrayList<PushSender>();
	
	
	private PushSender realtimePushSender;


	public App(String appKey, boolean isAndroid) {
		this.isAndroid = isAndroid;
		this.appKey = appKey;

	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGrpId() {
		return grpId;
	}

	public void setGrpId(String grpId) {
		this.grpId = grpId;
	}

	public void setPushSenders(List<PushSender> pushSenders) {
		this.pushSenders = pushSenders;
	}

	public boolean isAndroid() {
		return this.isAndroid;
	}

	public String getAppKey() {
		return appKey;
	}

	public List<PushSender> getPushSenders() {
		return pushSenders;
	}
	
	public PushSender getRealtimePushSender() {
	    return realtimePushSender;
	}
	
	/**
	 * Each call replaces the stored realtime sender without removing the old one. queueName is
	 * passed to createPushSender as the key for its queue.
	 */
	public PushSender realtimePushSender(String queueName) throws Exception {
	    this.realtimePushSender = createPushSender(queueName);
        return this.realtimePushSender;
	}

	public PushSender pushSender() throws Exception{
		return registPushSender(createPushSender(getAppKey()));
	}

	public PushSender registPushSender(PushSender sender){

		// contains compares with equals, so registering the same sender twice leaves only one
		// entry.
		if (!pushSenders.contains(sender)) {
			pushSenders.add(sender);
		}
		return sender;
	}

	public String getPushSound() {
		return pushSound;
	}

	public void setPushSound(String pushSound) {
		this.pushSound = pushSound;
	}


	/**
	 * 모든 sender를 멈추고 제거한 뒤, 큐를 삭제한다.
	 * 
	 * @throws Exception
	 */
	public void remove() throws Exception {
		for (PushSender sender : pushSenders) {
			// Each sender is locked before it is removed, and the queue is dropped only after all
			// senders are done.
			sender.lock();
			sender.remove();
		}
		// an app whose realtime sender was never made has only its push senders
		if (realtimePushSender != null) {
			realtimePushSender.lock();
			realtimePushSender.remove();
		}
		
		QueueFactory.INSTANCE.remove(this.appKey);
	}

	public abstract int getWorkerNumber();

	public abstract PushSender createPushSender(String appKey) throws Exception;

}
