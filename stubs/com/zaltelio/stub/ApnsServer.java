/*
 * Stand-in for Apple's APNs server (it cannot be reached from here): pushy's MockApnsServer, with
 * TLS client authentication and the given device tokens registered for the topic.
 * Usage: ApnsServer PORT CERT_DIR TOPIC TOKEN...   (CERT_DIR from stubs/apns-certs.sh)
 */
package com.zaltelio.stub;

import com.eatthepath.pushy.apns.server.MockApnsServer;
import com.eatthepath.pushy.apns.server.MockApnsServerBuilder;
import com.eatthepath.pushy.apns.server.ValidatingPushNotificationHandlerFactory;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class ApnsServer {

	public static MockApnsServer start(int port, File certDir, String topic, List<String> tokens) throws Exception {
		MockApnsServer server = new MockApnsServerBuilder()
				.setServerCredentials(new File(certDir, "server.pem"), new File(certDir, "server.key"), null)
				.setTrustedClientCertificateChain(new File(certDir, "client.pem"))
				.setHandlerFactory(new ValidatingPushNotificationHandlerFactory(
						Collections.singletonMap(topic, new HashSet<>(tokens)), Collections.emptyMap(),
						Collections.emptyMap(), Collections.emptyMap()))
				.build();
		server.start(port).get();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), new File(args[1]), args[2], Arrays.asList(args).subList(3, args.length));
		System.out.println("APNs stand-in on localhost:" + args[0] + " topic " + args[2]);
	}
}
