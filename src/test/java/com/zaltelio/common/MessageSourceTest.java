/*
 * Checks MessageS and CopyOfMessage over a Spring StaticMessageSource. Each test sets an accessor
 * and a default locale on a new instance, then calls the static get methods and expects them to
 * use what was set.
 */
package com.zaltelio.common;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.context.support.StaticMessageSource;

public class MessageSourceTest {

	private static MessageSourceAccessor accessor() {
		StaticMessageSource source = new StaticMessageSource();
		// Korean and English texts for the same code show which locale a lookup used.
		source.addMessage("greet", Locale.KOREA, "안녕 {0}");
		source.addMessage("greet", Locale.ENGLISH, "hello {0}");
		// pair exists only in English, with two placeholders filled in array order.
		source.addMessage("pair", Locale.ENGLISH, "{0} and {1}");
		return new MessageSourceAccessor(source);
	}

	@Test
	public void messageSLooksUpThroughItsAccessorAndLocale() {
		MessageS messages = new MessageS();
		messages.setMessageSourceAccessor(accessor());
		messages.setLocale(Locale.ENGLISH);
		assertEquals("hello mgs", MessageS.get("greet", "mgs"));
		assertEquals("a and b", MessageS.get("pair", new Object[] { "a", "b" }));
		assertEquals("안녕 mgs", MessageS.get("greet", new Object[] { "mgs" }, Locale.KOREA));
		// A null code is expected to hand back the given text unchanged.
		assertEquals("raw", MessageS.get(null, "raw"));
	}

	@Test
	public void copyOfMessageLooksUpThroughItsAccessorAndLocale() {
		CopyOfMessage messages = new CopyOfMessage();
		messages.setMessageSourceAccessor(accessor());
		messages.setLocale(Locale.KOREA);
		assertEquals("안녕 mgs", CopyOfMessage.get("greet", "mgs"));
		// An explicit locale is expected to override the Korean default set above.
		assertEquals("hello x", CopyOfMessage.get("greet", new Object[] { "x" }, Locale.ENGLISH));
		assertEquals("raw", CopyOfMessage.get(null, "raw"));
	}
}
