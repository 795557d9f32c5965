/*
 * Checks ApnsUtil and SSLChecker against PKCS#12 stores made on the fly by the JDK keytool, one
 * with a development subject and one without. The topic is expected to be the subject's UID,
 * production to follow the subject text, and a wrong password to end in IOException.
 */
package com.zaltelio.server.push.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApnsUtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Makes an RSA key pair and certificate under alias apns, with store password secret. Reading
	 * all output keeps the process from blocking on a full pipe, and a non-zero exit fails the
	 * test.
	 */
	static void keytool(File p12, String dname) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-storetype",
				"PKCS12", "-keystore", p12.getPath(), "-storepass", "secret", "-alias", "apns", "-keyalg", "RSA",
				"-dname", dname, "-validity", "2").redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
	}

	@Test
	public void topicIsTheSubjectUidAndDevelopmentCertIsNotProduction() throws Exception {
		File dev = new File(folder.getRoot(), "dev.p12");
		// The CN contains "Development", so isProduction is expected to be false for this store.
		keytool(dev, "UID=com.zaltelio.app, CN=Apple Development IOS Push Services: com.zaltelio.app, C=KR");
		File prod = new File(folder.getRoot(), "prod.p12");
		keytool(prod, "UID=com.zaltelio.live, CN=Apple Push Services: com.zaltelio.live, C=KR");

		assertEquals("com.zaltelio.app", ApnsUtil.getTopicName(dev.getPath(), "secret"));
		assertFalse(SSLChecker.isProduction(dev.getPath(), "secret"));
		assertEquals("com.zaltelio.live", ApnsUtil.getTopicName(prod.getPath(), "secret"));
		assertTrue(SSLChecker.isProduction(prod.getPath(), "secret"));
	}

	@Test(expected = IOException.class)
	public void wrongPasswordFails() throws Exception {
		File dev = new File(folder.getRoot(), "dev.p12");
		keytool(dev, "UID=com.zaltelio.app, CN=Apple Development IOS Push Services: com.zaltelio.app, C=KR");
		// The store was made with secret, so loading it with another password throws IOException,
		// which getTopicName passes on unchanged.
		ApnsUtil.getTopicName(dev.getPath(), "wrong");
	}
}
