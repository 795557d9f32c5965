/*
 * Stand-in for Google's gcm-server library. POSTs GCM's JSON to the endpoint named by the system
 * property gcm.server.url (default http://localhost:8903/gcm/send, the GcmServer stand-in).
 */
package com.google.android.gcm.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Sender {

	private final String key;
	private final AtomicInteger sendCount;

	/**
	 * The library's Sender takes only the API key; this stub also takes a counter that counts
	 * successful multicast results.
	 */
	public Sender(String key, AtomicInteger sendCount) {
		this.key = key;
		this.sendCount = sendCount;
	}

	public Result send(String message, String registrationId, int retries) throws IOException {
		return post(message, Collections.singletonList(registrationId), retries).get(0);
	}

	public MulticastResult send(String message, List<String> regIds, int retries) throws IOException {
		List<Result> results = post(message, regIds, retries);
		for (Result result : results) {
			if (result.getMessageId() != null) {
				sendCount.incrementAndGet();
			}
		}
		return new MulticastResult(results);
	}

	/**
	 * Sends once, then again up to retries times while the call fails.
	 */
	private List<Result> post(String message, List<String> regIds, int retries) throws IOException {
		IOException failure = null;
		// Failed attempts are repeated at once, unlike the library, which waits with a growing
		// backoff between attempts.
		for (int attempt = 0; attempt <= retries; attempt++) {
			try {
				return post(message, regIds);
			} catch (IOException e) {
				failure = e;
			}
		}
		throw failure;
	}

	private List<Result> post(String message, List<String> regIds) throws IOException {
		JsonObject body = new JsonObject();
		JsonArray ids = new JsonArray();
		regIds.forEach(ids::add);
		body.add("registration_ids", ids);
		JsonObject data = new JsonObject();
		data.addProperty("message", message);
		body.add("data", data);

		// The library posts to Google's fixed GCM endpoint, whereas this stub reads the URL from a
		// system property with a localhost default.
		String url = System.getProperty("gcm.server.url", "http://localhost:8903/gcm/send");
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/json");
		con.setRequestProperty("Authorization", "key=" + key);
		try (OutputStream out = con.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		int status = con.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK) {
			throw new IOException("GCM answered HTTP " + status);
		}
		JsonObject reply;
		try (Reader in = new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8)) {
			reply = new Gson().fromJson(in, JsonObject.class);
		}
		List<Result> results = new ArrayList<>();
		for (JsonElement element : reply.getAsJsonArray("results")) {
			JsonObject result = element.getAsJsonObject();
			results.add(new Result(text(result, "message_id"), text(result, "registration_id"), text(result, "error")));
		}
		return results;
	}

	private static String text(JsonObject object, String name) {
		return object.has(name) ? object.get(name).getAsString() : null;
	}
}
