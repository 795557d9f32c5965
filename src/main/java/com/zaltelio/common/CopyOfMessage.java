/*
 * Gives static lookup of localized text through a Spring MessageSourceAccessor held in a static
 * field. Every overload uses a shared static locale, except the one that takes its own locale.
 * Both statics are set through instance setters, so a bean must be configured before any static
 * get runs; otherwise messageSourceAccessor is still null and the call throws
 * NullPointerException.
 */
package com.zaltelio.common;

import java.util.Locale;

import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Component;

/**
 * <pre>
 *
 * Package Name : com.zaltelio.common
 * File Name    : CopyOfMessage.java 
 * Description  : *.properties의 txt 가져오기 properties 대체용 크래스임
 *
 * </pre>
 */
@Component
public class CopyOfMessage {
	private static MessageSourceAccessor messageSourceAccessor = null;
	public static Locale locale = Locale.getDefault();

	public void setLocale(Locale locale) {
		CopyOfMessage.locale = locale;
	}

	public void setMessageSourceAccessor(
			MessageSourceAccessor messageSourceAccessor) {
		CopyOfMessage.messageSourceAccessor = messageSourceAccessor;
	}
	
	public static String get(String key) {
		return messageSourceAccessor.getMessage(key, locale);
	}
	
	public static String get(String key, Object[] objectArray) {
		return messageSourceAccessor.getMessage(key, objectArray, locale);
	}
	
	/**
	 * key가 null이면 oneMappingData를 그대로 반환함
	 */
	public static String get(String key, String oneMappingData) {
		if (key == null)
			return oneMappingData;
		// The single value becomes argument {0}, so a message "port {0}" with "8080" yields "port
		// 8080".
		return messageSourceAccessor.getMessage(key, new String[]{oneMappingData}, locale);
	}	
	
	public static String get(String key, Object[] objectArray, Locale locale) {
		return messageSourceAccessor.getMessage(key, objectArray, locale);
	}
}
