/*
 * An empty class with no members; unlike GcmPushMessage, it implements no interface.
 */
package com.zaltelio.server.queue;

public class ApnsPushMessage {

}
