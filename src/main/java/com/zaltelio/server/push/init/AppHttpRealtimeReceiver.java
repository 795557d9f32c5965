/*
 * Handles requests on the "app" path: request turns the order parameter into an AppOrder and runs
 * its controller with the full parameter map, and response then writes a fixed text with the
 * resulting status. State passes between the two calls through the httpStatus and appOrder fields,
 * so response reports whatever the latest request left there.
 */
package com.zaltelio.server.push.init;

import com.zaltelio.server.http.HttpReqResService;
import com.zaltelio.server.push.app.json.Data;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * App 정보를 받는 HTTP Server(REST)에서 실행 할 Service 객체
 */
public class AppHttpRealtimeReceiver implements HttpReqResService<Map<String, String>> {
	/** log */
	private static final Logger log = LoggerFactory.getLogger(AppHttpRealtimeReceiver.class);
	private int httpStatus = HttpURLConnection.HTTP_OK;
	private AppOrder appOrder;

	private static final String ADD_KEY = "C";
	private static final String MODIFY_KEY = "U";
	private static final String STOP_KEY = "S";
	private static final String DELETE_KEY = "D";

	@Override
	public String path() {
		return "app";
	}

	@Override
	public void request(Map<String, String> parameters) {
		// Both fields are reset first so a result from an earlier request cannot carry over into
		// this one.
		httpStatus = HttpURLConnection.HTTP_OK;
		appOrder = null;
		try {
			Data data = new Data();
			// A parameter that cannot be copied into the Data bean throws here and ends in 400.
			BeanUtils.populate(data, parameters);

			// A missing or unknown order leaves appOrder null, so the next call throws and the
			// catch answers 400; for example order "x" gives 400, while "u" selects MODIFY because
			// keys compare case-insensitively.
			createAppOrder(parameters.get("order"));

			if (!appOrder.execute(parameters)) {
				httpStatus = HttpURLConnection.HTTP_BAD_REQUEST;
			}

		} catch (Exception e) {
			httpStatus = HttpURLConnection.HTTP_BAD_REQUEST;
			log.error("fail input App fields from http parameter so return[400] Exception is {}",
					Arrays.toString(e.getStackTrace()));
		}
	}

	public void createAppOrder(String order) {

		if (order.equalsIgnoreCase(ADD_KEY)) {
			appOrder = AppOrder.ADD;
		} else if (order.equalsIgnoreCase(MODIFY_KEY)) {
			appOrder = AppOrder.MODIFY;
		} else if (order.equalsIgnoreCase(STOP_KEY)) {
			appOrder = AppOrder.STOP;
		} else if (order.equalsIgnoreCase(DELETE_KEY)) {
			appOrder = AppOrder.DELETE;
		}
	}


	@Override
	public void response(HttpExchange httpExchange) throws IOException {
		// this line is a return result text
		String response = "This is the response :" + this.toString();
		// HttpExchange requires the headers to be sent before the body stream is written.
		httpExchange.sendResponseHeaders(httpStatus, response.length());
		try (OutputStream os = httpExchange.getResponseBody()) {
			os.write(response.getBytes());
		} catch (Exception e) {
			log.error("response write error", e);
		}
	}

}
