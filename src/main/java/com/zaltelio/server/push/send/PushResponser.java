/*
 * Accumulates per-payload return codes and an overall result code for a request, then emits or
 * discards them.
 */
package com.zaltelio.server.push.send;

import com.zaltelio.tms.mq.model.MgsPushV2;

public interface PushResponser {

    public void init();
    public void setResponseResultCode(MgsPushV2.Response.ResultCode resultCode);
    public void addReturnCode(String id, MgsPushV2.Response.ReturnCode returnCode);
    public void response();
    public void clear();
}
