/*
 * Runs login through every failure before a success and checks that each failure can be followed
 * by a fresh attempt.
 */
package org.cocos2dx.lua;

import static org.cocos2dx.lua.Phone.lua;
import static org.cocos2dx.lua.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quicksdk.QuickSDK;
import com.quicksdk.Sdk;
import com.quicksdk.entity.UserInfo;
import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {

    @Test
    public void refusedOrFailedLoginSendsLuaNothingAndCanBeTriedAgain() throws Exception {
        Phone.game();
        // Neither a string that is not JSON nor an object without func may start the SDK; the log
        // check below shows init never ran.
        LuaJavaBridge.callPlatformFunc("not json");
        LuaJavaBridge.callPlatformFunc("{\"name\":\"login\"}");
        Phone.settle(100);
        assertFalse(Phone.log(Sdk.TAG).contains("init YOUR_QUICKSDK_PRODUCT_CODE"));

        LuaJavaBridge.callPlatformFunc("{\"func\":\"login\"}");
        // The first login only initialises the SDK. The second needs the game server, which is not
        // running, so the log reads failure0, and Lua has received only onExtID|1.
        LuaJavaBridge.callPlatformFunc("{\"func\":\"login\"}");
        waitFor(() -> Phone.log("hccq").contains("failure0"));
        assertEquals(Arrays.asList("0:onExtID|1"), lua());

        GameServer server = Phone.server(null);
        try {
            // A UserInfo with a null accountId is refused with a toast, and Lua ends up with two
            // strings in all.
            QuickSDK.getInstance().getLoginNotifier().onSuccess(new UserInfo(null, "t"));
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("missing accountId", ShadowToast.getTextOfLatestToast());
            assertEquals(2, lua().size());
        } finally {
            server.stop();
        }

        HttpServer errorPage = Phone.errorPage();
        try {
            QuickSDK.getInstance().getLoginNotifier().onSuccess(new UserInfo("1", "t"));
            // The error page answers with status 200 but an HTML body, which is logged as
            // failure200.
            waitFor(() -> Phone.log("hccq").contains("failure200"));
        } finally {
            errorPage.stop(0);
        }

        server = Phone.server(null);
        try {
            LuaJavaBridge.callPlatformFunc("{\"func\":\"login\"}");
            // The Lua log counts every string from the earlier attempts; the seventh, at index 6,
            // is the successful onLogin.
            waitFor(() -> lua().size() == 7);
            assertTrue(lua().get(6).startsWith("0:onLogin|"));
        } finally {
            server.stop();
        }
    }
}
