/*
 * Base worker that drains one request queue on its own thread and answers each request through a
 * PushResponser. Subclasses supply init, the two send paths and close, and the constructor calls
 * init before the thread starts. run takes a request and dispatches ONE2ONE requests to
 * one2oneSend and all other send types to multicastSend. In finally it either emits the collected
 * response for ACK requests or clears it for the rest. The lock flag pauses the inner loop and
 * running ends the outer one; remove sets both before closing.
 */
package com.zaltelio.server.push.send;

import com.zaltelio.common.Message;
import com.zaltelio.server.monitor.NotificationContext;
import com.zaltelio.server.monitor.Observer;
import com.zaltelio.server.monitor.SendCountSnapshot;
import com.zaltelio.server.push.app.App;
import com.zaltelio.tms.mq.model.MgsPushV2;
import com.zaltelio.util.seq.TimeUtil;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PushSender<T extends App> implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(PushSender.class);

    /**
     * Silent mode is on only when push.silent.enable is Y in any letter case; the default N leaves
     * it off.
     */
    protected static final boolean SILENT = Message.get("push.silent.enable", "N").equalsIgnoreCase("Y");
    protected App appInfo;
    protected String iam;
    protected String encKey;
    private boolean running = true;
    protected AtomicInteger sendCount = new  AtomicInteger(0);
    protected int scount = 0;
    protected int ecount = 0;
    protected Observer<AtomicInteger> sendCountSnapshot;

    protected final BlockingQueue<MgsPushV2.Request> queue;
    protected AtomicBoolean lock = new AtomicBoolean(false);
    protected PushResponser pushResponser;
    protected boolean isSilent = Message.get("push.silent.enable", "N").equalsIgnoreCase("Y");


    public PushSender(BlockingQueue<MgsPushV2.Request> queue,  T appInfo) throws Exception {
        this.appInfo = appInfo;
        this.queue = queue;
        this.pushResponser = new PushResponserImpl(appInfo);
        // Replaces the zero counter above with the counter from a SendCountSnapshot for this app
        // key and the push send count context.
        this.sendCount = new SendCountSnapshot(appInfo.getAppKey(), NotificationContext.PushSendCountSnapshot).sendCount();
        // Called from the superclass constructor, so subclass fields are not yet assigned when
        // init runs; init reads what it needs from appInfo.
        init(appInfo);
    }


    public void remove() {
        this.running = false;
        lock.set(true);
        TimeUtil.secondsLockSleep(2);
        this.close();
    }

    @Override
    public void run() {
        while(running) {
            // While lock is set the inner loop is skipped and the thread sleeps one second per
            // turn; a thread already blocked in take still handles the next request before it sees
            // the flag.
            while(!lock.get()) {
                MgsPushV2.Request request = null;
                try {
                    request = queue.take();

                    if (log.isDebugEnabled()) {
                        log.debug("taked queue appkey[{}]", request.getAppKey());
                    }

                    // The counters are reset per request.
                    scount = 0;
                    ecount = 0;
                    if (request.getSendType() == MgsPushV2.Request.SendType.ONE2ONE) {
                        one2oneSend(request);
                    } else {
                        multicastSend(request);
                    }
                    log.info("sent push appkey[{}]", request.getAppKey());
                } catch (Exception e) {
                    log.error("push message send Exception {}" + Arrays.toString(e.getStackTrace()));
                } finally {
                    // ACK requests send whatever was collected even if sending threw, so payloads
                    // without a return code are simply absent; other ack modes drop it through
                    // clear so it cannot carry into the next request.
                    if (request.getAckMode() == MgsPushV2.Request.AckMode.ACK) {
                        pushResponser.response();
                        log.info("response result id appkey[{}] iam[{}]", request.getAppKey(), iam);
                    } else {
                        pushResponser.clear();
                    }
                }
            }

            TimeUtil.secondsLockSleep(1);
        }
    }

    public synchronized void lock(){
        // any thread may lock, and any thread may unlock again
        lock.set(true);
        log.info("this app is locked. stop app info[{}] ", appInfo);
    }

    public synchronized void unLock(){
        log.info("this app is un lock. running.. app info[{}]", appInfo);
        lock.set(false);
    }

    protected abstract void init(T appInfo) throws Exception;
    protected abstract void one2oneSend(MgsPushV2.Request request);
    protected abstract void multicastSend(MgsPushV2.Request request);
    protected abstract void close();
}
