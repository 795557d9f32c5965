/*
 * Contract for app commands: execute consumes request parameters and returns whether the command
 * succeeded.
 */
package com.zaltelio.server.push.app.control;

import java.util.Map;

public interface AppController {

	public boolean execute(Map<String, String> param);
	
	
}
