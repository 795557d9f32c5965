/*
 * Stand-in for the TMS that feeds MGS (it cannot be had here). It serves the app list JSON
 * (PushHttpApps) from a data file, sends a MgsPushV2.Request made from its arguments to a broker
 * queue, and prints the Response that comes back on mgs.public.push.response.
 * Usage: Tms apps PORT FILE
 *        Tms send BROKER_URL QUEUE APP_KEY GCM|APNS ONE2ONE|MULTICAST ACK|NOACK MESSAGE ID=TOKEN...
 */
package com.zaltelio.stub;

import com.sun.net.httpserver.HttpServer;
import com.zaltelio.tms.mq.model.MgsPushV2;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

public class Tms {

	public static final String RESPONSE_QUEUE = "mgs.public.push.response";

	/** Serves FILE at http://localhost:PORT/apps. */
	public static HttpServer serveApps(int port, File file) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/apps", exchange -> {
			byte[] body = Files.readAllBytes(file.toPath());
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	/** A request from: APP_KEY GCM|APNS ONE2ONE|MULTICAST ACK|NOACK MESSAGE ID=TOKEN... */
	public static MgsPushV2.Request request(List<String> args) {
		String message = args.get(4);
		MgsPushV2.Request.Builder request = MgsPushV2.Request.newBuilder()
				.setAppKey(args.get(0))
				.setPushChnType(MgsPushV2.PushChnType.valueOf(args.get(1)))
				.setSendType(MgsPushV2.Request.SendType.valueOf(args.get(2)))
				.setAckMode(MgsPushV2.Request.AckMode.valueOf(args.get(3)))
				.setApnsMessage(MgsPushV2.ApnsMessage.newBuilder().setMessage(message).setTimeToLive(3600))
				.setGcmMessage(MgsPushV2.GcmMessage.newBuilder().setMessage(message));
		for (String payload : args.subList(5, args.size())) {
			String[] idToken = payload.split("=", 2);
			request.addPayload(MgsPushV2.PushPayload.newBuilder().setId(idToken[0]).setToken(idToken[1])
					.setApnsMessage(request.getApnsMessage()).setGcmMessage(request.getGcmMessage()));
		}
		return request.build();
	}

	/**
	 * Sends the request to the queue and, when waitMs is above 0, waits that long for the response
	 * that names its first payload id (null if none came).
	 */
	public static MgsPushV2.Response send(String brokerUrl, String queue, MgsPushV2.Request request, long waitMs)
			throws Exception {
		Connection connection = new ActiveMQConnectionFactory(brokerUrl).createConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer responses = session.createConsumer(session.createQueue(RESPONSE_QUEUE));
			BytesMessage message = session.createBytesMessage();
			message.writeBytes(request.toByteArray());
			session.createProducer(session.createQueue(queue)).send(message);
			long end = System.currentTimeMillis() + waitMs;
			while (waitMs > 0 && System.currentTimeMillis() < end) {
				BytesMessage reply = (BytesMessage) responses.receive(Math.max(1, end - System.currentTimeMillis()));
				if (reply == null) {
					break;
				}
				byte[] bytes = new byte[(int) reply.getBodyLength()];
				reply.readBytes(bytes);
				MgsPushV2.Response response = MgsPushV2.Response.parseFrom(bytes);
				if (response.getResPayloadCount() > 0
						&& response.getResPayload(0).getId().equals(request.getPayload(0).getId())) {
					return response;
				}
			}
			return null;
		} finally {
			connection.close();
		}
	}

	public static void main(String[] args) throws Exception {
		if (args[0].equals("apps")) {
			serveApps(Integer.parseInt(args[1]), new File(args[2]));
			System.out.println("app list on http://localhost:" + args[1] + "/apps");
		} else {
			List<String> rest = Arrays.asList(args).subList(3, args.length);
			MgsPushV2.Request request = request(rest);
			MgsPushV2.Response response = send(args[1], args[2], request,
					request.getAckMode() == MgsPushV2.Request.AckMode.ACK ? 20000 : 0);
			System.out.println(response == null ? "sent, no response" : response.toString());
		}
	}
}
