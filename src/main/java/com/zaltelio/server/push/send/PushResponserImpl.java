/*
 * Builds the protobuf response for one request at a time and hands it to the shared result queue.
 * Return codes accumulate in responseBuilder through addReturnCode until response builds the
 * message, puts it on the queue and clears the builders; clear alone discards them. Each clear
 * calls init again, so the app key, channel type and SUCCESS result code are restored for the next
 * request.
 */
package com.zaltelio.server.push.send;

import com.zaltelio.server.push.app.App;
import com.zaltelio.server.queue.QueueFactory;
import com.zaltelio.tms.mq.model.MgsPushV2;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.SynchronousQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushResponserImpl implements PushResponser {
    private static final Logger log = LoggerFactory.getLogger(PushResponserImpl.class);
    protected MgsPushV2.Response.Builder responseBuilder = MgsPushV2.Response.newBuilder();
    protected MgsPushV2.Response.ResponsePayload.Builder responsePayloadBuilder = MgsPushV2.Response.ResponsePayload.newBuilder();

    private ResponseState state = ResponseState.CLEARD;
    private final String appkey;
    private final MgsPushV2.PushChnType pushChnType;
    /**
     * A SynchronousQueue has no capacity, so put in response blocks until a consumer takes the
     * message.
     */
    protected final SynchronousQueue<MgsPushV2.Response> resultQueue = QueueFactory.INSTANCE.resultQueue();

    public PushResponserImpl(App appInfo) {
        this.appkey = appInfo.getAppKey();
        // Android apps report channel GCM; every other app reports APNS.
        this.pushChnType = appInfo.isAndroid ? MgsPushV2.PushChnType.GCM : MgsPushV2.PushChnType.APNS;
        init();
    }

    public PushResponserImpl(String appKey, MgsPushV2.PushChnType pushChnType) {
        this.appkey = appKey;
        this.pushChnType = pushChnType;
        init();
    }

    @Override
    public void init() {
        responseBuilder
                .setAppKey(appkey)
                .setPushChnType(pushChnType)
                .setResultCode(MgsPushV2.Response.ResultCode.SUCCESS);
        state = ResponseState.RESPONSE_SETED;
    }

    @Override
    public void setResponseResultCode(MgsPushV2.Response.ResultCode resultCode) {
        responseBuilder.setResultCode(resultCode);
    }

    @Override
    public synchronized void addReturnCode(String id, MgsPushV2.Response.ReturnCode returnCode) {
        // The single payload builder is reused: it is cleared before each entry and built into an
        // immutable message, so later clears do not alter payloads already added.
        responsePayloadBuilder.clear();
        responsePayloadBuilder
                .setId(id)
                .setReturnCode(returnCode);
        if (log.isInfoEnabled()) {
            log.info("response builder set id[{}], return code[{}]", id, returnCode);
        }
        responseBuilder.addResPayload(responsePayloadBuilder.build());
    }

    @Override
    public void response() {
        synchronized (this){
            try{
                MgsPushV2.Response builtResponse = responseBuilder.build();
                resultQueue.put(builtResponse);
                clear();
                if (log.isDebugEnabled()) {
                    log.debug("put response data(appkey=[{}]) to queue. payload count[{}]", appkey, builtResponse.getResPayloadCount());
                }
            } catch (Exception e) {
                // When build or put fails, for example on an interrupt while waiting in put, clear
                // is skipped, so the builder keeps its payloads; their ids are logged here.
                log.error("don't input resultQueue responseBuilder Exception is {}", Arrays.toString(e.getStackTrace()));
                try {
                    List<MgsPushV2.Response.ResponsePayload> payloads = responseBuilder.getResPayloadList();
                    for (MgsPushV2.Response.ResponsePayload payload : payloads) {
                        log.error("don't input result appkey[{}] payload id[{}]", appkey, payload.getId());
                    }
                } catch (Exception ee) {
                    log.error("[se] response payload appKey[{}] Exception is {}", appkey, Arrays.toString(ee.getStackTrace()));
                }
            }
        }
    }

    @Override
    public void clear() {
        responsePayloadBuilder.clear();
        // Clearing responseBuilder also wipes the app key, channel type and result code, which is
        // why init must follow.
        responseBuilder.clear();
        init();
    }
}
