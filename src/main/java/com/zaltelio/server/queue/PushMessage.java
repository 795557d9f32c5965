package com.zaltelio.server.queue;

/**
 * A marker interface with no methods; GcmPushMessage implements it.
 */
public interface PushMessage {

}
