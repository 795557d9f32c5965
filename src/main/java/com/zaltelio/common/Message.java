/*
 * Loads a properties file into a static Properties and serves lookups from it for the whole
 * process. start must run before any get, because until then the table is empty: get(key) returns
 * null and get(key, default) returns the default.
 */
package com.zaltelio.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 *
 * Package Name : com.zaltelio.common
 * File Name    : Message.java 
 * Description  : *.properties의 txt 가져오기 properties 대체용 크래스임
 *
 * </pre>
 */
public class Message {
	private static final Logger log = LoggerFactory.getLogger(Message.class);
	/**
	 * Resolved once at class load, one level above the working directory, so the deployed layout
	 * expects a config folder beside the launch folder.
	 */
	private static final String filename = System.getProperty("user.dir") + "/../config/message.properties";
	private static final Properties pro = new Properties();
	
	public static String get(String key) {
		return pro.getProperty(key);
	}
	
	public static String get(String key, String defaultValue) {
		return pro.getProperty(key, defaultValue);
	}

	public static Properties properties() {
		return pro;
	}
	
	public static void start() {
		FileInputStream fis = null;
		try {
			
			File checkFile = new File(filename);
			// 배포 경로에 설정 파일이 없으면 개발 환경(eclipse) 경로에서 읽음
			if (!checkFile.exists()) {
				String eclipseFilePath = System.getProperty("user.dir") + "/src/main/resources/config/message.properties";
				log.info("config.message.property eclipse file path={}", eclipseFilePath);
				fis = new FileInputStream(eclipseFilePath);
			} else {
				log.info("config.message.property file={}", filename);
				fis = new FileInputStream(filename);
			}
		    // Decodes with the platform default charset, since the reader is built without one.
		    // Loading into the shared table adds to any keys already present rather than replacing
		    // the table.
		    pro.load(new InputStreamReader(fis));
		} catch (IOException e) {
			// without its settings the server cannot start
			throw new UncheckedIOException(e);
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
