/*
 * Supplies an identifying name for observers and collectors.
 */
package com.zaltelio.server.monitor;

public interface Whoami {
	
	String whoami();

}
