package com.zaltelio.server.queue;

/**
 * An empty implementation of PushMessage that holds no state and has no behaviour.
 */
public class GcmPushMessage implements PushMessage {

}
