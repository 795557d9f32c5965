/*
 * Stand-in for Google's gcm-server library (no served release has the calls MGS makes).
 * A GCM message: its data, priority and delayWhileIdle.
 */
package com.google.android.gcm.server;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Message {

	public enum Priority {
		HIGH, NORMAL
	}

	/**
	 * This stub keeps only data, priority and delayWhileIdle; the library's Message also carries
	 * options such as collapse key and time to live.
	 */
	private final Map<String, String> data;
	private final Priority priority;
	private final Boolean delayWhileIdle;

	private Message(Builder builder) {
		this.data = new LinkedHashMap<>(builder.data);
		this.priority = builder.priority;
		this.delayWhileIdle = builder.delayWhileIdle;
	}

	public static final class Builder {
		private final Map<String, String> data = new LinkedHashMap<>();
		private Priority priority;
		private Boolean delayWhileIdle;

		public Builder addData(String key, String value) {
			data.put(key, value);
			return this;
		}

		public Builder priority(Priority value) {
			priority = value;
			return this;
		}

		public Builder delayWhileIdle(boolean value) {
			delayWhileIdle = value;
			return this;
		}

		public Message build() {
			return new Message(this);
		}
	}

	@Override
	public String toString() {
		return "Message(priority=" + priority + ", delayWhileIdle=" + delayWhileIdle + ", data=" + data + ")";
	}
}
