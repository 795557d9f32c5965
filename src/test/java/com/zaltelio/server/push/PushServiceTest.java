/*
 * End-to-end test of the push service. startMgs has a script make APNs keystores, then starts a
 * GCM HTTP server that knows three tokens, an APNs server for one token and topic, and an app-list
 * server. It boots the gateway through MgsRun with SMTP and SMS off, pointed at those servers and
 * at one ActiveMQ URL for both requests and responses. Tests send TMS requests on the request
 * queues and check the result code and each payload's return code in the response. Other tests
 * drive the /app HTTP control endpoint and check its status codes.
 */
package com.zaltelio.server.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.zaltelio.server.MgsRun;
import com.zaltelio.server.push.app.App;
import com.zaltelio.server.push.app.AppFactory;
import com.zaltelio.server.push.app.GcmApp;
import com.zaltelio.server.push.send.PushSender;
import com.zaltelio.server.queue.QueueFactory;
import com.zaltelio.server.queue.activemq.ActivemqBroker;
import com.zaltelio.stub.ApnsServer;
import com.zaltelio.stub.GcmServer;
import com.zaltelio.stub.Tms;
import com.zaltelio.tms.mq.model.MgsPushV2.Response;
import com.zaltelio.tms.mq.model.MgsPushV2.Response.ResultCode;
import com.zaltelio.tms.mq.model.MgsPushV2.Response.ReturnCode;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The push service as main starts it, against the project's broker and the stand-ins for GCM,
 * APNs and the TMS.
 */
public class PushServiceTest {

	private static final String TOPIC = "com.zaltelio.demo";
	/**
	 * 64 characters. Tests make an unregistered token by swapping the digit and a malformed one by
	 * dropping two characters.
	 */
	private static final String APNS_TOKEN = "1111111111111111111111111111111111111111111111111111111111111111";
	/**
	 * The normal request queue. The realtime test uses the fast queue instead.
	 */
	private static final String REQUESTS = "mgs.public.push.request";
	private static String broker;
	private static int httpPort;

	@BeforeClass
	public static void startMgs() throws Exception {
		File certs = Files.createTempDirectory("apns").toFile();
		// The script writes the keystores into certs for this topic with password secret, and its
		// exit status must be 0 before anything else starts.
		Process script = new ProcessBuilder("bash", "stubs/apns-certs.sh", certs.getPath(), TOPIC, "secret").inheritIO().start();
		assertEquals(0, script.waitFor());

		int brokerPort = MgsRun.freePort();
		broker = "tcp://localhost:" + brokerPort;
		int gcmPort = MgsRun.freePort();
		// APNS_TOKEN is also a known GCM token, which lets the realtime test send it through
		// gcm-demo.
		GcmServer.start(gcmPort, new HashSet<>(Arrays.asList("gcm-token-1", "gcm-token-2", APNS_TOKEN)));
		System.setProperty("gcm.server.url", "http://localhost:" + gcmPort + "/gcm/send");
		int apnsPort = MgsRun.freePort();
		ApnsServer.start(apnsPort, certs, TOPIC, Arrays.asList(APNS_TOKEN));
		// A JVM-wide trust store, so TLS clients in this process accept the APNs server's
		// certificate from the script's trust.p12.
		System.setProperty("javax.net.ssl.trustStore", new File(certs, "trust.p12").getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "secret");
		int appsPort = MgsRun.freePort();
		// The tests expect stubs/apps.json to list gcm-demo first and apns-demo second.
		Tms.serveApps(appsPort, new File("stubs/apps.json"));

		httpPort = MgsRun.freePort();
		Map<String, String> settings = new HashMap<>();
		settings.put("smtp.service.use", "N");
		settings.put("sms.service.use", "N");
		settings.put("push.http.port", "" + httpPort);
		settings.put("app.url.site", "http://localhost:" + appsPort + "/apps");
		settings.put("apns.cert.path", certs.getPath());
		settings.put("apns.port", "" + apnsPort);
		settings.put("receive.broker.url", broker);
		settings.put("response.broker.url", broker);
		MgsRun.start(settings);
		// the broker comes up after MGS: its consumers connect once it runs
		new ActivemqBroker(broker) {}.start();
		// Waits up to 100 × 200 ms, about 20 s, for the broker port to accept. If it never does,
		// setup goes on without failing.
		for (int i = 0; i < 100; i++) {
			try (Socket probe = new Socket("localhost", brokerPort)) {
				break;
			} catch (Exception notYet) {
				Thread.sleep(200);
			}
		}
	}

	private static Response send(String queue, String... request) throws Exception {
		// The 8000 ms bounds the wait for a response, and null means none came.
		return Tms.send(broker, queue, Tms.request(Arrays.asList(request)), 8000);
	}

	private static void assertCodes(Response response, ResultCode result, ReturnCode... codes) {
		assertNotNull(response);
		assertEquals(result, response.getResultCode());
		// One payload per id=token argument, checked in the order sent.
		assertEquals(codes.length, response.getResPayloadCount());
		for (int i = 0; i < codes.length; i++) {
			assertEquals(codes[i], response.getResPayload(i).getReturnCode());
		}
	}

	private static int app(String query) throws Exception {
		// Each call opens a new connection and reads only the status code.
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + httpPort + "/app?" + query).openConnection();
		int status = con.getResponseCode();
		con.disconnect();
		return status;
	}

	@Test
	public void startCreatesSendersPerAppAndTheSendCountJobLogs() throws Exception {
		// Each of the first two apps is expected to have exactly one sender plus a realtime
		// sender.
		for (App app : AppFactory.INSTANCE.apps().subList(0, 2)) {
			assertEquals(1, app.getPushSenders().size());
			assertNotNull(app.getRealtimePushSender());
		}
		assertEquals("gcm-demo", AppFactory.INSTANCE.apps().get(0).getAppKey());
		assertEquals("apns-demo", AppFactory.INSTANCE.apps().get(1).getAppKey());
		// One send gives the per-second count job a value to log.
		send(REQUESTS, "gcm-demo", "GCM", "ONE2ONE", "ACK", "hello", "c1=gcm-token-1");
		assertNotNull(MgsRun.awaitLog("push total sent number of per second", 3000));
	}

	@Test
	public void gcmOne2OneAndMulticastAnswerPerPayload() throws Exception {
		// From the GCM server the test expects one result per kind of token: known, unknown,
		// malformed and empty.
		assertCodes(send(REQUESTS, "gcm-demo", "GCM", "ONE2ONE", "ACK", "hello", "g1=gcm-token-1", "g2=unknown", "g3=bad#token", "g4="),
				ResultCode.SUCCESS, ReturnCode.SUCCESSFUL, ReturnCode.ERROR_NOT_REGISTERED,
				ReturnCode.ERROR_INVALID_REGISTRATION, ReturnCode.ERROR_MISSING_REGISTRATION);
		assertCodes(send(REQUESTS, "gcm-demo", "GCM", "MULTICAST", "ACK", "hello", "m1=gcm-token-1", "m2=gcm-token-2", "m3=unknown"),
				ResultCode.SUCCESS, ReturnCode.SUCCESSFUL, ReturnCode.SUCCESSFUL, ReturnCode.ERROR_NOT_REGISTERED);
	}

	@Test
	public void apnsOne2OneAnswersPerPayload() throws Exception {
		// Same length as APNS_TOKEN but not registered with the APNs server, so it is expected to
		// be rejected as an unknown device.
		String unregistered = APNS_TOKEN.replace('1', '2');
		assertCodes(send(REQUESTS, "apns-demo", "APNS", "ONE2ONE", "ACK", "{\"aps\":{\"alert\":\"hi\"}}",
				"a1=" + APNS_TOKEN, "a2=" + unregistered, "a3=" + APNS_TOKEN.substring(2)),
				ResultCode.SUCCESS, ReturnCode.SUCCESSFUL, ReturnCode.APNS_UNKNOWN_DEVICE_EXCEPTION,
				ReturnCode.APNS_INVALID_DEVICE_TOKEN_FORMAT_EXCEPTION);
	}

	@Test
	public void aSenderLockedOnOneThreadRunsAgainWhenAnotherUnlocksIt() throws Exception {
		// The first sender of gcm-demo, the first app.
		PushSender<?> sender = AppFactory.INSTANCE.apps().get(0).getPushSenders().get(0);
		// lock runs on a thread that has already ended, so the later unLock comes from a different
		// thread.
		Thread locker = new Thread(sender::lock);
		locker.start();
		locker.join();
		// the sender waiting in take still sends this one, then waits
		send(REQUESTS, "gcm-demo", "GCM", "ONE2ONE", "ACK", "hello", "l1=gcm-token-1");
		sender.unLock();
		// After unLock, the next request is expected to be answered normally.
		assertCodes(send(REQUESTS, "gcm-demo", "GCM", "ONE2ONE", "ACK", "hello", "l2=gcm-token-1"),
				ResultCode.SUCCESS, ReturnCode.SUCCESSFUL);
	}

	@Test
	public void noAckIsSentWithoutResponse() throws Exception {
		MgsRun.LOG.clear();
		// NOACK requests get no response, so the 8000 ms wait ends in null. The log line confirms
		// the push was still sent, and a wait of 0 scans LOG once.
		assertNull(send(REQUESTS, "gcm-demo", "GCM", "ONE2ONE", "NOACK", "hello", "n1=gcm-token-1"));
		assertNotNull(MgsRun.awaitLog("sent push appkey[gcm-demo]", 0));
	}

	@Test
	public void unknownAppKeyAnswersServerError() throws Exception {
		// An unknown app key is expected to give SERVER_ERROR with one APNS_CONNECTION_ERROR
		// payload, even for a GCM request.
		assertCodes(send(REQUESTS, "nope", "GCM", "ONE2ONE", "ACK", "hello", "u1=gcm-token-1"),
				ResultCode.SERVER_ERROR, ReturnCode.APNS_CONNECTION_ERROR);
	}

	@Test
	public void realtimeRequestIsSentByRealtimeSenders() throws Exception {
		// The fast queue carries an APNs-style JSON body to a token the GCM server knows, through
		// gcm-demo.
		assertCodes(send("mgs.public.push.fast.request", "gcm-demo", "GCM", "ONE2ONE", "ACK", "{\"aps\":{\"alert\":\"hi\"}}",
				"r1=" + APNS_TOKEN), ResultCode.SUCCESS, ReturnCode.SUCCESSFUL);
	}

	@Test
	public void appControlAddsStopsRunsAndDeletesApps() throws Exception {
		// order=C creates a GCM app at run time, and it is then expected to send like the others.
		assertEquals(200, app("order=C&appKey=gcm-new&appName=New_Android&gcmApiKey1=k&gcmApiKey2=k&gcmApiKey3=k"));
		assertCodes(send(REQUESTS, "gcm-new", "GCM", "ONE2ONE", "ACK", "hello", "c2=gcm-token-1"),
				ResultCode.SUCCESS, ReturnCode.SUCCESSFUL);

		MgsRun.LOG.clear();
		// After stop, a request sent with a 0 ms wait must not show up in the log within 2.5 s.
		assertEquals(200, app("order=S&control=stop&appKey=gcm-new&who=campaign"));
		Tms.send(broker, REQUESTS, Tms.request(Arrays.asList("gcm-new", "GCM", "ONE2ONE", "NOACK", "hello", "s1=gcm-token-1")), 0);
		assertNull(MgsRun.awaitLog("sent push appkey[gcm-new]", 2500));
		// A run order naming gcm-demo is expected to let the held gcm-new request go out. Yet
		// gcm-new's unlock line is expected only after appKey=all.
		assertEquals(200, app("order=S&control=run&appKey=gcm-demo&who=campaign"));
		assertNotNull(MgsRun.awaitLog("sent push appkey[gcm-new]", 5000));
		assertNull(MgsRun.awaitLog("un lock. running.. app info[GcmApp [getAppKey()=gcm-new]", 0));
		assertEquals(200, app("order=S&control=run&appKey=all"));
		assertNotNull(MgsRun.awaitLog("un lock. running.. app info[GcmApp [getAppKey()=gcm-new]", 0));

		// modify is not done, and says so
		assertEquals(400, app("order=U&appKey=gcm-new"));
		// A request with no order at all also gets 400.
		assertEquals(400, app("appKey=gcm-new"));
		// After order=D, requests for the key are expected to get SERVER_ERROR, and the app leaves
		// the list.
		assertEquals(200, app("order=D&appKey=gcm-new"));
		assertCodes(send(REQUESTS, "gcm-new", "GCM", "ONE2ONE", "ACK", "hello", "d1=gcm-token-1"),
				ResultCode.SERVER_ERROR, ReturnCode.APNS_CONNECTION_ERROR);
		assertFalse(AppFactory.INSTANCE.apps().stream().anyMatch(app -> "gcm-new".equals(app.getAppKey())));
	}

	@Test
	public void anAppWithOneApiKeyIsAddedAndOneWithoutRealtimeSenderIsDeleted() throws Exception {
		assertEquals(200, app("order=C&appKey=gcm-one&appName=One_Android&gcmApiKey1=k"));
		assertCodes(send(REQUESTS, "gcm-one", "GCM", "ONE2ONE", "ACK", "hello", "o1=gcm-token-1"),
				ResultCode.SUCCESS, ReturnCode.SUCCESSFUL);

		// as an app whose senders could not all be made at start
		AppFactory.INSTANCE.apps().add(new GcmApp("gcm-bare", "k", null, null, 1));
		QueueFactory.INSTANCE.addQueue("gcm-bare", 10);
		assertEquals(200, app("order=D&appKey=gcm-bare"));
		// Deletion is expected to drop the app's queue as well.
		assertNull(QueueFactory.INSTANCE.getAppkeyQueue("gcm-bare"));
	}
}
