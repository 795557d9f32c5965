/*
 * Holds the string keys of push payload entries, including "t", "i", "d", "sound", "silentPushYn",
 * "push_msg_category" and "service", which the makers write as literals. It also holds a content
 * delimiter.
 */
package com.zaltelio.server.push.target;

public  class PushPayload {
	public static final String MSG_TYPE = "t";
	public static final String MSG_ID = "i";
	public static final String PUSH_DATA = "d";
	public static final String PUSH_RICH_CONTENT ="message";
	public static final String PUSH_NOTI_MSG = "notiMsg";
	public static final String PUSH_NOTI_TITLE = "notiTitle";
	public static final String PUSH_NOTI_IMG = "notiImg";
	public static final String PUSH_SOUND ="sound";
	public static final String SILENT_PUSH_YN = "silentPushYn";
	public static final String PUSH_MSG_CATEGORY = "push_msg_category";
	public static final String SERVICE = "service";
	public static final String SEND_TIME = "send-time";
	/**
	 * The asterisks are escaped, so this is a regular expression for splitting text and will not
	 * match the delimiter literally.
	 */
	public static final String PUSH_CONTENT_DELIMETER = "/\\*\\*PUSH_DELIM\\*\\*/";
	public static final String PUSH_CATEGORY = "category";  //category
	public static final String ANIMATION_DELAY = "ft";
	public static final String CUSTOM_PARAM = "c";
	public static final String PUSH_DATA_L = "l";
	
}
