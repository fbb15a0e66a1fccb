/*
 * Stand-in for the voice chat SDK (a device and a cloud service that can't be had here): keeps
 * a set of listeners per answer code and hands each answer to the listeners of its code.
 */
package com.yunva.im.sdk.lib.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessageEventSource {
    private static final MessageEventSource INSTANCE = new MessageEventSource();

    private final Map<Integer, Set<MessageEventListener>> listeners = new HashMap<>();

    public static MessageEventSource getSingleton() {
        return INSTANCE;
    }

    public synchronized void addLinstener(int code, MessageEventListener l) {
        listeners.computeIfAbsent(code, k -> new LinkedHashSet<>()).add(l);
    }

    /** Calls every listener of code, on the caller's thread, with resultBody wrapped. */
    public void sendMessage(int code, Object resultBody) {
        List<MessageEventListener> copy;
        synchronized (this) {
            Set<MessageEventListener> set = listeners.get(code);
            if (set == null) {
                return;
            }
            copy = new ArrayList<>(set);
        }
        MessageEvent event = new MessageEvent(code, new RespInfo(resultBody));
        for (MessageEventListener l : copy) {
            l.handleMessageEvent(event);
        }
    }
}
