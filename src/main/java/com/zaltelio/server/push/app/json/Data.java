/*
 * Plain holder for one app's settings, filled from JSON or HTTP parameters through its setters,
 * with no logic of its own.
 */
package com.zaltelio.server.push.app.json;

/**
 * App 하나의 정보 (json 또는 http 파라미터)
 */
public class Data {

	private String appKey;
	private String appName;
	private String gcmApiKey1;
	private String gcmApiKey2;
	private String gcmApiKey3;
	private String pushCert;
	private String enc2Pa;

	public String getAppKey() {
		return appKey;
	}
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getGcmApiKey1() {
		return gcmApiKey1;
	}
	public void setGcmApiKey1(String gcmApiKey1) {
		this.gcmApiKey1 = gcmApiKey1;
	}
	public String getGcmApiKey2() {
		return gcmApiKey2;
	}
	public void setGcmApiKey2(String gcmApiKey2) {
		this.gcmApiKey2 = gcmApiKey2;
	}
	public String getGcmApiKey3() {
		return gcmApiKey3;
	}
	public void setGcmApiKey3(String gcmApiKey3) {
		this.gcmApiKey3 = gcmApiKey3;
	}
	public String getPushCert() {
		return pushCert;
	}
	public void setPushCert(String pushCert) {
		this.pushCert = pushCert;
	}
	public String getEnc2Pa() {
		return enc2Pa;
	}
	public void setEnc2Pa(String enc2Pa) {
		this.enc2Pa = enc2Pa;
	}
	@Override
	public String toString() {
		// Only the key and name are printed, so the API keys, the certificate and enc2Pa stay out
		// of any log line built from toString.
		return "Data [appKey=" + appKey + ", appName=" + appName + "]";
	}
}
