/*
 * Singleton that starts the worker threads for an app and keeps every sender it creates. For each
 * app it creates a configured number of regular senders, then a configured number of realtime
 * senders bound to the fast request queue name. Each sender is started on its own new thread and
 * appended to the matching list.
 */
package com.zaltelio.server.push.send;

import com.zaltelio.common.Message;
import com.zaltelio.server.push.app.App;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum  PushSenderFactory {
    INSTANCE;

    private static final Logger log = LoggerFactory.getLogger(PushSenderFactory.class);
    private List<PushSender> pushSenders = new ArrayList<PushSender>();
    private List<PushSender> realtimePushSenders = new ArrayList<PushSender>();

    public synchronized void createPushSender(App app) throws Exception {
        // Android apps get getWorkerNumber times android.worker.size workers, for example 3 × 2 =
        // 6; iOS apps get ios.worker.size regardless of worker number. A non-numeric setting
        // throws NumberFormatException before any thread starts.
        int workers = app.isAndroid() ? app.getWorkerNumber()*Integer.parseInt(Message.get("android.worker.size", "1")) : Integer.parseInt(Message.get("ios.worker.size", "1"));

        for(int i=0; i<workers; i++){
            createSender(app, false);
        }
        log.info("created sender workers size[{}] for app[key={}] ", workers, app.getAppKey());

        int realtimeWorkers = Integer.parseInt(Message.get("realtime.worker.size","1"));
        for(int i=0; i<realtimeWorkers; i++) {
            createSender(app, true);
        }
        log.info("created realtime sender workers size[{}] for app[key={}] ", realtimeWorkers, app.getAppKey());
    }

    private void createSender(App app, boolean isRealTime) throws Exception {
        try {
            if(isRealTime) {
                PushSender realtimeSender = app.realtimePushSender("mgs.public.push.fast.request");
                realtimePushSenders.add(realtimeSender);
                new Thread(realtimeSender).start();
            } else {
                PushSender sender = app.pushSender();
                pushSenders.add(sender);
                new Thread(sender).start();
            }
        } catch (Exception e) {
            // The failure is rethrown, so creation stops at this worker; senders already started
            // keep running and stay listed.
            log.error("failed running Push Sender Exception is {}" + Arrays.toString(e.getStackTrace()));
            throw e;
        }
    }

    public List<PushSender> pushSenders() {
        return pushSenders;
    }

    public List<PushSender> realtimePushSenders() {
        return realtimePushSenders;
    }

}
