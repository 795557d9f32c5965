/*
 * Stand-in for Google's GCM server (it cannot be reached from here). It answers the stub Sender's
 * JSON POST per token: a message_id for a registered token, else the GCM error name
 * (MissingRegistration, InvalidRegistration, NotRegistered); 401 without an Authorization key.
 * Usage: GcmServer PORT TOKEN...   (the tokens that count as registered)
 */
package com.zaltelio.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class GcmServer {

	private final Set<String> registered;
	private final AtomicLong messageIds = new AtomicLong();

	public GcmServer(Set<String> registered) {
		this.registered = registered;
	}

	public static HttpServer start(int port, Set<String> registered) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/gcm/send", new GcmServer(registered)::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String key = exchange.getRequestHeaders().getFirst("Authorization");
		// Any non-empty value after "key=" is accepted here, whereas GCM checks it against the
		// project's server key.
		if (key == null || !key.startsWith("key=") || key.length() == 4) {
			reply(exchange, 401, "Unauthorized");
			return;
		}
		JsonObject request = new Gson().fromJson(
				new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
		JsonArray results = new JsonArray();
		int success = 0;
		for (JsonElement id : request.getAsJsonArray("registration_ids")) {
			String token = id.isJsonNull() ? "" : id.getAsString();
			JsonObject result = new JsonObject();
			if (token.isEmpty()) {
				result.addProperty("error", "MissingRegistration");
			} else if (!token.matches("[A-Za-z0-9_:\\-]+")) {
				result.addProperty("error", "InvalidRegistration");
			} else if (registered.contains(token)) {
				result.addProperty("message_id", "0:" + messageIds.incrementAndGet());
				success++;
			} else {
				result.addProperty("error", "NotRegistered");
			}
			results.add(result);
		}
		JsonObject body = new JsonObject();
		body.addProperty("multicast_id", System.nanoTime());
		body.addProperty("success", success);
		body.addProperty("failure", results.size() - success);
		// canonical_ids is always 0 and no result carries a registration_id, so this stub never
		// reports a canonical token as GCM can.
		body.addProperty("canonical_ids", 0);
		body.add("results", results);
		reply(exchange, 200, body.toString());
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new HashSet<>(Arrays.asList(args).subList(1, args.length)));
		System.out.println("GCM stand-in on http://localhost:" + args[0] + "/gcm/send");
	}
}
