package com.zaltelio.server.push.app.control;

import com.zaltelio.server.push.app.App;
import com.zaltelio.server.push.app.AppFactory;
import com.zaltelio.server.push.app.json.Data;

import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;

/**
 * Subclasses share the executed flag and the app resolved by transApp; each execute starts with
 * executed true.
 */
public abstract class AbstractAppController implements AppController{

	
	
	//it is define task is executed successfully
	protected boolean executed = true;
	protected App app;
	
	public void transApp(Map<String, String> param) throws Exception{

		Data data = new Data();
		// BeanUtils copies each map entry onto the Data property of the same name before
		// AppFactory looks up the app.
		BeanUtils.populate(data, param);
		// the registered app of the key, else a new one from the parameters
		for (App registered : AppFactory.INSTANCE.apps()) {
			if (registered.getAppKey().equals(data.getAppKey())) {
				app = registered;
				return;
			}
		}
		app = AppFactory.INSTANCE.appInstance(data);

		
	}
	

	
}
