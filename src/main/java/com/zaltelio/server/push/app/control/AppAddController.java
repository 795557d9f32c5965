/*
 * Adds an app: transApp picks the registered app with the request key or builds one, a push sender
 * is created for it, and it is registered unless present; any exception returns false.
 */
package com.zaltelio.server.push.app.control;

import com.zaltelio.server.push.app.AppFactory;
import com.zaltelio.server.push.send.PushSenderFactory;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppAddController extends AbstractAppController {
	
	private static final Logger log = LoggerFactory.getLogger(AppAddController.class);
	

	
	@Override
	public boolean execute(Map<String, String> param)  {
		executed = true;
		try {
			transApp(param);
			PushSenderFactory.INSTANCE.createPushSender(app);
			// A reused registered app is not added to the list twice.
			if (!AppFactory.INSTANCE.apps().contains(app)) {
				AppFactory.INSTANCE.apps().add(app);
			}
		} catch (Exception e) {
			log.error("don't create App param[{}] Exception is" + param.toString(), e);
			executed = false;
		}
		return executed;
	}

}
