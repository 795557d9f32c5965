/*
 * Holds broker settings built through ActivemqInitialBuilder and turns protocol, ip and port into
 * a connector URI; id and pass are stored but connector does not use them.
 */
package com.zaltelio.server.queue.activemq;

public class ActivemqInitial {

	private final String ip;
	private final String port;
	private final String protocol;
	private final String id;
	private final String pass;
	
	private ActivemqInitial(String ip, String port, String protocol, String id, String pass) {
		this.ip = ip;
		this.port = port;
		this.protocol = protocol;
		this.id = id;
		this.pass = pass;
	}

	public String connector() {
		return  protocol.concat("://").concat(ip).concat(":").concat(port);
	}
	
	static class ActivemqInitialBuilder{
		
		private String ip;
		private String port;
		private String protocol;
		private String id;
		private String pass;
		
		public ActivemqInitialBuilder ip(String ip){
			this.ip = ip;
			return this;
		}
		
		public ActivemqInitialBuilder port(String port){
			this.port = port;
			return this;
		}
		
		public ActivemqInitialBuilder protocol(String protocol){
			this.protocol = protocol;
			return this;
		}
		
		public ActivemqInitialBuilder id(String id){
			this.id = id;
			return this;
		}
		
		public ActivemqInitialBuilder pass(String pass){
			this.pass = pass;
			return this;
		}
		
		/**
		 * Builder fields that were never set stay null in the built object.
		 */
		public ActivemqInitial build(){
			return new ActivemqInitial(ip, port, protocol, id, pass);
		}
		
	}
	
	public static void main(String[] args) {
		System.out.println(new ActivemqInitialBuilder().protocol("tcp").ip("localhost").port("61616").id("demo-user").pass("<password>").build().connector());
	}
	
}
