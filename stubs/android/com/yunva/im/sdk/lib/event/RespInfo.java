/*
 * Stand-in for the voice chat SDK (a device and a cloud service that can't be had here): wraps
 * the result body of one answer.
 */
package com.yunva.im.sdk.lib.event;

public class RespInfo {
    private final Object resultBody;

    public RespInfo(Object resultBody) {
        this.resultBody = resultBody;
    }

    public Object getResultBody() {
        return resultBody;
    }
}
