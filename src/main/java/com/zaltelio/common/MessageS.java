/*
 * Resolves message keys to localized text through a Spring MessageSourceAccessor kept in a static
 * field, using a shared static locale unless a call passes its own. The statics are filled by
 * instance setters, so static get calls made before that setter has run fail with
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
 * File Name    : MessageS.java 
 * Description  : key에 대한 매치된 값을 반환함
 * 
 * </pre>
 */
@Component
public class MessageS {
	private static MessageSourceAccessor messageSourceAccessor = null;
	public static Locale locale = Locale.getDefault();

	public void setLocale(Locale locale) {
		MessageS.locale = locale;
	}

	public void setMessageSourceAccessor(
			MessageSourceAccessor messageSourceAccessor) {
		MessageS.messageSourceAccessor = messageSourceAccessor;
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
		// A null key skips lookup entirely; otherwise the value is formatted in as argument {0}.
		if (key == null)
			return oneMappingData;
		return messageSourceAccessor.getMessage(key, new String[]{oneMappingData}, locale);
	}	
	
	public static String get(String key, Object[] objectArray, Locale locale) {
		return messageSourceAccessor.getMessage(key, objectArray, locale);
	}
}
