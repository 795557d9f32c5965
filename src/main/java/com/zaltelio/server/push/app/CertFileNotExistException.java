/*
 * Thrown by ApnsApp.createPushSender, with the missing certificate path as its message.
 */
package com.zaltelio.server.push.app;

public class CertFileNotExistException  extends Exception{
	private static final long serialVersionUID = 1L;
	
	public CertFileNotExistException(String certFile){
		super(certFile);
	}

}
