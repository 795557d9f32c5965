/*
 * Names the states PushResponserImpl can record for its response builder.
 */
package com.zaltelio.server.push.send;

enum ResponseState {
    RESPONSE_SETED, PAYLOAD_SETED, CLEARD;
}
