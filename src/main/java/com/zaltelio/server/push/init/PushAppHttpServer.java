package com.zaltelio.server.push.init;

import com.zaltelio.server.http.MgsHttpServer;

/**
 * Push Server 초기 Active시 App 정보를 HTTP Server로 전송 받기 위한 Server Class
 */
public class PushAppHttpServer extends MgsHttpServer {

    /**
     * constructor
     * @param port int
     */
	public PushAppHttpServer(int port) {
        super(port);
        // Set after super(port); this receiver answers on its path "app".
        httpReqResService = new AppHttpRealtimeReceiver();

	}
	
}
