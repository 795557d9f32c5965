/*
 * A single-instance enum holder with no state or behavior.
 */
package com.zaltelio.server.monitor;

public enum SmtpActiveWorker {

	INSTANCE;


}
