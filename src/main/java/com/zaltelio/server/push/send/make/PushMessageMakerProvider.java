/*
 * A single-constant enum that returns a new anonymous subclass of either maker on every call, with
 * nothing cached.
 */
package com.zaltelio.server.push.send.make;

import com.zaltelio.server.push.app.App;

public enum PushMessageMakerProvider {

    MessageMaker;

    public synchronized ApnsMessageMaker apnsMessageMaker(final App appInfo) {
        return new ApnsMessageMaker(appInfo) {};
    }

    public synchronized GcmMessageMaker gcmMessageMaker() {
        return new GcmMessageMaker() {};
    }
}
