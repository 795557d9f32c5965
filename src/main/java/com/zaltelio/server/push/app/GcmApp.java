/*
 * Holds an Android app's API keys and rotates through them. GcmAppBuilder removes duplicate and
 * null keys, sorts them and passes the count to the constructor. The constructor fills gcmApiKeys
 * with that many keys and sets maxStatus to the last index. getGcmApiKey then steps apiStatus
 * round-robin under the instance lock. The key count also sets the worker number, and
 * createPushSender wraps a queue for the app key in a GcmSender.
 */
package com.zaltelio.server.push.app;

import com.zaltelio.server.push.send.GcmSender;
import com.zaltelio.server.push.send.PushSender;
import com.zaltelio.server.queue.QueueFactory;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 앱의 정보를 가지고 있다.
 * 
 *
 */
public class GcmApp extends App {

	private static final Logger log = LoggerFactory.getLogger(GcmApp.class);

	private final String gcmApiKey1;
	private final String gcmApiKey3;
	private final String gcmApiKey2;

	private final int gcmKeyNumber;
	private String[] gcmApiKeys;
	private int apiStatus = 0;
	private int maxStatus;
	private String gcmProductId;

	public GcmApp(String appKey, String gcmApiKey1, String gcmApiKey2, String gcmApiKey3, int gcmApiNumber) {
		super(appKey, true);

		this.gcmApiKey1 = gcmApiKey1;
		this.gcmApiKey2 = gcmApiKey2;
		this.gcmApiKey3 = gcmApiKey3;
		this.gcmKeyNumber  = gcmApiNumber;
		
		this.gcmApiKeys = new String[gcmApiNumber];
		
		if (gcmApiNumber == 1) {
			this.gcmApiKeys[0] = this.gcmApiKey1;
		}

		// maxStatus is the last usable index of gcmApiKeys: 0, 1 or 2 for one, two or three keys.
		this.maxStatus = 0;

		if (gcmApiNumber == 2) {
			this.gcmApiKeys[0] = this.gcmApiKey1;
			this.gcmApiKeys[1] = this.gcmApiKey2;
			this.maxStatus = 1;
		}

		if (gcmApiNumber == 3) {
			this.gcmApiKeys[0] = this.gcmApiKey1;
			this.gcmApiKeys[1] = this.gcmApiKey2;
			this.gcmApiKeys[2] = this.gcmApiKey3;
			this.maxStatus = 2;
		}

		

	}

	public int getGcmKeyNumber() {
		return gcmKeyNumber;
	}

	public String getGcmProductId() {
		return gcmProductId;
	}

	public void setGcmProductId(String gcmProductId) {
		this.gcmProductId = gcmProductId;
	}

	public String getGcmApiKey1() {
		return gcmApiKey1;
	}

	public String getGcmApiKey3() {
		return gcmApiKey3;
	}

	public String getGcmApiKey2() {
		return gcmApiKey2;
	}

	/**
	 * apiStatus is advanced before the array is read. With three keys and a start at 0, the calls
	 * return keys[1], keys[2], keys[0], keys[1] and so on. With one key, every call returns index
	 * 0.
	 */
	public synchronized String getGcmApiKey() {
		if (this.apiStatus < this.maxStatus) {
			this.apiStatus++;
		} else if (this.apiStatus >= this.maxStatus) {
			this.apiStatus = 0;
		}
		return this.gcmApiKeys[apiStatus];
	}

	/**
	 * The worker count equals the number of distinct non-null keys the builder collected, from 0
	 * to 3.
	 */
	public int getWorkerNumber() {
		return gcmKeyNumber;
	}

	
    static class GcmAppBuilder {

	    private final String appkey;
        private String gcmApiKey1;
        private String gcmApiKey2;
        private String gcmApiKey3;
        /**
         * The TreeSet drops duplicate keys, so equal keys count once; a null key is not a key.
         */
        private Set<String> gcmApiKeys = new TreeSet<>();
        private int gcmApiCount = 0;

        public GcmAppBuilder(String appKey) {
            this.appkey = appKey;
        }
        

        public GcmAppBuilder setGcmApiKey1(String gcmApiKey1) {
            this.gcmApiKey1 = gcmApiKey1;
            if (gcmApiKey1 != null) gcmApiKeys.add(gcmApiKey1);
            return this;
        }

        public GcmAppBuilder setGcmApiKey2(String gcmApiKey2) {
            this.gcmApiKey2 = gcmApiKey2;
            if (gcmApiKey2 != null) gcmApiKeys.add(gcmApiKey2);
            return this;
        }

        public GcmAppBuilder setGcmApiKey3(String gcmApiKey3) {
            this.gcmApiKey3 = gcmApiKey3;
            if (gcmApiKey3 != null) gcmApiKeys.add(gcmApiKey3);
            return this;
        }
        

        public App build() {

            // the distinct keys come first, so each of them is used in the rotation
            String[] keys = gcmApiKeys.toArray(new String[3]);
            // TreeSet keeps its keys sorted, so a built app's gcmApiKey1 is the smallest key, not
            // necessarily the one given to setGcmApiKey1. For example, the keys b, a, b give [a,
            // b, null] and a count of 2.
            return new GcmApp(appkey, keys[0], keys[1], keys[2], gcmApiKeys.size());
        }

    }


	@Override
	public String toString() {
		return "GcmApp [getAppKey()=" + getAppKey() + "] gcmApiKey1=" + gcmApiKey1 + ", gcmApiKey3=" + gcmApiKey3
				+ ", gcmApiKey2=" + gcmApiKey2 + ", gcmKeyNumber=" + gcmKeyNumber + ", gcmApiKeys="
				+ Arrays.toString(gcmApiKeys) + ", apiStatus=" + apiStatus + ", maxStatus=" + maxStatus
				+ ", gcmProductId=" + gcmProductId + ", isAndroid()=" + isAndroid() + "]";
	}


    @Override
    public PushSender<GcmApp> createPushSender(String appKey) throws Exception {
        log.info("create gcm queue/gcm sender. appkey[{}]", appKey);
        // The sender's queue is registered under appKey, with 100000 passed to addQueue as in
        // ApnsApp.
        return new GcmSender(QueueFactory.INSTANCE.addQueue(appKey, 100000),this);
    }

}
