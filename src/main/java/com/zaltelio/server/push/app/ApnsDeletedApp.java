/*
 * Carries one APNS token to delete, keyed by app key, by group id, or by row id and group id. Any
 * field a constructor does not set stays 0 or null.
 */
package com.zaltelio.server.push.app;

/**
 * 삭제 대상 APNS 토큰 정보
 * 
 *
 */
public class ApnsDeletedApp {

	/**
	 * Stays 0 unless the three-argument constructor or setId sets it.
	 */
	private long id;
	private long grpId;
	private String token;
	/* appkey */
	private String appKey;

	public ApnsDeletedApp(String appKey, String token) {
		super();
		this.appKey = appKey;
		this.token = token;
	}

	public ApnsDeletedApp(long grpId, String token) {
		super();
		this.grpId = grpId;
		this.token = token;
	}

	public ApnsDeletedApp(long id, long grpId, String token) {
		super();
		this.id = id;
		this.grpId = grpId;
		this.token = token;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getGrpId() {
		return grpId;
	}

	public void setGrpId(long grpId) {
		this.grpId = grpId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

}
