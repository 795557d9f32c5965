/*
 * execute ignores its parameters and always returns false, so every modify request reports
 * failure.
 */
package com.zaltelio.server.push.app.control;

import java.util.Map;

public class AppModifyController extends AbstractAppController {

	

	@Override
	public boolean execute(Map<String, String> param)   {
		return false;
	}
	
	
	
	
	
	
}
