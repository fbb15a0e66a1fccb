/*
 * Stand-in for the channel SDK (sign-in and billing), which can't be had here and is not rebuilt.
 * The stand-in channel's number.
 */
package com.quicksdk;

public class Extend {
    public static final int STANDIN_CHANNEL = 1;
    private static final Extend instance = new Extend();

    public static Extend getInstance() {
        return instance;
    }

    public int getChannelType() {
        return STANDIN_CHANNEL;
    }
}
