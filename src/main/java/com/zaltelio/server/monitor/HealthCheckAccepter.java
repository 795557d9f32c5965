package com.zaltelio.server.monitor;

import java.net.Socket;

public interface HealthCheckAccepter {

	/**
	 * 소켓으로 들어온 health check 처리
	 * @param socket
	 */
	void healthChecking(Socket socket) throws Exception;
}
