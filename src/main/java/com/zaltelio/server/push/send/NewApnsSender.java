/*
 * Sends iOS push notifications through the Pushy APNs client as one of the PushSender workers. The
 * superclass constructor calls init, which reads the credential file and sets up the client and
 * topic before the worker thread starts. run then hands each queued request to one2oneSend or
 * multicastSend, and both route into apnsSend. apnsSend builds one notification per payload,
 * starts each send asynchronously and waits for all of them. send records every outcome as a
 * return code in the shared pushResponser and bumps the scount and ecount counters that the debug
 * lines report.
 */
package com.zaltelio.server.push.send;

import com.eatthepath.pushy.apns.ApnsClient;
import com.eatthepath.pushy.apns.ApnsClientBuilder;
import com.eatthepath.pushy.apns.DeliveryPriority;
import com.eatthepath.pushy.apns.util.SimpleApnsPushNotification;
import com.eatthepath.pushy.apns.util.TokenUtil;
import com.eatthepath.uuid.FastUUID;
import com.zaltelio.server.push.app.ApnsApp;
import com.zaltelio.tms.mq.model.MgsPushV2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;

import javapns.notification.PushNotificationManager;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class NewApnsSender extends PushSender<ApnsApp> {

    private static final Logger log = LoggerFactory.getLogger(NewApnsSender.class);

    private final boolean isP8Cert;
    protected PushNotificationManager iosPushNotificationManager = null;
    /**
     * Assigned in init, which runs inside the superclass constructor before this class's field
     * initializers; giving this field or topicName an initializer would overwrite the value init
     * stored.
     */
    private ApnsClient apnsClient;
    private String topicName;

    private ApnsClientBuilder apnsClientBuilder;

    public NewApnsSender(BlockingQueue<MgsPushV2.Request> queue, ApnsApp appInfo) throws Exception {
        super(queue, appInfo);
        // Set only after super returns, so init cannot use it; PushSender.run prints it as iam
        // when it answers an ACK request.
        this.iam = "apns-" + appInfo.getTopicName();
        this.isP8Cert = appInfo.isP8();
        if (log.isDebugEnabled()) {
            log.debug("created apns sender app[cert={}]", appInfo.getApnsCert());
        }
    }

    @Override
    protected void init(ApnsApp appInfo) throws Exception {
        // Reads the whole credential file named by getApnsCert into memory; a missing or
        // unreadable file makes init throw, so the constructor fails and no worker is created for
        // it.
        byte[] fileContent = Files.readAllBytes(new File(appInfo.getApnsCert()).toPath());
        apnsClientBuilder = new ApnsClientBuilder();
        apnsClientBuilder.setGracefulShutdownTimeout(Duration.ofSeconds(10))
        			     .setApnsServer(ApnsClientBuilder.PRODUCTION_APNS_HOST)
        			     .setIdlePingInterval(Duration.ofSeconds(100))
        			     .setClientCredentials(new ByteArrayInputStream(fileContent), appInfo.getApnsPwd());
        apnsClient = appInfo.getApnsClientBuilder().build();
        // Every notification built in apnsSend is addressed to this topic.
        topicName = appInfo.getTopicName();
    }

    /**
     * Stops the legacy notification manager if one is set and closes the APNs client; any failure
     * is only logged, and the manager reference is cleared in finally either way.
     */
    @Override
    public void close() {
        try {
            if (this.iosPushNotificationManager != null) {
                this.iosPushNotificationManager.stopConnection();
            }
            if (this.apnsClient != null) {
                this.apnsClient.close();
            }
            if (log.isDebugEnabled())
                log.debug("apns close pushNotificationManager = null");

        } catch (Exception e) {
            e.printStackTrace();
            log.error("close error : {}", Arrays.toString(e.getStackTrace()));
        } finally {
            this.iosPushNotificationManager = null;
        }
    }

    @Override
    protected void one2oneSend(MgsPushV2.Request request) {
        // The counts logged here cover only this request, because run resets them before dispatch
        // and apnsSend has already joined every pending send.
        apnsSend(request, false);
        if (log.isDebugEnabled())
            log.debug("apns[{}] one2one send count[{}], error count[{}]", appInfo.getAppKey(), scount, ecount);
    }

    @Override
    protected void multicastSend(MgsPushV2.Request request) {
        apnsSend(request, true);
        if (log.isDebugEnabled())
            log.debug("apns[{}] multicast send count[{}], error count[{}]", appInfo.getAppKey(), scount, ecount);
    }

    /**
     * Turns a comma-separated image list into JSON of the form {"img":[...]} and returns "" for
     * null. For example "a.png,b.png" gives {"img":["a.png","b.png"]}. split drops trailing
     * empties, so "a.png," yields one entry, while "" yields a list holding one empty string.
     * Spaces around commas stay in the URLs.
     */
    public static String makeImgParams(final String richImg) {
        if (richImg == null) {
            return "";
        }

        JSONObject imgParamJson = new JSONObject();
        List<String> imgList = new ArrayList<String>();

        String[] richImgArray = richImg.split(",");

        for (String imgUrl : richImgArray) {
            imgList.add(imgUrl);
        }

        imgParamJson.put("img", imgList);

        return imgParamJson.toJSONString();
    }

    private void apnsSend(MgsPushV2.Request request, boolean isMulticast) {
        List<MgsPushV2.PushPayload> pushPayloads = request.getPayloadList();
        List<CompletableFuture<?>> results = new ArrayList<>();
        if(!isMulticast) {
            for(MgsPushV2.PushPayload pushPayload: pushPayloads){
                try {
                    // Normalizes the device token with Pushy's TokenUtil before it is placed in
                    // the notification.
                    String token = TokenUtil.sanitizeTokenString(pushPayload.getToken());

                	// The body comes from the request-level APNs message, so every payload shares
                	// it, while expiry uses each payload's own time to live: a TTL of 3600 expires
                	// the notification one hour after this line runs. The collapse id and the APNs
                	// id are two separate random UUIDs.
                	SimpleApnsPushNotification pushNotification = new SimpleApnsPushNotification(
                			token, topicName, request.getApnsMessage().getMessage(), Instant.now().plus(
                					Duration.ofSeconds(pushPayload.getApnsMessage().getTimeToLive())), 
                					DeliveryPriority.IMMEDIATE, UUID.randomUUID().toString(), UUID.randomUUID());
                	log.info("### pushNotification :{}",pushNotification.toString());
                    if (log.isDebugEnabled())
                      log.debug("APNS send info id={}, tocken={}", pushPayload.getId() ,pushNotification.getToken());
                    
                    // The future from send is kept so the join loop below can wait until this
                    // payload's result is recorded.
                    results.add(send(pushNotification, pushPayload.getId() ,false));
                    
                }catch (Exception e){
                    // Any exception while building the notification records APNS_UNKNOWN_ERROR for
                    // this payload only, and the loop carries on with the rest.
                    ecount++;
                    log.error("error create pushPayload. request fields =[{}]", request.getAllFields(), e);
                    setResult(pushPayload.getId(), PushResponse.APNS_UNKNOWN_ERROR);
                }
            }
        }
        // every payload has its return code before the response goes out
        for (CompletableFuture<?> result : results) {
            try {
                // A send that failed exceptionally makes join throw, but its return code was
                // already recorded in whenComplete, so the exception is only logged here.
                result.join();
            } catch (Exception e) {
                log.error("APNs result error", e);
            }
        }
    }

    /**
     * The result is set in whenComplete; the returned future completes after it is set.
     */
    private CompletableFuture<?> send(SimpleApnsPushNotification pushNotification, String id, boolean retry) {
        try {
    			return apnsClient.sendNotification(pushNotification).whenComplete((response, cause) -> {
	                // the send failed before any reply arrived, so there is no response to read
	                if (cause != null) {
	                    log.error("APNs send error [tocken:{}]", pushNotification.getToken(), cause);
	                    setResult(id, PushResponse.APNS_UNKNOWN_ERROR);
	                    ecount++;
	                    return;
	                }
	                // The reply's APNs id is formatted as a UUID string only for the log lines
	                // below.
	                SimpleApnsPushNotification resultNotification = response.getPushNotification();
	                String notificationUUID = FastUUID.toString(resultNotification.getApnsId());
	                String rejectionReason = response.getRejectionReason();
	
	                // isEmpty treats null and "" alike, so a reply with no rejection reason counts
	                // as SUCCESSFUL.
	                if(StringUtils.isEmpty(rejectionReason)) {
	                    log.info("APNS success token:{}, message Id:{}, uuid:{}", 
	                    		resultNotification.getToken(), id, notificationUUID);
	                    setResult(id, PushResponse.SUCCESSFUL);
	                    scount++;
	                } else {
	                    log.error("APNS error messageId:{}, rejectionReason:{}, uuid:{}", id, rejectionReason, notificationUUID);
	
	                    // A rejection reason with no matching PushResponse makes findReasonPhrase
	                    // return null, which falls back to APNS_UNKNOWN_ERROR.
	                    PushResponse pushResponse = PushResponse.findReasonPhrase(rejectionReason);
	                    setResult(id, pushResponse==null?PushResponse.APNS_UNKNOWN_ERROR:pushResponse);
	                    ecount++;
                }
	            });
            
        }
        catch (IllegalStateException ex) {
            // Exceptions thrown synchronously by sendNotification never reach whenComplete, so
            // they are recorded here: IllegalStateException maps to APNS_SHUTDOWN_ERROR, anything
            // else to APNS_UNKNOWN_ERROR.
            log.error("APNs send error [tocken:{}]", pushNotification.getToken(), ex);
            setResult(id, PushResponse.APNS_SHUTDOWN_ERROR);
            ecount++;
        } catch(Exception e) {
            log.error("APNs send error [tocken:{}]", pushNotification.getToken(), e);
            setResult(id, PushResponse.APNS_UNKNOWN_ERROR);
            ecount++;
        }
        // An already completed future lets apnsSend's join loop treat these failures like finished
        // sends.
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Converts the PushResponse's numeric status code into the protobuf ReturnCode with the same
     * number and appends it for messageId; a repeated id is appended again, not replaced.
     */
    public void setResult(String messageId, PushResponse response) {
        pushResponser.addReturnCode(messageId, MgsPushV2.Response.ReturnCode.forNumber(response.getStatusCode()));
    }

    private void failInitial(MgsPushV2.Request request) {
        log.error("failed initialzing apns return");
        pushResponser.setResponseResultCode(MgsPushV2.Response.ResultCode.SERVER_ERROR);
        List<MgsPushV2.PushPayload> pushPayloads = request.getPayloadList();
        for (MgsPushV2.PushPayload pushPayload : pushPayloads) {
            pushResponser.addReturnCode(pushPayload.getId(), MgsPushV2.Response.ReturnCode.APNS_CONNECTION_ERROR);
        }

        if (request.getAckMode() == MgsPushV2.Request.AckMode.NOACK) {
            return;
        }

        pushResponser.response();
    }

    public synchronized void reconnect() {
        log.info("Initiating reconnection ...");
        BackOffStrategy backoff = new BackOffStrategy(5, /* [ms] */1000L);
        while (backoff.shouldRetry()) {
            try {
                backoff.doNotRetry();
            } catch (Exception e) {
                log.error("The notifier server could not reconnect after the connection draining message");
                backoff.errorOccured();
            }
        }
    }
}
