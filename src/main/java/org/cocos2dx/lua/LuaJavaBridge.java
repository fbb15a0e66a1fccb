/*
 * Bridges Lua scripts and Android: Lua calls these static methods with JSON strings or plain
 * arguments, and Java answers by pushing semicolon-separated strings to the Lua function stored
 * through setPlatfromListener. Platform requests are parsed on the calling thread and then run on
 * the UI thread through PlatformSDK. Voice-chat requests are dropped until an init_yaya request
 * has run initRecord. initRecord registers messageEventListener for the voice SDK's event codes,
 * and that listener turns each response into a pushPlatformFunc call, which runs the Lua callback
 * on the GL thread. The shared state is all static: the activity, the Lua listener handle and the
 * init flag.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.yunva.im.sdk.lib.YvLoginInit;
import com.yunva.im.sdk.lib.core.YunvaImSdk;
import com.yunva.im.sdk.lib.event.MessageEvent;
import com.yunva.im.sdk.lib.event.MessageEventListener;
import com.yunva.im.sdk.lib.event.MessageEventSource;
import com.yunva.im.sdk.lib.event.RespInfo;
import com.yunva.im.sdk.lib.model.login.ImThirdLoginResp;
import com.yunva.im.sdk.lib.model.tool.DownloadFileResp;
import com.yunva.im.sdk.lib.model.tool.ImAudioPlayResp;
import com.yunva.im.sdk.lib.model.tool.ImAudioRecognizeResp;
import com.yunva.im.sdk.lib.model.tool.ImAudioRecordResp;
import com.yunva.im.sdk.lib.model.tool.ImUploadFileResp;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.utils.YileUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class LuaJavaBridge {

    private static String TAG = "hccq";

    /**
     * Read once when the class loads and never reassigned here, so if no activity exists at that
     * moment, every method guarded by a null check on it does nothing for the rest of the process.
     */
    private static Cocos2dxActivity mContext = (Cocos2dxActivity) AppActivity.getContext();

    /**
     * Handle of the Lua function that receives pushed strings; it stays 0 until
     * setPlatfromListener is called.
     */
    private static int platformListener = 0;

    /**
     * Set once init_yaya has run; while it is false, every voice command except init_yaya is
     * dropped.
     */
    private static boolean _imInit = false;

    private static boolean _yvInit = false;

    /**
     * Expects JSON whose func field names login, logout, pay, submitExtendData or showExit; any
     * other value is ignored. pay also reads order and money, which default to the empty string
     * and 0 when absent.
     */
    public static void callPlatformFunc(final String dict) {
        if (mContext != null) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(dict);
                // A missing func throws JSONException here, before anything is queued, so a
                // malformed request never reaches the UI thread.
                final String func = jsonObject.getString("func");
                // The chosen PlatformSDK call runs later on the UI thread, so this method returns
                // before it happens and the caller gets no result; exceptions inside are only
                // printed.
                mContext.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        try {
                            if (func.equals("login")) {
                                PlatformSDK.loginSDK(mContext);
                            } else if (func.equals("logout")) {
                                PlatformSDK.logoutSDK(mContext);
                            }else if (func.equals("pay")) {
                                String order = jsonObject.optString("order");
                                int money = jsonObject.optInt("money");
                                PlatformSDK.payForVcoin(mContext, order, money);
                            } else if (func.equals("submitExtendData")) {
                                Log.d(TAG, "角色信息====" + jsonObject.toString());
                                PlatformSDK.submitExtendData(mContext, jsonObject);
                            } else if (func.equals("showExit")) {
                                PlatformSDK.showExit(mContext, true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same parse-then-UI-thread scheme as callPlatformFunc, but for the voice SDK.
     * Playback, recognize and download commands require both url and flag, and a missing one
     * throws inside the runnable, where it is printed.
     */
    public static void callVoiceChat(final String dict) {
        if (mContext != null) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(dict);
                final String func = jsonObject.getString("func");
                mContext.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        try {
                            // Tested first and outside the _imInit guard, because this command is
                            // what sets the flag.
                            if (func.equals("init_yaya")) {
                                String appid = jsonObject.getString("appid");
                                if (mContext != null) { initRecord(mContext, appid); _imInit = true; }
                            }

                            // Unknown func values, and every command sent before init, fall
                            // through without any effect or reply.
                            if (_imInit) {
                                if (func.equals("start_record")) {
                                    startAudioRecord();
                                } else if (func.equals("stop_record")) {
                                    stopAudioRecord();
                                } else if (func.equals("play_voice")) {
                                    String url = jsonObject.getString("url");
                                    String flag = jsonObject.getString("flag");
                                    playRecord(url, flag);

                                } else if (func.equals("stop_voice")) {
                                    stopPlayAudio();
                                } else if (func.equals("recognize_url")) {
                                    String url = jsonObject.getString("url");
                                    String flag = jsonObject.getString("flag");
                                    recognizeUrl(url, flag);
                                } else if (func.equals("recognize_file")) {
                                    String url = jsonObject.getString("url");
                                    String flag = jsonObject.getString("flag");
                                    recognizeFile(url, flag);
                                } else if (func.equals("download_file")) {
                                    String url = jsonObject.getString("url");
                                    String flag = jsonObject.getString("flag");
                                    downloadFile(url, flag);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void setCustomDialog() {
        YileUtil.setCustomDialog();
    }


    /**
     * Stores the Lua function handle; a later call replaces the earlier one.
     */
    public static void setPlatfromListener(int listener) {
        platformListener = listener;
    }

    /**
     * Moves the call onto the cocos2d-x GL thread, where the Lua engine runs, whichever thread the
     * SDK event arrived on; dict is passed to Lua unchanged.
     */
    public static void pushPlatformFunc(final String dict) {
        if (mContext != null) {
            mContext.runOnGLThread(new Runnable() {
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(platformListener, dict);
                }
            });
        }
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW; if none does, startActivity throws
     * ActivityNotFoundException back to the caller.
     */
    public static void openURL(String url) {
        if (mContext != null) {
            Uri uri = Uri.parse(url);
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    public static void showToast(final String msg, final int delay) {
        if (mContext != null) {
            mContext.runOnUiThread(new Runnable()
            {
                public void run() {
                    // delay only selects the duration: for example, 0 or 2 give a short toast,
                    // while 3 or 10 give a long one. The value itself is never used as a time.
                    if (delay < 3) {
                        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    //获取配置信息
    public static String getConfigString(String key) {
        // Unknown keys, and any key when no activity exists, return the empty string.
        String s = "";
        if (mContext == null) {
            s = "";
        } else if (key.equals("system_code")) {
            s = YileUtil.getUUID(mContext);
        } else if (key.equals("system_name")) {
            s = YileUtil.getSystemName();
        } else if (key.equals("android_imei")) {
            s = YileUtil.getIMEI(mContext);
        } else if (key.equals("platform_name")) {
            // Resolved by name at runtime; if the resource is absent, the id is 0 and getString
            // throws Resources.NotFoundException.
            int id = mContext.getResources().getIdentifier("platform_name", "string", mContext.getPackageName());
            s = mContext.getString(id);
        } else if (key.equals("platform_tag")) {
            int id = mContext.getResources().getIdentifier("platform_tag", "string", mContext.getPackageName());
            s = mContext.getString(id);
        } else if (key.equals("platform_id")) {
            int id = mContext.getResources().getIdentifier("platform_id", "string", mContext.getPackageName());
            s = mContext.getString(id);
        } else if (key.equals("app_sku")) {
            int id = mContext.getResources().getIdentifier("app_sku", "string", mContext.getPackageName());
            s = mContext.getString(id);
        } else if (key.equals("update_url")) {
            // The update_url key reads the userlogin_url resource, not one named update_url.
            int id = mContext.getResources().getIdentifier("userlogin_url", "string", mContext.getPackageName());
            s = mContext.getString(id);
        } else if (key.equals("version_name")) {
            s = UpdateActivity.versionName;
        } else if (key.equals("version_code")) {
            s = "" + UpdateActivity.versionCode;
        } else if (key.equals("assets_code")) {
            s = UpdateActivity.assetsCode;
        } else if (key.equals("device_size")) {
            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            int winW = metrics.widthPixels;
            int winH = metrics.heightPixels;
            // Width and height in pixels joined by a bar, for example 1080|1920.
            s = winW + "|" + winH;
        }
        return s;
    }

    /**
     * Returns 0 for no usable network, 1 for a connection other than Wi-Fi, and 2 for Wi-Fi.
     */
    public static int getNetState() {
        int state = 0;
        ConnectivityManager connectMgr = (ConnectivityManager) Cocos2dxActivity.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectMgr != null)
        {
            try
            {
                // With no active network, getActiveNetworkInfo returns null, so this line throws
                // and the catch reports state 0.
                boolean isEnable = connectMgr.getActiveNetworkInfo().isAvailable();// 获取网络连接信息
                if(!isEnable)			// 网络不可访问
                {
                    return state;
                }
            }
            catch(Exception e)		// 发生异常，设置为网络不可访问状态
            {
                return state;
            }

            if(connectMgr.getActiveNetworkInfo().getType()==ConnectivityManager.TYPE_WIFI)
            {
                state = 2;        // 使用 wifi 网络
            }
            else
            {
                state = 1;        // 使用 2G/3G 网络
            }
        }
        return state;
    }

    public static void showActivityIndicator(String title, String message) {
        if (mContext != null) {
            YileUtil.showActivityIndicator(mContext, "");
        }
    }

    public static void hideActivityIndicator() {
        if (mContext != null) {
            YileUtil.hideActivityIndicator(mContext);
        }
    }

    /**
     * Builds a voice directory path of the form /<app_sku>_voice_<platform_tag>/. It is placed
     * under external storage when that is mounted, and under the activity's private files
     * directory otherwise. Any failure, such as a missing resource, is swallowed and yields the
     * empty string. The empty string is also returned when storage is unmounted and no activity
     * exists.
     */
    public static String getVoicePath(Context context) {
        String sdPath = "";
        try {
            boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            int skuid = context.getResources().getIdentifier("app_sku", "string", context.getPackageName());
            int ptagid = context.getResources().getIdentifier("platform_tag", "string", context.getPackageName());
            String path =  "/" + context.getString(skuid) + "_voice_" + context.getString(ptagid)+"/";
            if (sdCardExist) {
                sdPath = Environment.getExternalStorageDirectory().toString() + path;
            }  else {
                if (mContext != null) {
                    sdPath = mContext.getFilesDir().getAbsolutePath() + path;
                }
            }
        } catch (Exception e) {}
        return sdPath;
    }

    /**
     * callVoiceChat runs this before allowing other voice commands. It initialises the SDK with
     * the voice directory, clears the SDK cache, registers messageEventListener for each event
     * code that listener handles, and then logs in.
     */
    public static void initRecord(Activity context, String appid) {
        YunvaImSdk.getInstance().init(context, appid, getVoicePath(context), false, false);
        String appVersion = UpdateActivity.versionName;
        YunvaImSdk.getInstance().setAppVesion(appVersion);

        //清理缓存地址
        YunvaImSdk.getInstance().clearCache();
        //设置转语音语言
        YunvaImSdk.getInstance().setSpeech_language(1, 0);

        //转语音返回
        MessageEventSource.getSingleton().addLinstener(102409, messageEventListener);
        //开始录音
        MessageEventSource.getSingleton().addLinstener(102402, messageEventListener);
        //文件上传
        MessageEventSource.getSingleton().addLinstener(102417, messageEventListener);
        //文件下载
        MessageEventSource.getSingleton().addLinstener(102419, messageEventListener);
        //开始播放
        MessageEventSource.getSingleton().addLinstener(102404, messageEventListener);
        //停止播放
        MessageEventSource.getSingleton().addLinstener(102421, messageEventListener);
        //监听第三方登录
        MessageEventSource.getSingleton().addLinstener(69635, messageEventListener);

        YvLoginInit.context = context;
        YvLoginInit.initApplicationOnCreate(context.getApplication(), appid);

        String uid = YileUtil.getUUID(context);
        // The device UUID loses its hyphens and every 0 character; for example, a0b1-20c3 becomes
        // ab12c3. The result serves as both uid and nickname in the login JSON.
        uid = uid.replace("-", "").replace("0", "");
        String loginJson = "{\"uid\":\"" + uid + "\",\"nickname\":\"" + uid + "\"}";
        //第三方登录 type:1，表示雅雅登录通道。
        List<String> list = new ArrayList<String>();
        list.add("0x001");
        list.add("0x002");
        // The result of this login arrives as event 69635, where it is logged only on failure.
        YunvaImSdk.getInstance().Binding(loginJson, "1", list);
    }

    public static void startAudioRecord() {
        String startTime = String.valueOf(System.currentTimeMillis());
        boolean start = YunvaImSdk.getInstance().startAudioRecord("", startTime, (byte) 1);
        // A false return is treated as missing microphone permission and shows a short toast;
        // nothing is sent to Lua.
        if (!start) {
            showToast("请开启系统录音权限！", 0);
        }
    }

    public static void stopAudioRecord() {
        YunvaImSdk.getInstance().stopAudioRecord();
    }

    public static void playRecord(String url, String flag) {
        String voiceUrl = url.substring(0, url.lastIndexOf(".amr")) + ".amr";
        if (voiceUrl.indexOf("http://") < 0 && voiceUrl.indexOf("https://") < 0) {
            YunvaImSdk.getInstance().playAudio("", voiceUrl, flag);
        } else {
            if (!YunvaImSdk.getInstance().isCacheFileExist(voiceUrl)) {
                downloadFile(voiceUrl, flag);
            } else {
                YunvaImSdk.getInstance().playAudio(voiceUrl, "", flag);
            }
        }
    }

    public static void stopPlayAudio() {
        YunvaImSdk.getInstance().stopPlayAudio();
    }

    public static void recognizeFile(String filepath, String flag) {
        YunvaImSdk.getInstance().startAudioRecognizeAndReturnUrl(filepath, flag);
    }

    public static void recognizeUrl(String url, String flag) {
        YunvaImSdk.getInstance().startAudioRecognizeUrl(url, flag);
    }

    public static void uploadFile(String filepath, String flag) {
        // Its result arrives as event 102417 and is pushed to Lua as voiceUploadSucc or
        // voiceUploadFail.
        YunvaImSdk.getInstance().uploadFile(filepath, flag);
    }

    public static void downloadFile(String filepath, String flag) {
        // Its result arrives as event 102419, whose handler also plays the file on success.
        YunvaImSdk.getInstance().downloadFileReq(filepath, "", flag);
    }

    public static void clearCache() {
        YunvaImSdk.getInstance().clearCache();
        // Also logs out of the SDK, so this does more than clear cached files.
        YunvaImSdk.getInstance().logout();
    }

    /**
     * Turns each registered SDK event into a message for Lua. Each message is an event name
     * followed by fields such as time, path, URL, file id, ext and text, all joined with
     * semicolons.
     */
    public static MessageEventListener messageEventListener = new MessageEventListener() {
        @Override
        public void handleMessageEvent(MessageEvent event) {
            RespInfo resp = event.getMessage();
            switch (event.getbCode()) {
                case 102402: {
                    ImAudioRecordResp imAudioRecordResp = (ImAudioRecordResp)resp.getResultBody();
                    // Recordings with a time under 1000 are dropped with a toast: 800 never
                    // reaches Lua, while 1500 sends voiceRecordStop;1500;<path>;<ext>.
                    if (imAudioRecordResp.getTime() >= 1000) {
                        pushPlatformFunc("voiceRecordStop;"+imAudioRecordResp.getTime()+";" + imAudioRecordResp.getStrfilepath() + ";" + imAudioRecordResp.getExt());
                    } else {
                        showToast("你说话的时间太短了，请重新输入语音！", 0);
                    }
                } break;
                case 102409: {
                    ImAudioRecognizeResp imAudioRecognizeResp = (ImAudioRecognizeResp)resp.getResultBody();
                    // An errId of 0 means success. Both outcomes send the URL and ext, followed by
                    // either the recognised text or the error message.
                    if (imAudioRecognizeResp.getErrId() == 0) {
                        pushPlatformFunc("voiceRecognizeSucc;" + imAudioRecognizeResp.getUrl() + ";" + imAudioRecognizeResp.getExt() + ";" + imAudioRecognizeResp.getResultInfo());
                    } else {
                        pushPlatformFunc("voiceRecognizeFail;" + imAudioRecognizeResp.getUrl() + ";" + imAudioRecognizeResp.getExt() + ";" + imAudioRecognizeResp.getErrMsg());
                    }
                } break;
                case 102419: {
                    DownloadFileResp downloadFileResp = (DownloadFileResp)resp.getResultBody();
                    if (downloadFileResp.getResult() == 0) {
                        // A successful download starts playback at once, with the file id as the
                        // tag, which completes the remote branch of playRecord; Lua is told
                        // afterwards.
                        YunvaImSdk.getInstance().playAudio("",downloadFileResp.getFilename(), downloadFileResp.getFileid());
                        pushPlatformFunc("voiceDownloadSucc;" + downloadFileResp.getFilename() + ";" + downloadFileResp.getFileid() + ";" + downloadFileResp.getMsg());
                    } else {
                        pushPlatformFunc("voiceDownloadFail;" + downloadFileResp.getFilename() + ";" + downloadFileResp.getFileid() + ";" + downloadFileResp.getMsg());
                    }
                } break;
                case 102417: {
                    ImUploadFileResp imUploadFileResp = (ImUploadFileResp)resp.getResultBody();
                    if (imUploadFileResp.getResult() == 0) {
                        pushPlatformFunc("voiceUploadSucc;" + imUploadFileResp.getFileUrl() + ";" + imUploadFileResp.getFileId() + ";" + imUploadFileResp.getMsg());
                    } else {
                        pushPlatformFunc("voiceUploadFail;" + imUploadFileResp.getFileUrl() + ";" + imUploadFileResp.getFileId() + ";" + imUploadFileResp.getMsg());
                    }
                } break;

                case 102404: {
                    ImAudioPlayResp imAudioPlayResp = (ImAudioPlayResp)resp.getResultBody();
                    // A result of 0 counts as success; either way, Lua receives the ext and the
                    // SDK's description.
                    if (imAudioPlayResp.getResult() == 0) {
                        pushPlatformFunc("voicePlaySucc;" + imAudioPlayResp.getExt() + ";" + imAudioPlayResp.getDescribe());
                    } else {
                        pushPlatformFunc("voicePlayFail;" + imAudioPlayResp.getExt() + ";" + imAudioPlayResp.getDescribe());
                    }
                } break;

                case 69635: {
                    ImThirdLoginResp imThirdLoginResp = (ImThirdLoginResp)resp.getResultBody();
                    // Login results are logged only on failure and are never pushed to Lua.
                    if (imThirdLoginResp.getResult() != 0) {
                        Log.d(TAG,"yunva login fail:" + imThirdLoginResp.getDescribe());
                    }
                } break;
            }
        }
    };
}
