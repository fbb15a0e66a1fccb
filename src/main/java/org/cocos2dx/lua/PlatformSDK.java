/*
 * Connects the game's Lua layer to the QuickSDK channel library for initialization, channel login,
 * logout, payment, exit and role reporting. initSDK registers notifiers whose callbacks push
 * "name|payload" strings to Lua through LuaJavaBridge. A channel login or account switch feeds
 * onLogin, which posts device and account details to the game's own /playerauth endpoint. When
 * that endpoint returns code 0, onLogin stores announcement and server-list data and hands the
 * login key to Lua. All state lives in static fields shared by these callbacks: the init and login
 * flags gate loginSDK, and the role fields saved by submitExtendData are reused when payForVcoin
 * builds an order.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.quicksdk.Extend;
import com.quicksdk.Payment;
import com.quicksdk.QuickSDK;
import com.quicksdk.Sdk;
import com.quicksdk.User;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.notifier.PayNotifier;
import com.quicksdk.notifier.SwitchAccountNotifier;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.cocos2dx.utils.YileUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformSDK {
    /**
     * Log tag used by the payment notifier and by the auth request's failure handler.
     */
    private static String TAG = "hccq";
    
    private static boolean mShowExit = false;
    /**
     * The role fields are filled by submitExtendData from the Lua role JSON and read back by
     * payForVcoin; they stay null until the first role report.
     */
    private static String mRoleId = null;
    private static String mZsLevel = null;
    private static String mRoleName = null;
    private static String mRoleLevel = null;
    private static String mZoneId = null;
    private static String mZoneName = null;
    private static String mToken = null;
    /**
     * Set from the auth response; only a non-empty value marks the player as logged in and is
     * forwarded to Lua.
     */
    private static String mLoginKey = null;
    
    private static JSONObject  mRoleJson = null;
    /**
     * Set by logoutSDK just before it calls the SDK, so the logout notifier does not echo onLogout
     * back to Lua; both notifier outcomes clear it again.
     */
    private static boolean    mUserLogout = false;    //是否主动登出
    /**
     * loginSDK returns early while this or mLogining is true; it becomes true only when auth
     * returns a non-empty login key, and logout or an account switch clears it.
     */
    private static boolean    mLogined = false;       //是否已经登录
    private static boolean    mLogining = false;      //是否正在登录
    private static boolean    mInited = false;        //是否已经初始化
    /**
     * Stays true from loginSDK's init call until the init notifier answers, so repeated login
     * calls during init do not run initSDK again.
     */
    private static boolean    mIniting = false;       //是否正在初始化
    
    //quick
    private static String productCode  = "YOUR_QUICKSDK_PRODUCT_CODE";
    private static String productKey   = "YOUR_QUICKSDK_PRODUCT_KEY";
    private static String mPartyName   = ""; //帮派名
    private static String mCreateTime   = ""; //角色创建时间
    private static String mVip   = "";  //vip等级
    /**
     * mNewRole holds the name of the role created in this process and mLastRole the name of the
     * role last created or entered; submitExtendData compares them to decide which reports to
     * send.
     */
    private static String mNewRole   = "";
    private static String mLastRole   = "";
    /**
     * Also sent to Lua as "onExtID|..." and prefixed to the token that goes to the auth server.
     */
    private static String mChannelID   = "";    //第三方渠道ID
    
    public static boolean IS_HUAWEI = false;

    /**
     * Must run before any channel login; it forwards onCreate, then wires every notifier the other
     * methods depend on, so their results reach the shared static flags.
     */
    public static void initSDK(final Activity sActivity){
        Sdk.getInstance().onCreate(sActivity);
        QuickSDK.getInstance().setIsLandScape(true);
        // Registered before Sdk.init is called, so the result of that init call reaches mInited
        // and mIniting.
        QuickSDK.getInstance().setInitNotifier(new InitNotifier() {  
            @Override
            public void onSuccess() {
                // Success does not start a login itself; the next loginSDK call sees mInited and
                // goes on to User.login.
                mInited = true;
                mIniting = false;
            }
            
            @Override
            public void onFailed(String code, String message) {
                // Only mIniting is cleared, so the next loginSDK call runs initSDK again.
                mIniting = false;
            }
        });
        Sdk.getInstance().init(sActivity, productCode, productKey);
        // On an account switch, Lua is first told to log out, then the new account goes through
        // the same onLogin auth path as a normal login.
        QuickSDK.getInstance().setSwitchAccountNotifier(new SwitchAccountNotifier() {
            @Override
            public void onSuccess(UserInfo userinfo) {
                LuaJavaBridge.pushPlatformFunc("onLogout");
                // Cleared so the flag does not stay true for the old account while the new one
                // authenticates.
                mLogined = false;
                String uid = userinfo.getUID();
                String token = userinfo.getToken();
                int channelID = Extend.getInstance().getChannelType();
                mChannelID = "" + channelID;
                LuaJavaBridge.pushPlatformFunc("onExtID|" + mChannelID);
                // The token carries the channel type as a prefix: channel 24 with token "abc" is
                // sent as "24_abc".
                PlatformSDK.onLogin(sActivity, uid, "" + channelID + "_" + token);
                YileUtil.hideSystemUi(sActivity);
            }
            @Override
            public void onFailed(String code, String message) {
            }
            @Override
            public void onCancel() {
            }
        });
        // mLogining stays true on success here; the HTTP handlers inside onLogin clear it once the
        // auth server answers.
        QuickSDK.getInstance().setLoginNotifier(new LoginNotifier() {
            @Override
            public void onSuccess(UserInfo userinfo) {
                String uid = userinfo.getUID();
                
                String token = userinfo.getToken();
                int channelID = Extend.getInstance().getChannelType();
                mChannelID = "" + channelID;
                LuaJavaBridge.pushPlatformFunc("onExtID|" + mChannelID);
                PlatformSDK.onLogin(sActivity, uid, "" + channelID + "_" + token);
                YileUtil.hideSystemUi(sActivity);
            }
            @Override
            public void onFailed(String code, String message) {
                // Failure and cancel clear mLogining so a later loginSDK call can open the channel
                // login again.
                mLogining = false;
            }
            @Override
            public void onCancel() {
                mLogining = false;
            }
        });
        QuickSDK.getInstance().setLogoutNotifier(new LogoutNotifier() {
            @Override
            public void onSuccess() {
                // Lua hears onLogout only for a logout started by the SDK itself, not one
                // requested through logoutSDK.
                if (!mUserLogout)
                {
                    LuaJavaBridge.pushPlatformFunc("onLogout");
                }
                mUserLogout = false;
                mLogined = false;
            }
            @Override
            public void onFailed(String code, String message) {
                
                // On a failed logout, mLogined is left unchanged and only the request marker is
                // reset.
                mUserLogout = false;
            }
        });
        // Payment results are only logged; nothing from this notifier is passed to Lua.
        QuickSDK.getInstance().setPayNotifier(new PayNotifier() {
            @Override
            public void onSuccess(String code, String message, String extStr) {
                Log.e(TAG, "pay success");    
            }
            
            @Override
            public void onFailed(String code, String message, String extStr) {
                Log.e(TAG, "pay faile");    
            }
            
            @Override
            public void onCancel(String message) {
                Log.e(TAG, "pay cancel");
            }
        });
        // Reached when showExit hands exit to the SDK's own dialog; on success the activity is
        // finished and the process ended.
        QuickSDK.getInstance().setExitNotifier(new ExitNotifier() {
            @Override
            public void onSuccess() {
                sActivity.finish();
                System.exit(0);
            }
            
            @Override
            public void onFailed(String code, String message) {
            }
        });
    
    }
    
    /**
     * Three-stage gate: before init, the first call only starts init and returns without logging
     * in; while a login is running or done, calls are ignored; otherwise it opens the channel
     * login UI.
     */
    public static void loginSDK(Activity sActivity){
        if (!mInited)
        {
            if (!mIniting){
                initSDK(sActivity);
                mIniting = true;
            }
            return;
        }
        
        if (mLogining || mLogined){
            return ;
        }
        
        // Set before User.login so that further calls during the channel login are ignored.
        mLogining = true;
        
        User.getInstance().login(sActivity);
    }
    
    /**
     * Called with the channel UID and the channel-prefixed token; it sets mLogining itself because
     * the account-switch path reaches it without passing through loginSDK.
     */
    public static void onLogin(final Activity sActivity, String id, String token){
        mLogining = true;
        try {
            // String resources are looked up by name at runtime; if one is missing, the id is 0
            // and getString throws Resources.NotFoundException.
            int skuid = sActivity.getResources().getIdentifier("app_sku", "string", sActivity.getPackageName()); 
            int pidid = sActivity.getResources().getIdentifier("platform_id", "string", sActivity.getPackageName());
            int ptagid = sActivity.getResources().getIdentifier("platform_tag", "string", sActivity.getPackageName());
            int urlid = sActivity.getResources().getIdentifier("userlogin_url", "string", sActivity.getPackageName());
            
            JSONObject params = new JSONObject();
            params.put("deviceOs", Build.VERSION.RELEASE);
            params.put("deviceVender", Build.MANUFACTURER);
            params.put("deviceId", YileUtil.getUUID(sActivity));
            params.put("idfa", YileUtil.getUUID(sActivity));//暂时以uuid代替
            params.put("deviceType", Build.MODEL);
            
            params.put("token", token);
            params.put("accountId", id);
            params.put("sku", sActivity.getString(skuid));
            // These are the server-list and announcement versions saved by the last successful
            // auth, or "0" before the first one, so the server receives the versions the client
            // currently holds.
            params.put("serverVersion", YileUtil.getStringForKey(sActivity, "serverVersion", "0"));
            params.put("anncVersion", YileUtil.getStringForKey(sActivity, "anncVersion", "0"));
            params.put("pid", sActivity.getString(pidid));
            params.put("ptag", sActivity.getString(ptagid));
            
            params.put("imei", YileUtil.getIMEI(sActivity));
            params.put("versionName", UpdateActivity.versionName);
            params.put("versionCode", UpdateActivity.versionCode);
            params.put("assetVersion", YileUtil.getStringForKey(sActivity, "android-assets-version", "0"));
            
            // A new client is built for each call; building the StringEntity can throw
            // UnsupportedEncodingException, which the outer catch handles.
            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
            asyncHttpClient.addHeader("Content-Type","application/json");
            // The endpoint is the userlogin_url resource followed by "/playerauth".
            asyncHttpClient.post(sActivity, sActivity.getString(urlid) + "/playerauth", new StringEntity(params.toString()), "application/json",new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    
                    // Cleared before parsing, so any outcome, including a JSON or file error
                    // below, leaves login retryable.
                    mLogining = false;
                    try {
                        // Any non-zero code shows the server's message as a toast and leaves
                        // mLogined false.
                        if (response.getInt("code") == 0){
                            JSONObject data = response.optJSONObject("data");
                            
                            // The stored announcement version is used unless the response carries
                            // anncInfo; Lua receives onAnnc with whichever value results.
                            String anncVersion = YileUtil.getStringForKey(sActivity, "anncVersion", "0");
                            
                            if (!data.isNull("anncInfo")){
                                JSONObject annc = data.optJSONObject("anncInfo");
                                
                                anncVersion = annc.optString("version");
                                YileUtil.setStringForKey(sActivity, "anncVersion", anncVersion);
                            }
                            
                            LuaJavaBridge.pushPlatformFunc("onAnnc|" + anncVersion);
                            
                            if (!data.isNull("serverInfo")){
                                JSONObject serverinfo = data.optJSONObject("serverInfo");
                                
                                // The server list is written only when the response includes it;
                                // the version is saved after the write, so a write IOException
                                // skips the save and the old version is sent on the next auth.
                                if (!serverinfo.isNull("servers")){
                                    String serverVersion =  serverinfo.optString("version");
                                    JSONArray servers = serverinfo.optJSONArray("servers");
                                    // The list replaces any earlier serverList.json.
                                    FileOutputStream fout = sActivity.openFileOutput("serverList.json", Context.MODE_PRIVATE);
                                    // getBytes uses the platform default charset.
                                    fout.write(servers.toString().getBytes());
                                    fout.close();
                                    YileUtil.setStringForKey(sActivity, "serverVersion", serverVersion);
                                }
                            }
                            
                            // The last-used server object is passed to Lua as its JSON text.
                            if (!data.isNull("lastserver")){
                                JSONObject serverinfo = data.optJSONObject("lastserver");
                                LuaJavaBridge.pushPlatformFunc("onLast|" + serverinfo.toString());
                            }
                            
                            
                            // optString returns an empty string when loginKey is absent; an empty
                            // key leaves mLogined false and sends nothing to Lua.
                            mLoginKey = data.optJSONObject("player").optString("loginKey");
                            
                            if (mLoginKey.length() > 0){
                                mLogined = true;
                                LuaJavaBridge.pushPlatformFunc("onLogin|" + mLoginKey);
                            }
                        }else{
                            LuaJavaBridge.showToast(response.getString("message"), 0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // An HTTP failure only clears mLogining; Lua is not notified and mLogined
                    // keeps its value.
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.d(TAG, "failure" + statusCode);
                    mLogining = false;
                }
                
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // The other handler overloads all funnel into the JSONObject failure handler,
                    // so every error shape clears mLogining the same way.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
                
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    // A JSON array body counts as a failed login even with a success status.
                    onFailure(statusCode, headers, null, (JSONObject) null);
                }
                
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });
        } catch (JSONException e) {
            // The request was never sent; clearing mLogining lets the player try again.
            e.printStackTrace();
            mLogining = false;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            mLogining = false;
        }
    }

    /**
     * mUserLogout is set before the SDK call so the logout notifier does not report this logout
     * back to Lua.
     */
    public static void logoutSDK(Activity sActivity){
        mUserLogout = true;        
        User.getInstance().logout(sActivity);   
    }    
    
    public static void showExit(final Activity sActivity, boolean isingame){
        // If the channel supplies its own exit dialog, the outcome arrives through the exit
        // notifier; otherwise a local confirm dialog is shown, whose confirm button ends the app
        // and whose cancel button does nothing.
        if (QuickSDK.getInstance().isShowExitDialog())
        {
            Sdk.getInstance().exit(sActivity);
        }
        else
        {
            YileUtil.showMyAlert(sActivity, 
                "提示", "是否退出游戏？", 
                "退出", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sActivity.finish(); 
                        System.exit(0);
                    }
                },
                "再玩会", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
        }
    }
    
    /**
     * order is the game's order id and number the purchase amount; the callback URL is derived
     * from userlogin_url, so a base ending in "dist/api" becomes
     * ".../dist/<platform_tag>/payment/sku/<app_sku>".
     */
    public static void payForVcoin(Activity sActivity, String order, int number)
    {
        int skuid = sActivity.getResources().getIdentifier("app_sku", "string", sActivity.getPackageName());
        int urlid = sActivity.getResources().getIdentifier("userlogin_url", "string", sActivity.getPackageName());
        int ptagid = sActivity.getResources().getIdentifier("platform_tag", "string", sActivity.getPackageName()); 
        
        String url = sActivity.getString(urlid).replace("dist/api", "dist");
        url += "/" + sActivity.getString(ptagid) + "/payment/sku/"   + sActivity.getString(skuid);
        
        // Role details come from the last submitExtendData call and describe the paying role to
        // the SDK.
        GameRoleInfo pay_roleinfo = new GameRoleInfo(); 
        pay_roleinfo.setServerID(mZoneId);
        pay_roleinfo.setGameRoleID(mRoleId);
        pay_roleinfo.setGameRoleName(mRoleName);
        pay_roleinfo.setGameUserLevel(mRoleLevel);
        pay_roleinfo.setPartyName(mPartyName);
        pay_roleinfo.setRoleCreateTime(mCreateTime); 
        pay_roleinfo.setServerName(mZoneName);
        pay_roleinfo.setVipLevel(mVip);

        OrderInfo orderinfo = new OrderInfo();
        
        // number serves as the amount, the goods ID and the basis of the goods name; for example,
        // 6 gives amount 6, goods ID "6" and a name starting with "600".
        orderinfo.setAmount(number);
        orderinfo.setCallbackUrl(url);//订单支付后游戏服务器的回调地址
        orderinfo.setCount(1);
        // The game order id goes into the CP order, external and extras fields, so whichever field
        // a channel echoes back carries it.
        orderinfo.setCpOrderID(order);
        orderinfo.setExternalParams(order);
        orderinfo.setExtrasParams(order);
        //商品ID
        orderinfo.setGoodsID("" + number);
        //商品名称
        orderinfo.setGoodsName("" + (number * 100) + "元宝");
        
        Payment.getInstance().pay(sActivity, orderinfo, pay_roleinfo);
    }
    
    /**
     * Reads the role report sent from Lua; any missing key makes getString or getInt throw, which
     * ends the report with no SDK call, while the fields read before that key stay stored.
     */
    public static void submitExtendData(final Activity sActivity, JSONObject jsonObject)
    {
        mRoleJson = jsonObject;
        String fight = "0";
        
        try {
            mRoleId = jsonObject.getString("roleId");
            mRoleName = jsonObject.getString("roleName");
            mRoleLevel = jsonObject.getString("roleLevel");
            mZsLevel = jsonObject.getString("zsLevel");
            mZoneId = jsonObject.getString("zoneId");
            mZoneName = jsonObject.getString("zoneName");
            mVip = jsonObject.getString("vip");
            mCreateTime = jsonObject.getString("createtime");
            // Job code 101 or 102 selects one of two other profession labels; any other code keeps
            // the default label.
            int professionid = jsonObject.getInt("job");
            String profession = "战士";
            if (professionid == 101){
                profession = "法师";
            } else if (professionid == 102){
                profession = "道士";
            }

            // Gender code 201 selects the second label; every other code keeps the first.
            int gid = jsonObject.getInt("gender");
            String gender = "男";
            if (gid == 201){
                gender = "女";
            }
            
            fight = jsonObject.getString("fight");
            
            // An empty guild name is replaced by a placeholder label before it is stored in
            // mPartyName.
            String guild = jsonObject.getString("guild");
            if (guild.equals("")){
                guild = "无";
            }
            
            // Title codes 1000, 300, 200 and 102 map to four guild ranks; any other code keeps the
            // placeholder label.
            int tid = jsonObject.getInt("guildtitle");
            String titlename = "无";
            if (tid == 1000){
                titlename = "帮主";
            } else if (tid == 300){
                titlename = "副帮主";
            } else if (tid == 200){
                titlename = "长老";
            } else if (tid == 102){
                titlename = "帮众";
            } 
            
            mPartyName = guild;
            
            // A created role is reported with the create flag true, and its name is recorded in
            // both mNewRole and mLastRole.
            if (jsonObject.getString("event").equals("createrole"))
            {
                GameRoleInfo roleinfo = new GameRoleInfo(); 
                
                
                roleinfo.setServerID(mZoneId);
                roleinfo.setGameRoleID(mRoleId);
                roleinfo.setGameRoleName(mRoleName);
                roleinfo.setGameUserLevel(mRoleLevel);
                roleinfo.setRoleCreateTime(mCreateTime); 
                roleinfo.setServerName(mZoneName);
                roleinfo.setVipLevel(mVip);
                roleinfo.setGameRoleGender(gender);
                roleinfo.setPartyName(mPartyName);
                roleinfo.setGameRolePower(fight);
                roleinfo.setPartyRoleName(titlename);//设置帮派职位名称
                roleinfo.setProfessionId(""+professionid);//设置角色职业ID
                roleinfo.setProfession(profession);//设置角色职业名称
                
                User.getInstance().setGameRoleInfo(sActivity, roleinfo, true);
                
                mNewRole = mRoleName;
                mLastRole = mRoleName;
            }
            else if (jsonObject.getString("event").equals("entergame"))
            {
                // Entering with the role just created is not reported again, because createrole
                // already reported it; entering with any other role reports it and records its
                // name in mLastRole.
                if (!mNewRole.equals(mRoleName))
                {
                    GameRoleInfo roleinfo = new GameRoleInfo(); 
                    
                    
                    roleinfo.setServerID(mZoneId);
                    roleinfo.setGameRoleID(mRoleId);
                    roleinfo.setGameRoleName(mRoleName);
                    roleinfo.setGameUserLevel(mRoleLevel);
                    roleinfo.setRoleCreateTime(mCreateTime); 
                    roleinfo.setServerName(mZoneName);
                    roleinfo.setVipLevel(mVip);
                    roleinfo.setGameRoleGender(gender);
                    roleinfo.setPartyName(mPartyName);
                    roleinfo.setGameRolePower(fight);
                    roleinfo.setPartyRoleName(titlename);//设置帮派职位名称
                    roleinfo.setProfessionId(""+professionid);//设置角色职业ID
                    roleinfo.setProfession(profession);//设置角色职业名称
                    User.getInstance().setGameRoleInfo(sActivity, roleinfo, false);
                    
                    mLastRole = mRoleName;
                }
            }
            else if (jsonObject.getString("event").equals("levelchange"))
            {
                // Level changes are reported only for the role last created or entered and only
                // above level 1; roleLevel is read again as an int here, so a non-numeric level
                // throws JSONException.
                if (mRoleName.equals(mLastRole) && jsonObject.getInt("roleLevel") > 1)
                {
                    GameRoleInfo roleinfo = new GameRoleInfo(); 
                    
                    
                    roleinfo.setServerID(mZoneId);
                    roleinfo.setGameRoleID(mRoleId);
                    roleinfo.setGameRoleName(mRoleName);
                    roleinfo.setGameUserLevel(mRoleLevel);
                    roleinfo.setRoleCreateTime(mCreateTime); 
                    roleinfo.setServerName(mZoneName);
                    roleinfo.setVipLevel(mVip);
                    roleinfo.setGameRoleGender(gender);
                    roleinfo.setPartyName(mPartyName);
                    roleinfo.setGameRolePower(fight);
                    roleinfo.setPartyRoleName(titlename);//设置帮派职位名称
                    roleinfo.setProfessionId(""+professionid);//设置角色职业ID
                    roleinfo.setProfession(profession);//设置角色职业名称
                    User.getInstance().setGameRoleInfo(sActivity, roleinfo, false);
                    
                }
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Each lifecycle method forwards the matching Activity event to the SDK.
     */
    public static void onResume(Activity sActivity) 
    {
        Sdk.getInstance().onResume(sActivity);
    }
    
    public static void onPause(Activity sActivity){
        Sdk.getInstance().onPause(sActivity);
    }

    public static void onDestroy(Activity sActivity){
        Sdk.getInstance().onDestroy(sActivity);
    }

    public static void onStop(Activity sActivity){
        Sdk.getInstance().onStop(sActivity);
    }
}
