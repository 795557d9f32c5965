/*
 * Maps each app setting to its database column name, which value() returns. The password entry
 * PUSH_PWD reads the column ENC_2_PA, not a column matching its own name.
 */
package com.zaltelio.server.push.app;

// 앱 정보 컬럼 이름
enum AppConstants {
	ID("ID")
	, GRP_ID("GRP_ID")
	, PLAT_ID("PLAT_ID")
	, PUSH_CERT("PUSH_CERT")
	, PUSH_PWD("ENC_2_PA")
	, PUSH_SOUND("PUSH_SOUND")
	, GCM_API_KEY1("GCM_API_KEY1")
	, GCM_API_KEY2("GCM_API_KEY2")
	, GCM_API_KEY3("GCM_API_KEY3")
	, APP_KEY("APP_KEY")
	, AUTO_BLOCK_START_HOUR("AUTO_BLOCK_START")
	, AUTO_BLOCK_END_HOUR("AUTO_BLOCK_END")
	, PRIVATE_FLAG("PRIVATE_FLAG")
	, DENY_APP_VER("DENY_APP_VER")
	;

	private final String key;

	private AppConstants(String key) {
		this.key = key;
	}

	public String value(){return key;}
}
