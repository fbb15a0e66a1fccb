/*
 * Stand-in for the voice chat SDK (a device and a cloud service that can't be had here): the
 * callback that receives the stand-in's answers.
 */
package com.yunva.im.sdk.lib.event;

public interface MessageEventListener {
    void handleMessageEvent(MessageEvent event);
}
