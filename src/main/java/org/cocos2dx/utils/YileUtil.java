/*
 * Static Android helpers for key-value storage, device and network queries, permission and
 * system-UI calls, dialogs, a JSON array copy and a file checksum. Every stored value goes through
 * one preferences file, so getUUID's id survives restarts until the app data is cleared. The
 * dialog helpers share two static fields: customDialog decides the layout of every later
 * showMyAlert, and indicator holds the single spinner. showActivityIndicator and
 * hideActivityIndicator touch the spinner only inside runnables posted to the main looper, so
 * either may be called from any thread.
 */
package org.cocos2dx.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.evvovia.lib.R;
import org.json.JSONArray;

/**
 * Static helpers shared by the update screen, PlatformSDK and LuaJavaBridge.
 */
public class YileUtil {
    /** The preferences file the engine's Lua UserDefault reads. */
    private static final String PREFS = "Cocos2dxPrefsFile";

    /**
     * Only setCustomDialog changes this, and nothing here sets it back, so once set it holds for
     * every later alert in the process.
     */
    private static boolean customDialog = false;
    /**
     * Read and written only on the main looper; null means no spinner is showing, and
     * hideActivityIndicator restores null after dismissing.
     */
    private static ProgressDialog indicator = null;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getStringForKey(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static void setStringForKey(Context context, String key, String value) {
        // apply updates the in-memory map at once and writes the file in the background, so a
        // getStringForKey right after already sees the value.
        prefs(context).edit().putString(key, value).apply();
    }

    /** Made once and kept, so it stays the same from start to start. */
    public static String getUUID(Context context) {
        // A null default tells a missing key from any stored value; the first call stores a random
        // version-4 UUID, and every later call returns that same string.
        String uuid = getStringForKey(context, "device-uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            setStringForKey(context, "device-uuid", uuid);
        }
        return uuid;
    }

    public static String getSystemName() {
        return "Android " + Build.VERSION.RELEASE;
    }

    /** "" where the app may not read the device id. */
    public static String getIMEI(Context context) {
        // Without READ_PHONE_STATE, getDeviceId is never called; the catch still turns a
        // SecurityException thrown by it into "".
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }

    public static boolean checkNetState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and no active network both count as offline, and a network that is
        // still connecting also gives false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void checkRecordPermission(Activity activity) {
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives later at the activity's onRequestPermissionsResult with request
            // code 1; this method neither waits for it nor handles it.
            activity.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 1);
        }
    }

    public static void hideSystemUi(Activity activity) {
        // The LAYOUT flags keep the content laid out as if the bars were gone, so it does not
        // resize. IMMERSIVE_STICKY lets a swipe show the bars briefly, and they hide again on
        // their own.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** From now on showMyAlert uses the game's own layout R.layout.mydialog. */
    public static void setCustomDialog() {
        customDialog = true;
    }

    /**
     * A dialog that can't be cancelled, with one button or, when btn2 is given, two. A click runs
     * the button's listener and closes the dialog.
     */
    public static void showMyAlert(Activity activity, String title, String message,
            String btn1, final View.OnClickListener listener1,
            String btn2, final View.OnClickListener listener2) {
        if (!customDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(title).setMessage(message).setCancelable(false)
                    .setPositiveButton(btn1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The builder's listener receives which, here BUTTON_POSITIVE, and
                            // looks up that Button so the View listener gets a View. AlertDialog
                            // closes itself after a button click, so no dismiss is needed here.
                            listener1.onClick(((AlertDialog) dialog).getButton(which));
                        }
                    });
            // With btn2 null the alert has one button, and listener2 is never referenced.
            if (btn2 != null) {
                builder.setNegativeButton(btn2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener2.onClick(((AlertDialog) dialog).getButton(which));
                    }
                });
            }
            builder.show();
            return;
        }
        final Dialog dialog = new Dialog(activity);
        // requestWindowFeature has to come before setContentView; Android throws if the window
        // feature is requested after the content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.mydialog);
        dialog.setCancelable(false);
        ((TextView) dialog.findViewById(R.id.mydialog_title)).setText(title);
        ((TextView) dialog.findViewById(R.id.mydialog_message)).setText(message);
        bindButton(dialog, R.id.mydialog_btn1, btn1, listener1);
        // A null btn2 hides the second button rather than leaving it empty, so only btn1 remains.
        bindButton(dialog, R.id.mydialog_btn2, btn2, listener2);
        dialog.show();
    }

    private static void bindButton(final Dialog dialog, int id, String text, final View.OnClickListener listener) {
        Button button = (Button) dialog.findViewById(id);
        if (text == null) {
            // GONE also frees the button's space in the layout, so the remaining button takes it.
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs while the dialog is still showing; if it throws, dismiss is
                // never reached.
                listener.onClick(v);
                dialog.dismiss();
            }
        });
    }

    /** One spinner dialog at a time, shown on the UI thread. */
    public static void showActivityIndicator(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The dialog is built once with the context of the first call, and later calls
                // only replace its message. A show while one is already up updates the text and
                // leaves one spinner.
                if (indicator == null) {
                    indicator = new ProgressDialog(context);
                    indicator.setIndeterminate(true);
                    indicator.setCancelable(false);
                }
                indicator.setMessage(message);
                indicator.show();
            }
        });
    }

    public static void hideActivityIndicator(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (indicator != null) {
                    indicator.dismiss();
                    // Clearing the field makes the next show build a fresh dialog with the context
                    // passed then.
                    indicator = null;
                }
            }
        });
    }

    /** A new array with every element but the one at index. */
    public static JSONArray jsonArrayRemove(JSONArray array, int index) {
        // For [a, b, c] and index 1 the result is [a, c]; a negative or out-of-range index yields
        // a full copy, and the input array is left unchanged.
        JSONArray result = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            if (i != index) {
                result.put(array.opt(i));
            }
        }
        return result;
    }

    /** The lower-case hex MD5 of the file's bytes, null where it can't be read. */
    public static String getFileMD5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Formatter adds 256 to a negative byte for %x, so -1 gives "ff"; the 16 digest
                // bytes always make 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            // A missing file surfaces as FileNotFoundException, an IOException, and so also gives
            // null.
            return null;
        }
    }
}
