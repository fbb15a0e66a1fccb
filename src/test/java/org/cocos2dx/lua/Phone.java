/*
 * Test helpers that act as the phone. They launch activities, start servers on the port the app's
 * userlogin_url resource names, and drive the Robolectric main looper by hand. Background work
 * such as HTTP answers can only land between idles, so waitFor and settle alternate looper idles
 * with real sleeps. Screens are read by walking dialog view trees, and everything sent to Lua or
 * the SDK is read back from ShadowLog by tag.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.GameServer;

/** What the tests do as the phone: launch activities, run the main looper, read screens and logs. */
final class Phone {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static int port() {
        Application app = app();
        // The port comes from handing the app's userlogin_url string resource to
        // GameServer.portOf, so every server here binds where the app will connect.
        return GameServer.portOf(app.getString(app.getResources().getIdentifier("userlogin_url", "string", app.getPackageName())));
    }

    static GameServer server(File assets) throws IOException {
        GameServer server = new GameServer(port(), assets);
        server.start();
        return server;
    }

    /** A server in the game server's place that answers everything with an HTML error page. */
    static HttpServer errorPage() throws IOException {
        // Binds the same address and port as a GameServer, so only one of the two may run at a
        // time.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
        server.createContext("/", ex -> {
            byte[] page = "<html>502 Bad Gateway</html>".getBytes();
            // Status 200 with an HTML body, so only the content, not the status, tells the app the
            // answer is wrong.
            ex.sendResponseHeaders(200, page.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        return server;
    }

    /** Robolectric's phone is on mobile data with the Wi-Fi radio on; this puts it on Wi-Fi. */
    static void onWifi() {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The game activity as UpdateActivity starts it; LuaJavaBridge takes it as its context. */
    static AppActivity game() {
        // Granted before launch, so a RECORD_AUDIO check during startup finds it already granted.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // idle runs every task that is due; the 10 ms sleep then gives background threads real
            // time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Once the deadline passes the check fails with "timed out" instead of looping
            // forever.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /** Runs the main looper for ms of real time, so that answers that were not to come had time to. */
    static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // do-while makes settle(0) still run one idle and one sleep.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    static List<String> log(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Only the message text is kept; level and throwable are dropped.
            messages.add(item.msg);
        }
        return messages;
    }

    /** Every string that reached Lua, as "<handle>:<value>". */
    static List<String> lua() {
        return log(Cocos2dxLuaJavaBridge.TAG);
    }

    static Dialog dialog() {
        // The latest dialog may already be dismissed; callers check isShowing where that matters.
        return ShadowDialog.getLatestDialog();
    }

    /** The texts of the visible TextViews and Buttons under view. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden view prunes its whole subtree, so a button hidden with GONE by bindButton is
        // never listed.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Button is a TextView, so button labels are listed too; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    static List<String> texts(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView());
    }

    /** Clicks the dialog's visible button with that text. */
    static void click(Dialog dialog, String text) {
        // When no visible view has that text, findButton returns null and the click fails with a
        // NullPointerException.
        findButton(dialog.getWindow().getDecorView(), text).performClick();
    }

    private static View findButton(View view, String text) {
        // isShown also requires every ancestor to be visible, and contentEquals compares any
        // CharSequence, such as a styled label, against the plain string.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
