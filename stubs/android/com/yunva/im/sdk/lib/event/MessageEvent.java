/*
 * Stand-in for the voice chat SDK (a device and a cloud service that can't be had here): one
 * answer, its code and the RespInfo holding the result body.
 */
package com.yunva.im.sdk.lib.event;

public class MessageEvent {
    private final int bCode;
    private final RespInfo message;

    public MessageEvent(int bCode, RespInfo message) {
        this.bCode = bCode;
        this.message = message;
    }

    public int getbCode() {
        return bCode;
    }

    public RespInfo getMessage() {
        return message;
    }
}
