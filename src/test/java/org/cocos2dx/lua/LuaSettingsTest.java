/*
 * Reads each key that Lua asks getConfigString for, then the network state code and the voice
 * folder, changing permissions, the telephony and network shadows and the storage state in between
 * to reach each branch.
 */
package org.cocos2dx.lua;

import static org.cocos2dx.lua.Phone.app;
import static org.cocos2dx.lua.LuaJavaBridge.getConfigString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LuaSettingsTest {

    @Test
    public void configNetStateAndVoicePath() throws Exception {
        AppActivity game = Phone.game();
        String code = getConfigString("system_code");
        // system_code has the shape of a random UUID and is the same on a second read, because
        // YileUtil.getUUID stores it.
        assertTrue(code.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertEquals(code, getConfigString("system_code"));
        assertEquals("Android 15", getConfigString("system_name"));
        // Without READ_PHONE_STATE, getIMEI returns "" instead of reading the device id.
        assertEquals("", getConfigString("android_imei"));
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        assertEquals("356938035643809", getConfigString("android_imei"));
        assertEquals("QuickSDK", getConfigString("platform_name"));
        assertEquals("quick", getConfigString("platform_tag"));
        assertEquals("1", getConfigString("platform_id"));
        assertEquals("game", getConfigString("app_sku"));
        assertEquals("http://127.0.0.1:18765/dist/api", getConfigString("update_url"));
        // The version keys are read from UpdateActivity's static fields at the moment of the call,
        // so setting them here is enough.
        UpdateActivity.versionName = "1.0.0";
        UpdateActivity.versionCode = 1;
        UpdateActivity.assetsCode = "5";
        assertEquals("1.0.0", getConfigString("version_name"));
        assertEquals("1", getConfigString("version_code"));
        assertEquals("5", getConfigString("assets_code"));
        assertTrue(getConfigString("device_size").matches("\\d+\\|\\d+"));
        // An unknown key yields "" rather than null.
        assertEquals("", getConfigString("no_such_key"));

        // Robolectric starts on mobile data, which reads as 1; Wi-Fi reads as 2, and no active
        // network reads as 0.
        assertEquals(1, LuaJavaBridge.getNetState());
        Phone.onWifi();
        assertEquals(2, LuaJavaBridge.getNetState());
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(0, LuaJavaBridge.getNetState());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage mounted the folder is under external storage; otherwise it falls back to
        // the app's files directory. Both paths end in "/game_voice_quick/".
        assertEquals(Environment.getExternalStorageDirectory() + "/game_voice_quick/", LuaJavaBridge.getVoicePath(game));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(game.getFilesDir().getAbsolutePath() + "/game_voice_quick/", LuaJavaBridge.getVoicePath(game));
    }
}
