/*
 * Treats an APNs certificate as production unless its lower-cased subject contains "development"
 * or "sandbox".
 */
package com.zaltelio.server.push.app;

import java.io.IOException;

/**
 * APNS 인증서가 운영(production)용인지 검사, subject 에 개발(sandbox) 표시가 없으면 운영용
 */
public class SSLChecker {

	public static boolean isProduction(String certFile, String password) throws IOException {
		try {
			String subject = ApnsUtil.subject(certFile, password).toLowerCase();
			return !(subject.contains("development") || subject.contains("sandbox"));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("don't read apns cert " + certFile, e);
		}
	}
}
