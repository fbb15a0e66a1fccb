/*
 * The start: not part of the program nor of the test run, and it asserts nothing. It plays the
 * phone's and the Lua side's part and no more. It starts the game-server stand-in (GameServer) on
 * loopback, launches MySplashActivity under Robolectric as a phone would, then each activity that
 * the last one starts (UpdateActivity, AppActivity), and, as the game's Lua scripts do, calls
 * LuaJavaBridge.setPlatfromListener(1) and callPlatformFunc {"func":"login"} twice. It prints what
 * each screen shows (its texts, any dialog or toast) and every string that reaches Lua.
 *
 * Optional system properties: start.assets, a folder whose files the server offers as new assets;
 * start.calls, a file of further Lua calls, one a line: "method=arguments" calls that LuaJavaBridge
 * method (arguments split at commas when it takes more than one), "method" one that takes none,
 * "wait=ms" lets that much time pass. What the channel SDK's stand-in logs is printed too.
 * The phone is on Wi-Fi; with start.mobile=true it is on mobile data instead.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import com.quicksdk.Sdk;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.LuaJavaBridge;
import org.cocos2dx.lua.MySplashActivity;
import org.cocos2dx.lua.UpdateActivity;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private Application app;
    private Dialog lastDialog;
    private int toasts;
    private int luaLines;
    private int sdkLines;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        if (!Boolean.getBoolean("start.mobile")) {
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        }
        String url = app.getString(app.getResources().getIdentifier("userlogin_url", "string", app.getPackageName()));
        String assets = System.getProperty("start.assets", "");
        GameServer server = new GameServer(GameServer.portOf(url), assets.isEmpty() ? null : new File(assets));
        server.start();
        try {
            Activity splash = Robolectric.buildActivity(MySplashActivity.class).setup().get();
            System.out.println("== MySplashActivity");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                System.out.println("(the splash started nothing)");
                return;
            }
            Activity update = Robolectric.buildActivity(UpdateActivity.class, next).setup().get();
            System.out.println("== UpdateActivity");
            printViews(update.getWindow().getDecorView());
            next = null;
            long deadline = System.currentTimeMillis() + 60000;
            while (next == null && System.currentTimeMillis() < deadline) {
                pump(10);
                next = shadowOf(app).getNextStartedActivity();
            }
            System.out.println("-- UpdateActivity now shows:");
            printViews(update.getWindow().getDecorView());
            if (next == null) {
                System.out.println("(the update screen started nothing within 60 s)");
                return;
            }
            Robolectric.buildActivity(AppActivity.class, next).setup();
            System.out.println("== AppActivity started");
            LuaJavaBridge.setPlatfromListener(1);
            for (int i = 0; i < 2; i++) {
                System.out.println("Lua> callPlatformFunc {\"func\":\"login\"}");
                LuaJavaBridge.callPlatformFunc("{\"func\":\"login\"}");
                pump(3000);
            }
            String calls = System.getProperty("start.calls", "");
            if (!calls.isEmpty()) {
                for (String call : Files.readAllLines(new File(calls).toPath())) {
                    call(call.trim());
                }
            }
        } finally {
            server.stop();
        }
    }

    private void call(String call) throws Exception {
        if (call.isEmpty()) {
            return;
        }
        int eq = call.indexOf('=');
        String name = eq < 0 ? call : call.substring(0, eq);
        if (name.equals("wait")) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(call.substring(eq + 1))));
            pump(0);
            return;
        }
        System.out.println("Lua> " + call);
        Object result = null;
        for (Method method : LuaJavaBridge.class.getMethods()) {
            int count = method.getParameterCount();
            String[] given = eq < 0 ? new String[0] : call.substring(eq + 1).split(",", count < 2 ? 1 : count);
            if (method.getName().equals(name) && count == given.length) {
                Object[] args = new Object[count];
                for (int i = 0; i < count; i++) {
                    args[i] = method.getParameterTypes()[i] == int.class ? (Object) Integer.parseInt(given[i]) : given[i];
                }
                result = method.invoke(null, args);
            }
        }
        if (result != null) {
            System.out.println("  returns " + result);
        }
        pump(2000);
    }

    /** Runs the main looper for ms of real time, printing each new dialog, toast and Lua string. */
    private void pump(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
                lastDialog = dialog;
                System.out.println("[dialog]");
                printViews(dialog.getWindow().getDecorView());
            }
            List<android.widget.Toast> shown = shadowOf(app).getShownToasts();
            for (; toasts < shown.size(); toasts++) {
                System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
            }
            List<ShadowLog.LogItem> sdk = ShadowLog.getLogsForTag(Sdk.TAG);
            for (; sdkLines < sdk.size(); sdkLines++) {
                System.out.println("[channel SDK] " + sdk.get(sdkLines).msg);
            }
            List<ShadowLog.LogItem> lua = ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG);
            for (; luaLines < lua.size(); luaLines++) {
                System.out.println("[to Lua] " + lua.get(luaLines).msg);
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    private static void printViews(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
            System.out.println("  progress: " + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
