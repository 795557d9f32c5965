/*
 * Reads an APNs PKCS#12 keystore and takes facts from its certificate subject. subject loads the
 * store, walks its aliases and returns the RFC 2253 subject of the first alias that holds an X.509
 * certificate. getTopicName parses that string as an LDAP name and returns the value of its UID
 * attribute. Both report any failure as IOException.
 */
package com.zaltelio.server.push.app;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * APNS 인증서(PKCS#12) 정보
 */
public class ApnsUtil {

	/**
	 * 인증서 subject 의 UID (bundle id) 를 topic 으로 반환
	 */
	public static String getTopicName(String certFile, String password) throws IOException {
		try {
			// The type is matched without regard to case, so "uid" also counts, and the first UID
			// found wins.
			for (Rdn rdn : new LdapName(subject(certFile, password)).getRdns()) {
				if (rdn.getType().equalsIgnoreCase("UID")) {
					return rdn.getValue().toString();
				}
			}
			// A subject without a UID gives null rather than an error, so callers must check for
			// null.
			return null;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			// Parse and keystore errors are wrapped here; IOException from loading is rethrown
			// unchanged above.
			throw new IOException("don't read apns cert subject " + certFile, e);
		}
	}

	/**
	 * 인증서의 subject (RFC 2253)
	 */
	static String subject(String certFile, String password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(certFile)) {
			keyStore.load(in, password == null ? null : password.toCharArray());
		}
		Enumeration<String> aliases = keyStore.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			// Aliases whose certificate is missing or is not X.509 are skipped.
			if (keyStore.getCertificate(alias) instanceof X509Certificate) {
				return ((X509Certificate) keyStore.getCertificate(alias)).getSubjectX500Principal()
						.getName(X500Principal.RFC2253);
			}
		}
		throw new IOException("no certificate in " + certFile);
	}
}
