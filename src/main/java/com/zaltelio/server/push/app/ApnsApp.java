/*
 * Holds one iOS app's APNS settings and prepares its HTTP/2 client builder. The constructor
 * resolves the certificate name under apns.cert.path and reads the topic and the production flag
 * from the certificate. It then loads the certificate bytes into the builder along with the chosen
 * host and port. AppFactory builds instances through ApnsAppBuilder. Later, createPushSender
 * checks the certificate file again and wraps a queue for the app key in a NewApnsSender, and
 * validate reports every missing setting at once.
 */
package com.zaltelio.server.push.app;

import com.eatthepath.pushy.apns.ApnsClientBuilder;
import com.zaltelio.common.Message;
import com.zaltelio.server.push.send.NewApnsSender;
import com.zaltelio.server.push.send.PushSender;
import com.zaltelio.server.queue.QueueFactory;
import com.zaltelio.util.FileUtil;

import io.netty.handler.ssl.OpenSsl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 앱의 정보를 가지고 있다.
 * 
 */
public class ApnsApp extends App {

	private static final Logger log = LoggerFactory.getLogger(ApnsApp.class);

	private final String apnsCert;
	private final String apnsPwd;
	/**
	 * Set only through the constructor. ApnsAppBuilder leaves it false unless isP8Key is called,
	 * and AppFactory.createApnsApp does not call it.
	 */
	private boolean isP8Key;
	// HTTP/2 관련
	private final ApnsClientBuilder apnsClientBuilder;
	private final String topicName;

	public ApnsApp(String appKey, String apnsCert, String apnsPwd, boolean isP8) throws IOException {
		super(appKey, false);
		this.apnsCert = fullPathFileName(apnsCert);
		this.apnsPwd = apnsPwd;
		this.isP8Key = isP8;

		this.apnsClientBuilder = new ApnsClientBuilder();
		this.topicName = ApnsUtil.getTopicName(this.apnsCert, apnsPwd);
		// Production or development host is picked from the certificate itself, unless apns.host
		// and apns.port name one.
		boolean isRealApnsHost = SSLChecker.isProduction(this.apnsCert, apnsPwd);
		System.out.println("OpenSSL available? " + OpenSsl.isAvailable());
        System.out.println("ALPN supported?    " + OpenSsl.isAlpnSupported());
        
		log.info("apns[appkey={}] real host is {}",appKey, isRealApnsHost);



		// Because the file is read here, an absent or unreadable certificate already fails
		// construction with an IOException, before createPushSender's own existence check runs.
		final byte[] fileContent = Files.readAllBytes(new File(this.apnsCert).toPath());

		// When apns.host and apns.port are set, they override the host chosen from the certificate
		// and the library's default port. The port string must parse as an integer, or
		// construction throws NumberFormatException.
		this.apnsClientBuilder.setGracefulShutdownTimeout(Duration.ofSeconds(10))
                .setApnsServer(Message.get("apns.host", isRealApnsHost ? ApnsClientBuilder.PRODUCTION_APNS_HOST : ApnsClientBuilder.DEVELOPMENT_APNS_HOST),
                        Integer.parseInt(Message.get("apns.port", String.valueOf(ApnsClientBuilder.DEFAULT_APNS_PORT))))
                .setIdlePingInterval(Duration.ofSeconds(100))
                .setClientCredentials(new ByteArrayInputStream(fileContent), apnsPwd);


	}

	public String getTopicName() {
		return topicName;
	}

    public ApnsClientBuilder getApnsClientBuilder() {
        return apnsClientBuilder;
    }

	public boolean isP8() {
		return this.isP8Key;
	}

    public String getApnsCert() {
		return this.apnsCert;
	}

	public String getApnsPwd() {
		return this.apnsPwd;
	}

	static class ApnsAppBuilder {

		private final String appkey;
		private String apnsCert;
		private String apnsPwd;
		private boolean isP8Key;

		public ApnsAppBuilder(String appkey) {
			this.appkey = appkey;
		}

		public ApnsAppBuilder setApnsCert(String apnsCert) {
			this.apnsCert = apnsCert;
			return this;
		}

		public ApnsAppBuilder setApnsPwd(String apnsPwd) {
			this.apnsPwd = apnsPwd;
			return this;
		}

		public ApnsAppBuilder isP8Key(boolean isP8) {
			this.isP8Key = isP8;
			return this;
		}

		public App build() throws IOException {

			return new ApnsApp(appkey, apnsCert, apnsPwd, isP8Key);
		}

	}

	/**
	 * An APNS app always runs one worker, whereas GcmApp uses its key count.
	 */
	public int getWorkerNumber() {
		return 1;
	}

	/**
	 * apns.cert.path + apnsCert , file이 존재해야 한다.
	 */
	@Override
	public PushSender<ApnsApp> createPushSender(String appKey) throws Exception {

		

		String certFile = this.getApnsCert();

		log.info("create apns queue/apns sender. appkey[{}] apns cert[{}]",appKey,certFile);

		

		if (!isCertFileExist(certFile)) { throw new CertFileNotExistException(certFile); }

		// The queue is registered under appKey, which can differ from this app's own key, for
		// example when a realtime queue name is passed in through App.realtimePushSender.
		return new NewApnsSender(QueueFactory.INSTANCE.addQueue(appKey, 100000),this);
	}




	private boolean isCertFileExist(String fullPathFileName) {

		if (!(new File(fullPathFileName).exists())) {
			log.error("don't find cert file[{}]. so conform message.properties[apns.cert.path]", fullPathFileName);
			return false;
		}
		return true;
	}

	/**
	 * Joins apns.cert.path and the file name, adding File.separator only when the path lacks a
	 * trailing slash. For example, /certs/ and a.p12 give /certs/a.p12, while /certs gives /certs
	 * plus File.separator plus a.p12.
	 */
	private String fullPathFileName(String apnsCertFile) {
		String fullPathFileName = null;

		if (Message.get("apns.cert.path").endsWith("/")) {
			fullPathFileName = Message.get("apns.cert.path") + apnsCertFile;
		} else {
			fullPathFileName = Message.get("apns.cert.path") + File.separator + apnsCertFile;
		}

		return fullPathFileName;
	}



	@Override
	public String toString() {
		return "ApnsApp [getAppKey()=" + getAppKey() + ", apnsCert=" + apnsCert + ", apnsPwd=" + apnsPwd
				+ ", isAndroid()=" + isAndroid() + "]";
	}


    /**
     * 필수 값(apnsCert, apnsPwd)가 있는지, 파일이 존재하는지 검사
     * @return boolean
     */
	public boolean validate(){
		// Every check runs even after one fails, so all problems are logged before false is
		// returned.
		boolean right = true;
		if(StringUtils.isEmpty(apnsCert)){
			log.error("APNS App apnsCert is Empty Appkey[{}]",getAppKey());
			right = false;
		}
		if(StringUtils.isEmpty(apnsPwd)){
			log.error("APNS App apns password is Empty Appkey[{}]",getAppKey());
			right = false;
		}
		// apnsCert는 이미 apns.cert.path가 붙은 전체 경로이다.
		if(!FileUtil.isValidFile(apnsCert)){
			log.error("APNS App validate File failed Appkey[{}]",getAppKey());
			right = false;
		}
		return right;
	}

}
