/*
 * Receive and response health packets, loaded once from message properties with an empty default.
 */
package com.zaltelio.server.monitor;

import com.zaltelio.common.Message;

enum HealthCheck {
	receive(Message.get("system.health.receive", "")),
	response(Message.get("system.health.response", ""));

	private String packet;

	HealthCheck(String packet) {
		this.packet = packet;
	}

	public String packet() {
		return this.packet;
	}
}
