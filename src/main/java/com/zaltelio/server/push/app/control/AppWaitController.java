/*
 * Stops or resumes push sending on request: execute first broadcasts LOCKED or UNLOCKED to
 * NotificationContext.ProgressObserver by the "control" value, then gathers the senders chosen by
 * "appKey", then locks or unlocks each one. Because the broadcast comes first, it stays in effect
 * even when collection later fails. A missing "control", "appKey" or needed "who" parameter throws
 * a NullPointerException, which execute catches and turns into false.
 */
package com.zaltelio.server.push.app.control;

import com.zaltelio.server.monitor.NotificationContext;
import com.zaltelio.server.monitor.ProgressStatus;
import com.zaltelio.server.push.send.PushSender;
import com.zaltelio.server.push.send.PushSenderFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * "control" 파라미터(stop/run)에 따라 대상 PushSender 를 lock/unlock 한다.
 */
public class AppWaitController extends AbstractAppController {

	
	private static final Logger log = LoggerFactory.getLogger(AppWaitController.class);
	
	
	/**
	 * Senders collected for the current request.
	 */
	private List<PushSender> controlSenders = new ArrayList<PushSender>();
	
	@Override
	public boolean execute(Map<String, String> param)  {
		// A fresh list per call keeps senders from an earlier request from being locked or
		// unlocked again.
		controlSenders = new ArrayList<PushSender>();
		executed = true;
		try {
			controlConsumers(param);
			collectApps(param);
			controlApps(param);
			
		} catch (Exception e) {

			log.error("don't control push Apps param[{}] Exception is {}", param, e);
			executed = false;
		}
		
		return executed;
	}
	
	private void controlConsumers(Map<String, String> param) {
		
		// Any control value other than stop or run changes nothing here or in controlApps, yet
		// execute still returns true.
		if(param.get("control").equals("stop")){
			log.info("web called sending lock");
			NotificationContext.ProgressObserver.notifyStatus(ProgressStatus.LOCKED);
		}else if(param.get("control").equals("run")){
			log.info("web called resending");
			NotificationContext.ProgressObserver.notifyStatus(ProgressStatus.UNLOCKED);
		}
	}
	
	private void controlApps(Map<String, String> param) {
		
		if(param.get("control").equals("stop")){
			for(PushSender sender : controlSenders){
				sender.lock();
			}
		}else if(param.get("control").equals("run")){
			for(PushSender sender : controlSenders){
				sender.unLock();
			}
		}
	}
	
	private void collectApps(Map<String, String> param) throws Exception {
		
		try {

			//all 인경우 전체를 다 건다.
			if(param.get("appKey").equals("all")){
				// all takes both sender groups; campaign and auto take one group each.
				controlSenders.addAll(PushSenderFactory.INSTANCE.pushSenders());
				controlSenders.addAll(PushSenderFactory.INSTANCE.realtimePushSenders());
			}else if(param.get("appKey").equals("campaign")){ //Campaign type
				controlSenders.addAll(PushSenderFactory.INSTANCE.pushSenders());
			}else if(param.get("appKey").equals("auto")){ //realtime type
				controlSenders.addAll(PushSenderFactory.INSTANCE.realtimePushSenders());
			}else{
				//해당 App 에서 수행 된다.
				transApp(param);
				//해당 App 의 대상은 "who" 파라미터로 고른다.
				if(param.get("who").equals("all")){
					// For a specific key, "who" picks the app's own senders the same way; an
					// unknown who value leaves the list empty, so controlApps does nothing.
					controlSenders.addAll(app.getPushSenders());
					controlSenders.add(app.getRealtimePushSender());
				}else if(param.get("who").equals("campaign")){
					controlSenders.addAll(app.getPushSenders());
				}else if(param.get("who").equals("auto")){
					controlSenders.add(app.getRealtimePushSender());
				}
			}
		}catch(Exception e) {
			log.error("don't collect app param[{}]  Exception is {}", param,e);
			// Rethrown after logging so execute also logs it and returns false.
			throw e;
		}
	}
	

}
