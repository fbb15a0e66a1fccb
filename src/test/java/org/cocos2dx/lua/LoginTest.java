/*
 * Follows one account from SDK init through login, repeat login, logout and account switch against
 * a local GameServer. It checks what reaches Lua and in what order, what the server is sent, and
 * what is stored in files and preferences.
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

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.cocos2dx.utils.YileUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void loginThenLogout() throws Exception {
        AppActivity game = Phone.game();
        // The server will report announcement version 3 and server version 4, which the assertions
        // below expect to be stored and echoed.
        GameServer server = Phone.server(null).setAnncVersion("3").setServerVersion("4");
        try {
            LuaJavaBridge.setPlatfromListener(7);
            LuaJavaBridge.callPlatformFunc("{\"func\":\"login\"}");
            // The first login only initialises the SDK; the server must see no request yet.
            Phone.settle(200);
            assertTrue(Phone.log(Sdk.TAG).contains("init YOUR_QUICKSDK_PRODUCT_CODE"));
            assertTrue(server.served().isEmpty());

            LuaJavaBridge.callPlatformFunc("{\"func\":\"login\"}");
            waitFor(() -> lua().size() == 4);
            JSONObject auth = server.lastAuth();
            // Nothing is stored yet, so both versions go out as "0"; after this login they are
            // saved as "4" and "3", and the switch below sends "4".
            assertEquals("0", auth.getString("serverVersion"));
            assertEquals("0", auth.getString("anncVersion"));
            // The token is the SDK token prefixed with "1_", as the switch below confirms with t2
            // becoming 1_t2.
            assertTrue(auth.getString("token").startsWith("1_"));
            assertEquals("7:onExtID|1", lua().get(0));
            assertEquals("7:onAnnc|3", lua().get(1));
            assertEquals("7:onLast|" + new JSONObject().put("id", 1).put("name", "Local server"), lua().get(2));
            assertTrue(lua().get(3).matches("7:onLogin\\|.+"));
            JSONArray servers = new JSONArray(new String(Files.readAllBytes(new File(game.getFilesDir(), "serverList.json").toPath())));
            assertEquals("127.0.0.1", servers.getJSONObject(0).getString("host"));
            assertEquals("4", YileUtil.getStringForKey(game, "serverVersion", ""));
            assertEquals("3", YileUtil.getStringForKey(game, "anncVersion", ""));

            LuaJavaBridge.callPlatformFunc("{\"func\":\"login\"}");
            Phone.settle(300);
            // A login while already logged in sends nothing new to the server; it still shows a
            // single request.
            assertEquals(1, server.served().size());

            LuaJavaBridge.callPlatformFunc("{\"func\":\"logout\"}");
            Phone.settle(100);
            // Asking for a logout reaches Lua with nothing; onLogout is sent only once the SDK's
            // logout notifier fires.
            assertFalse(lua().contains("7:onLogout"));
            QuickSDK.getInstance().getLogoutNotifier().onSuccess();
            Phone.settle(100);
            assertEquals("7:onLogout", lua().get(4));

            QuickSDK.getInstance().getSwitchAccountNotifier().onSuccess(new UserInfo("u2", "t2"));
            waitFor(() -> lua().size() == 10);
            // A switch first sends onLogout and then repeats the login sequence. Indexes 5 to 7
            // are checked, 8 is not, and 9 is the new onLogin, for ten strings in all.
            assertEquals(Arrays.asList("7:onLogout", "7:onExtID|1", "7:onAnnc|3"), lua().subList(5, 8));
            assertTrue(lua().get(9).matches("7:onLogin\\|.+"));
            assertEquals("u2", server.lastAuth().getString("accountId"));
            assertEquals("1_t2", server.lastAuth().getString("token"));
            assertEquals("4", server.lastAuth().getString("serverVersion"));
        } finally {
            server.stop();
        }
    }
}
