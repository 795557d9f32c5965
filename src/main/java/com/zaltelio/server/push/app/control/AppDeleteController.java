/*
 * Deletes an app: transApp resolves it by appKey, or builds one from the parameters when none is
 * registered, then the factory removes it; any exception is logged and returns false.
 */
package com.zaltelio.server.push.app.control;

import com.zaltelio.server.push.app.AppFactory;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppDeleteController extends AbstractAppController {
	
	private static final Logger log = LoggerFactory.getLogger(AppDeleteController.class);
	
	

	@Override
	public boolean execute(Map<String, String> param)   {
		// Reset because executed persists between calls on the same instance.
		executed = true;
		try {

			transApp(param);
			AppFactory.INSTANCE.deleteApp(app);
		} catch (Exception e) {
			// app is still unset when transApp fails
			log.error("don't delete app key[{}] Exception is {}", app != null ? app.getAppKey() : param.get("appKey"), e);
			executed = false;
		}
		return executed;
	}

}
