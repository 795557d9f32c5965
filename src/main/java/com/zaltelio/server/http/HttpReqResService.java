/*
 * Defines what the embedded server needs from a service: the path it serves, a hook that receives
 * the request parameters, then the response writer.
 */
package com.zaltelio.server.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

public interface HttpReqResService<T> {

	String path();
	
	void request(T params);
	
	void response(HttpExchange httpExchange) throws IOException;
	
}
