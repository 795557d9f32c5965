package com.zaltelio.server.push.send.make;

public interface PushMessageMaker<I, O> {

    O makeMessage(I iObj) throws Exception;
}
