/*
 * Runs an embedded JDK HTTP server on one port and routes requests under a single context path to
 * the service held in httpReqResService. run() binds the socket, registers the handler and starts
 * the server. For each request, the query string is decoded as UTF-8 into a name-to-value map that
 * is passed to request(), and response() then writes the reply. httpReqResService must be set
 * before run(), because run() reads its path, and request() runs before response() on the same
 * exchange.
 */
package com.zaltelio.server.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP상태 갱신 응답 제공을 위한 내장 웹서버 
 *
 */
public abstract class MgsHttpServer implements Runnable {

	private static final Logger log = LoggerFactory
			.getLogger(MgsHttpServer.class);
	/**
	 * Static, so every instance shares one reference, and each run() overwrites it.
	 */
	private static HttpServer server;
	protected HttpReqResService httpReqResService;

	private final int port;

	/**
	 * 내장 웹서버 port register
	 * @param port
	 */
	public MgsHttpServer(int port) {
		log.info("MGS http server start port({})", port);
		this.port = port;
	}

	class HttpRequestHandler implements HttpHandler {

		@Override
		public void handle(HttpExchange httpExchange) throws IOException {
			try {
				receive(httpExchange);
				httpReqResService.response(httpExchange);				
			} catch (Exception e) {			
				e.printStackTrace();
				log.error("receive Exception:{}", e.toString());
			}
		}
	}

	/**
	 * 요청 URI의 query 파라미터를 읽어 서비스에 전달
	 * @param httpExchange
	 * @throws Exception
	 */
	public void receive(HttpExchange httpExchange) throws Exception {
		URI uri = null;
		try {
			uri = new URI(httpExchange.getRequestURI().toASCIIString());
			log.info("uri is " + uri.toString());
			List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF-8");
			messageMake(params);
		} catch (URISyntaxException e) {
			log.error("URI Parser Exception {}", e.toString());
		}
		log.debug("URI Query is " + uri.getQuery());
	}

	private void messageMake(List<NameValuePair> params) throws Exception {
		Map<String, String> parameters = new HashMap<>();
		for (NameValuePair param : params) {
			log.debug("http receive parameter name [{}] value [{}]", param.getName(), param.getValue());
			// A repeated name keeps its last value, so a=1&a=2 yields a=2.
			parameters.put(param.getName(), param.getValue());
		}
		httpReqResService.request(parameters);
	}
	
	@Override
	public void run() {
		try {
			server = HttpServer.create(new InetSocketAddress(port), 0);
			// The context matches by path prefix, so /path/anything also reaches this handler.
			server.createContext("/" + this.httpReqResService.path(), new HttpRequestHandler());
			// A null executor makes requests run on the server's default dispatcher thread.
			server.setExecutor(null);
			server.start();
		} catch (Exception e) {
			e.printStackTrace();
			log.error("[se] http server exit(-1) Exception is " + e);
			// A failure to bind or start ends the whole JVM with status -1.
			System.exit(-1);
		}

	}

}
