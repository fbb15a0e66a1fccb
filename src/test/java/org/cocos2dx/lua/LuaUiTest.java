/*
 * Drives the dialogs, spinner, toasts and URL opening that Lua asks for through LuaJavaBridge,
 * first with the platform AlertDialog and then with the custom layout switched on by
 * setCustomDialog.
 */
package org.cocos2dx.lua;

import static org.cocos2dx.lua.Phone.app;
import static org.cocos2dx.lua.Phone.dialog;
import static org.cocos2dx.lua.Phone.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Toast;

import java.util.Arrays;

import org.evvovia.lib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LuaUiTest {

    @Test
    public void dialogsIndicatorToastsAndUrls() throws Exception {
        Phone.game();
        LuaJavaBridge.callPlatformFunc("{\"func\":\"showExit\"}");
        Phone.settle(0);
        Dialog exit = dialog();
        assertTrue(exit instanceof AlertDialog);
        // The AlertDialog's view tree can hold other texts, so here only the presence of the four
        // strings is checked.
        assertTrue(texts(exit).containsAll(Arrays.asList("提示", "是否退出游戏？", "退出", "再玩会")));
        Phone.click(exit, "再玩会");
        // An AlertDialog button closes its dialog through a message on the main looper, hence the
        // settle before checking.
        Phone.settle(0);
        assertFalse(exit.isShowing());

        LuaJavaBridge.setCustomDialog();
        LuaJavaBridge.callPlatformFunc("{\"func\":\"showExit\"}");
        Phone.settle(0);
        exit = dialog();
        assertFalse(exit instanceof AlertDialog);
        // The custom layout shows exactly these four texts, so their order can be checked.
        // customDialog stays on for the rest of this test.
        assertEquals(Arrays.asList("提示", "是否退出游戏？", "退出", "再玩会"), texts(exit));
        assertEquals("提示", texts(exit.findViewById(R.id.mydialog_title)).get(0));
        Phone.click(exit, "再玩会");
        // bindButton dismisses directly inside the click, so no looper pass is needed here.
        assertFalse(exit.isShowing());

        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(UpdateActivity.class).setup();
        // With no active network, UpdateActivity shows a single-button alert, drawn here with the
        // custom layout still in force.
        assertEquals(Arrays.asList("提示", "网络连接错误,请检查后重新打开游戏", "退出"), texts(dialog()));

        LuaJavaBridge.showActivityIndicator("title", "message");
        // Showing and hiding are posted to the main looper, so each is checked only after a
        // settle.
        Phone.settle(0);
        Dialog indicator = dialog();
        assertTrue(indicator.isShowing());
        LuaJavaBridge.hideActivityIndicator();
        Phone.settle(0);
        assertFalse(indicator.isShowing());

        LuaJavaBridge.showToast("short", 2);
        LuaJavaBridge.showToast("long", 3);
        Phone.settle(0);
        // Duration code 2 gave a short toast and 3 a long one.
        assertEquals(Toast.LENGTH_SHORT, shadowOf(app()).getShownToasts().get(0).getDuration());
        assertEquals(Toast.LENGTH_LONG, shadowOf(app()).getShownToasts().get(1).getDuration());
        assertEquals("long", ShadowToast.getTextOfLatestToast());

        LuaJavaBridge.openURL("http://127.0.0.1/news");
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/news", view.getDataString());
    }
}
