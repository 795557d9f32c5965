/*
 * Contract for an HTTP call object that supplies a URL and parameters and accepts the response
 * text and status code.
 */
package com.zaltelio.server.push.init;

import java.util.Map;

public interface HttpCallParser {
	String getUrl();

	Map<String, String> getInputParameters();

	void resultParser(String result);

	void setResponseCode(int responseCode);

}
