/*
 * Sends push requests for one app to GCM and reports a return code per payload through the
 * inherited responder. One-to-one requests send each payload's own message to its token with up to
 * five retries. Multicast requests send the request-level message to all tokens at once with one
 * retry and match results back by index. Failures that stop a whole request mark every payload
 * ERROR_UNAVAILABLE and the response SERVER_ERROR, and GCM error names are translated into return
 * codes.
 */
package com.zaltelio.server.push.send;

import com.google.android.gcm.server.MulticastResult;
import com.google.android.gcm.server.Result;
import com.google.android.gcm.server.Sender;
import com.zaltelio.common.Message;
import com.zaltelio.server.push.app.GcmApp;
import com.zaltelio.server.push.send.make.GcmMessageMaker;
import com.zaltelio.server.push.send.make.PushMessageMakerProvider;
import com.zaltelio.tms.mq.model.MgsPushV2.PushPayload;
import com.zaltelio.tms.mq.model.MgsPushV2.Request;
import com.zaltelio.tms.mq.model.MgsPushV2.Response.ResultCode;
import com.zaltelio.tms.mq.model.MgsPushV2.Response.ReturnCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Send to GCM
 */
public class GcmSender extends PushSender<GcmApp> {
    private static final Logger log = LoggerFactory.getLogger(GcmSender.class);

    /**
     * Read once when the class loads; the setting defaults to "normal" and is trimmed.
     */
    protected static final String PRIORITY = Message.get("push.priority", "normal").trim();



    protected String serverName ;

    // support rich type push
    protected String richCharsetHeader;
    protected String richPushTypeHeader;
    protected String richMsgIdHeader;

    private String gcmApiKey;

    protected Sender gcmSender;

    private final GcmMessageMaker gcmMessageMaker;

	public GcmSender(BlockingQueue<Request> queue, GcmApp appInfo) throws Exception {
		super(queue, appInfo);

		// The sender identity is the "gcm-" prefix followed by this app's API key.
		this.iam = "gcm-" + appInfo.getGcmApiKey();

        this.gcmMessageMaker = PushMessageMakerProvider.MessageMaker.gcmMessageMaker();
	}

	@Override
	protected void init(GcmApp appInfo) throws Exception {
		try {
			this.gcmApiKey = appInfo.getGcmApiKey();
			// With no API key the GCM client is not created.
			if (gcmApiKey != null) {
                this.gcmSender = new Sender(gcmApiKey, sendCount);
            }
			
			if (log.isDebugEnabled() ) {
                log.debug("created gcm sender app[{}]", appInfo.getAppKey());
            }
		} catch (Exception e) {
			// The stack is logged and the exception rethrown so the caller sees the failure.
			log.error("GCM init Exception is {}", Arrays.toString(e.getStackTrace()));
			throw e;
		}
	}

	@Override
	protected void one2oneSend(Request request) {
		List<PushPayload> pushPayloads  = request.getPayloadList();
		int scount = 0;
		int ecount = 0;

		try {
			// Each payload is answered separately, so one bad token does not stop the rest.
			for (PushPayload pushPayload : pushPayloads) {
				Result result = null;
				try {
					// notification retry count 5 fixed
					if (log.isInfoEnabled()){
                        log.info("gcm push(one2one) payload : " + pushPayload.toString());
                    }
					result = this.gcmSender.send(pushPayload.getGcmMessage().getMessage(), pushPayload.getToken(), 5);
				} catch (Exception e) {
					log.error("don't send one2one gcm push tocken[{}] ", pushPayload.getToken(), e);
					// A failed send leaves result null, which notificationResult maps to
					// ERROR_UNAVAILABLE; scount below still counts the payload, so it counts
					// attempts rather than successes.
					ecount++;
				}
				scount++;
				
				this.pushResponser.addReturnCode(pushPayload.getId(), this.notificationResult(result));
				
				// sendCount grows once per payload whether or not the send succeeded.
				this.sendCount.incrementAndGet();
			}
		} catch (Exception e) { // 알수 없는 Exception 경우 모두 서버 오류로 처리
			log.error("[se] setting error gcm Returncode so return all error ", e);
			try {
				// addReturnCode is called again here for payloads already handled earlier in the
				// loop.
				this.registAllServerError(pushPayloads);
			} catch (Exception e1) {
				log.error("[se] gcm all server_error seting error so don't response. \nException  is {}",
						Arrays.toString(e1.getStackTrace()));
			}
		}
		
		if (log.isDebugEnabled()) {
            log.debug("gcm[{}] one2one send count[{}], error count[{}]", appInfo.getAppKey(), scount, ecount);
        }
	}

	@Override
	protected void multicastSend(Request request) {
        List<PushPayload> pushPayloads  = request.getPayloadList();
		try {
			// Multicast uses the message on the request, not on each payload, so every token gets
			// the same body.
			String messageBody = request.getGcmMessage().getMessage();
			List<String> tokens = new ArrayList<String>();
			for (PushPayload pushPayload : pushPayloads) {
				tokens.add(pushPayload.getToken());
				// scount here is an inherited field, not a local as in one2oneSend.
				scount++;
			}

			try {
				MulticastResult multicastResult = null;
				try {
					// notification retry count 1 fixed
					if (log.isDebugEnabled()) {
                        log.debug("gcm push(multicast) payload : " + messageBody);
                    }
					multicastResult = this.gcmSender.send(messageBody, tokens, 1);
				} catch (Exception e) { // socket exception or IoExcepion
										// or anything exception
					log.error("don't send multicast gcm push app[{}], Exception [{}] ", this.appInfo.getAppKey(),
							Arrays.toString(e.getStackTrace()));
				}

				// A failed send leaves multicastResult null, which addReturnCodes turns into
				// all-error codes.
				this.addReturnCodes(multicastResult, request.getPayloadList());
			} catch (Exception e1) {
				log.error("failed multicast sending gcm push : {}", Arrays.toString(e1.getStackTrace()));
				this.registAllServerError(pushPayloads);
			}
		} catch (Exception e2) {
			log.error("don't make content message Excepton is {}", Arrays.toString(e2.getStackTrace()));
			this.registAllServerError(pushPayloads);
		}
	}

	/**
	 * Results come back in token order, so result i belongs to payload i; a null result or a count
	 * mismatch, such as 3 results for 4 payloads, marks every payload as an error instead of
	 * pairing them wrongly.
	 */
	public void addReturnCodes(MulticastResult multicastResult, final List<PushPayload> list) {
        if (multicastResult != null) {
            List<Result> results = multicastResult.getResults();
            int reqSize = list.size();

            if (results.size() != reqSize) {
                this.registAllServerError(list);
            } else {
                ReturnCode returnCode;
                // ecount is reset here and counts non-SUCCESSFUL codes for this batch only.
                ecount = 0;

                for (int i = 0; i < reqSize; i++) {
                    returnCode = this.notificationResult(results.get(i));
                    this.pushResponser.addReturnCode(list.get(i).getId(), returnCode);

                    if (!ReturnCode.SUCCESSFUL.equals(returnCode)) {
                        ecount++;
                    }
                }

                log.info("gcm[{}] multicast send count[{}] error count[{}]", appInfo.getAppKey(), reqSize, ecount);
            }
        } else {
            this.registAllServerError(list);
        }
	}

	/**
	 * Gcm url call error 시 응답 result code를 SERVER_ERROR로, 각 PUSH message return code를 ERROR_UNAVAILABLE로 처리 한다.
	 *
	 * @param list
	 *            PushMessage List
	 */
	private void registAllServerError(final List<PushPayload> list) {
		log.info("gcm[{}] multicast send count[{}] all error", this.appInfo.getAppKey(), list.size());

		this.pushResponser.setResponseResultCode(ResultCode.SERVER_ERROR);
		for (PushPayload payload : list) {
			pushResponser.addReturnCode(payload.getId(), ReturnCode.ERROR_UNAVAILABLE);
		}
	}

	@Override
	protected void close() {
	}
	

	/**
	 * Maps one GCM result to a return code: null means the send never completed, a message id
	 * means success, and otherwise the error name picks the code.
	 */
	private ReturnCode notificationResult(Result result) {
		try {
			ReturnCode returnCode = ReturnCode.SUCCESSFUL;

			if (result == null) {
                return ReturnCode.ERROR_UNAVAILABLE;
            }

            String messageId = result.getMessageId();

            if (messageId != null) {
                // A canonical registration id still counts as success; the code stays SUCCESSFUL.
                if (result.getCanonicalRegistrationId() != null) {
                    returnCode = ReturnCode.SUCCESSFUL;
                }
            } else {
                // If the error name is also null, equals throws and the catch below returns
                // ERROR_UNAVAILABLE.
                String error = result.getErrorCodeName();

                if (error.equals("NotRegistered")) {
                    returnCode = ReturnCode.ERROR_NOT_REGISTERED;
                } else if (error.equals("QuotaExceeded")) {
                    returnCode = ReturnCode.ERROR_QUOTA_EXCEEDED;
                } else if (error.equals("DeviceQuotaExceeded")) {
                    returnCode = ReturnCode.ERROR_DEVICE_QUOTA_EXCEEDED;
                } else if (error.equals("MissingRegistration")) {
                    returnCode = ReturnCode.ERROR_MISSING_REGISTRATION;
                } else if (error.equals("InvalidRegistration")) {
                    returnCode = ReturnCode.ERROR_INVALID_REGISTRATION;
                } else if (error.equals("MismatchSenderId")) {
                    returnCode = ReturnCode.ERROR_MISMATCH_SENDER_ID;
                } else if (error.equals("MessageTooBig")) {
                    returnCode = ReturnCode.ERROR_MESSAGE_TOO_BIG;
                } else if (error.equals("MissingCollapseKey")) {
                    returnCode = ReturnCode.ERROR_MISSING_COLLAPSE_KEY;
                } else {
                    // Unrecognised error names fall back to ERROR_UNAVAILABLE and the raw result
                    // is logged.
                    returnCode = ReturnCode.ERROR_UNAVAILABLE;
                    log.error(result.toString());
                }
            }

            return returnCode;
        } catch (Exception e0) {
            log.error("failed push-gcm return code parsing. result[{}] so default error[ERROR_UNAVAILABLE:2009] return ", result, e0);

            return ReturnCode.ERROR_UNAVAILABLE;
        }
	}
}
