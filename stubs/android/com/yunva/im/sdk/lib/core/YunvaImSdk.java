/*
 * Stand-in for the voice chat SDK (a device and a cloud service that can't be had here). No
 * microphone, player, recognizer or cloud: a record is an empty .amr file in the voice folder,
 * play only checks the file is there, upload answers the file's URI, recognize only checks the
 * file or URL can be read, and download really fetches the URL into the voice folder. Every
 * answer is posted to the main looper and handed to the listeners of its code.
 */
package com.yunva.im.sdk.lib.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.yunva.im.sdk.lib.event.MessageEventSource;
import com.yunva.im.sdk.lib.model.login.ImThirdLoginResp;
import com.yunva.im.sdk.lib.model.tool.DownloadFileResp;
import com.yunva.im.sdk.lib.model.tool.ImAudioPlayResp;
import com.yunva.im.sdk.lib.model.tool.ImAudioRecognizeResp;
import com.yunva.im.sdk.lib.model.tool.ImAudioRecordResp;
import com.yunva.im.sdk.lib.model.tool.ImUploadFileResp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.json.JSONObject;

public class YunvaImSdk {
    private static final YunvaImSdk INSTANCE = new YunvaImSdk();

    private Context context;
    private String appId;
    private File folder;
    private String appVersion;
    private int speechInLanguage;
    private int speechOutLanguage;
    private String uid;
    private File recordFile;
    private long recordStart;
    private String recordExt;
    private File playing;

    public static YunvaImSdk getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appid, String voiceFolder, boolean flag1, boolean flag2) {
        this.context = context;
        this.appId = appid;
        this.folder = new File(voiceFolder);
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    public void setAppVesion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setSpeech_language(int in, int out) {
        speechInLanguage = in;
        speechOutLanguage = out;
    }

    /** Answers 69635: result 0 when json has a non-empty "uid". */
    public void Binding(String json, String type, List<String> list) {
        String id = "";
        String why = "no uid in the binding json";
        try {
            id = new JSONObject(json).optString("uid", "");
        } catch (Exception e) {
            why = "bad binding json: " + e.getMessage();
        }
        uid = id.isEmpty() ? null : id;
        post(69635, uid != null ? new ImThirdLoginResp(0, "ok") : new ImThirdLoginResp(1, why));
    }

    public void logout() {
        uid = null;
    }

    /** False without the RECORD_AUDIO permission (or before init), or when the file can't be made. */
    public boolean startAudioRecord(String path, String ext, byte type) {
        if (context == null || context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        File file = path == null || path.isEmpty()
                ? new File(folder, "record_" + SystemClock.elapsedRealtime() + ".amr") : new File(path);
        try {
            file.getAbsoluteFile().getParentFile().mkdirs();
            new FileOutputStream(file).close();
        } catch (IOException e) {
            return false;
        }
        recordFile = file;
        recordStart = SystemClock.elapsedRealtime();
        recordExt = ext;
        return true;
    }

    /** Answers 102402 with the record's length in ms; nothing when no record runs. */
    public void stopAudioRecord() {
        if (recordFile == null) {
            return;
        }
        long time = SystemClock.elapsedRealtime() - recordStart;
        post(102402, new ImAudioRecordResp(time, recordFile.getAbsolutePath(), recordExt));
        recordFile = null;
    }

    /** Answers 102404: plays path when given, else the downloaded copy of url. */
    public void playAudio(String url, String path, String ext) {
        File file = path != null && !path.isEmpty() ? new File(path) : cacheFile(url);
        if (file.isFile()) {
            playing = file;
            post(102404, new ImAudioPlayResp(0, file.getAbsolutePath(), ext));
        } else {
            post(102404, new ImAudioPlayResp(1, "file missing: " + file.getAbsolutePath(), ext));
        }
    }

    public void stopPlayAudio() {
        playing = null;
    }

    public boolean isCacheFileExist(String url) {
        return cacheFile(url).isFile();
    }

    /** Answers 102419 after fetching url on a background thread into the voice folder. */
    public void downloadFileReq(String url, String path, String ext) {
        File target = path != null && !path.isEmpty() ? new File(path) : cacheFile(url);
        File part = new File(target.getPath() + ".part");
        new Thread(() -> {
            DownloadFileResp resp;
            try {
                target.getAbsoluteFile().getParentFile().mkdirs();
                try (InputStream in = open(url); OutputStream out = new FileOutputStream(part)) {
                    in.transferTo(out);
                }
                if (!part.renameTo(target)) {
                    throw new IOException("can't write " + target);
                }
                resp = new DownloadFileResp(0, "ok", target.getAbsolutePath(), ext);
            } catch (Exception e) {
                part.delete();
                resp = new DownloadFileResp(1, message(e), target.getAbsolutePath(), ext);
            }
            post(102419, resp);
        }, "voice-download").start();
    }

    /** Answers 102417: no cloud, so the file's own URI is its url. */
    public void uploadFile(String path, String ext) {
        File file = new File(path == null ? "" : path);
        if (file.isFile()) {
            post(102417, new ImUploadFileResp(0, "ok", Uri.fromFile(file).toString(), ext));
        } else {
            post(102417, new ImUploadFileResp(1, "file missing: " + path, "", ext));
        }
    }

    /** Answers 102409 with an empty text when the URL can be fetched (on a background thread). */
    public void startAudioRecognizeUrl(String url, String ext) {
        new Thread(() -> {
            ImAudioRecognizeResp resp;
            try {
                open(url).close();
                resp = new ImAudioRecognizeResp(0, "", url, "", ext);
            } catch (Exception e) {
                resp = new ImAudioRecognizeResp(1, message(e), url, "", ext);
            }
            post(102409, resp);
        }, "voice-recognize").start();
    }

    /** Answers 102409 with an empty text and the file's URI when the file can be read. */
    public void startAudioRecognizeAndReturnUrl(String path, String ext) {
        File file = new File(path == null ? "" : path);
        String url = Uri.fromFile(file).toString();
        if (file.isFile() && file.canRead()) {
            post(102409, new ImAudioRecognizeResp(0, "", url, "", ext));
        } else {
            post(102409, new ImAudioRecognizeResp(1, "file can't be read: " + path, url, "", ext));
        }
    }

    /** Deletes the files in the voice folder. */
    public void clearCache() {
        File[] files = folder == null ? null : folder.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isFile()) {
                f.delete();
            }
        }
    }

    /** The local copy of url: the voice folder plus the URL's last path segment. */
    private File cacheFile(String url) {
        String name = url == null ? null : Uri.parse(url).getLastPathSegment();
        if (name == null || name.isEmpty()) {
            name = Integer.toHexString(String.valueOf(url).hashCode());
        }
        return new File(folder, name);
    }

    private static InputStream open(String url) throws IOException {
        URLConnection conn = new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        if (conn instanceof HttpURLConnection http && http.getResponseCode() / 100 != 2) {
            int code = http.getResponseCode();
            http.disconnect();
            throw new IOException("HTTP " + code);
        }
        return conn.getInputStream();
    }

    private static String message(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    private static void post(int code, Object body) {
        new Handler(Looper.getMainLooper())
                .post(() -> MessageEventSource.getSingleton().sendMessage(code, body));
    }
}
