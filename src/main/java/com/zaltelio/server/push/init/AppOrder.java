/*
 * Maps each order code to one controller instance, built once with the enum and shared by every
 * request for that order; execute hands the raw parameter map to it and returns its success flag.
 */
package com.zaltelio.server.push.init;

import com.zaltelio.server.push.app.control.AppAddController;
import com.zaltelio.server.push.app.control.AppController;
import com.zaltelio.server.push.app.control.AppDeleteController;
import com.zaltelio.server.push.app.control.AppModifyController;
import com.zaltelio.server.push.app.control.AppWaitController;

import java.util.Map;

enum AppOrder {
	ADD(new AppAddController()),
	MODIFY(new AppModifyController()),
	STOP(new AppWaitController()),
	DELETE(new AppDeleteController());


	private AppController appController;

	AppOrder(AppController appController) {
		this.appController = appController;
	}

	public AppController appController() {
		return appController;
	}

	public boolean execute(Map<String, String> param) {
		return this.appController.execute(param);
	}

}
