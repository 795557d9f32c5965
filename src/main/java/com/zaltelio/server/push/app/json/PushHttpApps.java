package com.zaltelio.server.push.app.json;

/**
 * app.url.site 가 돌려주는 App 목록 (json)
 */
public class PushHttpApps {

	private Data[] data;

	/**
	 * Returns the array field itself, and null while nothing has set it.
	 */
	public Data[] getData() {
		return data;
	}
}
