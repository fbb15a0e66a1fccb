/*
 * Stand-in for the voice chat SDK (a device and a cloud service that can't be had here): only
 * keeps the context, application and app id it is given.
 */
package com.yunva.im.sdk.lib;

import android.app.Application;
import android.content.Context;

public class YvLoginInit {
    public static Context context;

    private static Application application;
    private static String appId;

    public static void initApplicationOnCreate(Application app, String appid) {
        application = app;
        appId = appid;
    }
}
