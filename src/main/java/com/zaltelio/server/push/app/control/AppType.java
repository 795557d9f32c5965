/*
 * Names four app kinds; as with any enum, each constant is a single shared instance.
 */
package com.zaltelio.server.push.app.control;

public enum AppType {

	ALL, GCM, APNS, REALTIME;
	
	
	
}
