/*
 * Checks for and installs game updates at startup, then launches AppActivity. It reads the
 * installed version, requires a network, and asks the server's "/appinfo" endpoint what to do. The
 * reply either names a new client to open in a browser, or lists asset files with md5 and size.
 * Those are compared against the bundled update.json and the files already under files/upd to fill
 * updateList. Queued files download one at a time into files/upd, each success starting the next;
 * downloaded libcocos2dlua.zip archives are then unpacked on a worker thread before the asset
 * version is saved and the game starts.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.cocos2dx.utils.YileUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateActivity extends Activity {
	private static final String TAG = "hccq";
	/**
	 * The live instance, set in onCreate and cleared by finishInstance; asynchronous callbacks use
	 * it as their context.
	 */
	private static Activity sActivity = null;
	/**
	 * Maps each full download URL (assetUrl + filename) to the server's size string; entries are
	 * removed as downloads succeed, so the download chain stops when it is empty.
	 */
	private static Map<String, String> updateList = new HashMap<String, String>();
    private static String updateUrl = "";
    private static String assetUrl = "";
    /**
     * Total bytes queued for download; reset at the start of every asset check and used as the
     * progress divisor.
     */
    private static int fileSize = 0;
    /**
     * Bytes of files already written during this run; added to the live byte count in onProgress.
     */
    private static int currentSize = 0; 
    /**
     * Asset version reported by the server, stored under "android-assets-version" only after every
     * file is in place.
     */
    private static String targetAssets  = ""; 
    public static int versionCode = 0;
    public static String versionName = "";
    /**
     * "0" means no downloaded asset version is recorded, so the resource label falls back to
     * versionName.
     */
    public static String assetsCode = "0";
    /**
     * Paths of downloaded libcocos2dlua.zip archives waiting to be unpacked, always taken from
     * index 0.
     */
    private static List<String> unzipList = new ArrayList<String>();
    
    private AsyncHttpClient asyncClient = null;
    private TextView textGameVersion = null;
    private TextView textResVersion = null;
    private TextView textUpdateTip = null;
    private ProgressBar progressUpdate = null;
    private ImageView loginbg = null;
    /**
     * Set once the user accepts the size prompt, so a retry downloads without asking again even
     * off Wi-Fi.
     */
    private boolean updateAlert = false;
    
	/**
	 * Static so dialogs and callbacks can close the activity; a second call finds null and does
	 * nothing.
	 */
	public static void finishInstance(){
		if(sActivity != null){
			sActivity.finish();
			sActivity = null;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					
		// Must be set before startGameUpdate, which resolves its resource ids through sActivity.
		sActivity = this;
        YileUtil.hideSystemUi(this);
        asyncClient=new AsyncHttpClient();
        asyncClient.addHeader("Content-Type", "application/json");
        // A 5000 ms timeout ends in onFailure, which enters the game without updating.
        asyncClient.setTimeout(5000);
		
        PackageManager pm = this.getPackageManager();
        try {
        	// On NameNotFoundException versionName stays "" and versionCode 0, and those values
        	// are still sent to the server.
        	PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
        	versionName = pi.versionName;
            versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        
        // Views must exist before any callback sets progress or text.
        initViewContent();
        // With no network the dialog offers only exit, and the return keeps the update from
        // starting.
        if(!YileUtil.checkNetState(this)){
        	YileUtil.showMyAlert(this, "提示", "网络连接错误,请检查后重新打开游戏", "退出", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UpdateActivity.finishInstance();
					System.exit(0);
				}
			}, null,null);
            return;
        }else{
        	YileUtil.checkRecordPermission(this);
        	startGameUpdate();
        }
	}

	private void initViewContent(){
		YileUtil.hideSystemUi(this);
		// Layout and view ids are resolved by name at runtime, so the package must contain
		// resources named "update", "update_progress", "update_tip", "game_version",
		// "resource_version" and "loginbg".
		setContentView(this.getResources().getIdentifier("update", "layout", getPackageName()));
        progressUpdate = (ProgressBar) findViewById(this.getResources().getIdentifier("update_progress", "id", this.getPackageName()));
        textUpdateTip = (TextView) findViewById(this.getResources().getIdentifier("update_tip", "id", this.getPackageName()));
        textGameVersion = (TextView) findViewById(this.getResources().getIdentifier("game_version", "id", this.getPackageName()));
        textResVersion = (TextView) findViewById(this.getResources().getIdentifier("resource_version", "id", this.getPackageName()));
        loginbg = (ImageView) findViewById(this.getResources().getIdentifier("loginbg", "id", this.getPackageName()));
        updateVersionText();	
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back always raises this dialog; the "继续" listener does nothing, so the update keeps
			// running.
			YileUtil.showMyAlert(this, "提示", "资源尚未加载完毕,是否退出？", "继续", new View.OnClickListener(){				
				@Override
				public void onClick(View v) {
				}
			}, "退出", new View.OnClickListener(){				
				@Override
				public void onClick(View v) {
					UpdateActivity.finishInstance();
					System.exit(0);
				}
			});
		}
		return false;
	}
	
	
	/**
	 * Final step of every path, posted to the UI thread because it is reached from HTTP and unzip
	 * callbacks; it fills the bar, starts AppActivity with a fade, drops the background bitmap and
	 * finishes this activity.
	 */
	private void enterToGame(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {				
				setProgressValue(100);
				Intent intent = new Intent(sActivity,AppActivity.class);    
	        	startActivity(intent);
	        	overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
	        	loginbg.setImageBitmap(null);
	        	UpdateActivity.finishInstance();
			}
		});
	}
	
	private void updateVersionText(){
		// Reloads the stored asset version, keeping the current value as the default when nothing
		// is stored.
		assetsCode = YileUtil.getStringForKey(this, "android-assets-version", assetsCode);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				textGameVersion.setText("游戏:" + versionName);
				// For example, assetsCode "0" with versionName "1.2" shows "资源:1.2".
				if("0".equals(assetsCode)){
					textResVersion.setText("资源:" + versionName);
				}else{
					textResVersion.setText("资源:" + assetsCode);
				}				
			}
		});
	}
	
	private void setProgressValue(final int value){
		// Posted to the UI thread so the download callbacks can call it; value is final so the
		// Runnable can capture it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {			
				progressUpdate.setProgress(value);		
			}
		});
	}
	
	//开始游戏更新
	private void startGameUpdate(){
		try {
			// If any of these named strings is missing, getString throws and the outer catch
			// enters the game.
			int skuid = sActivity.getResources().getIdentifier("app_sku", "string", sActivity.getPackageName());
			int urlid = sActivity.getResources().getIdentifier("userlogin_url", "string", sActivity.getPackageName());
			int pidid = sActivity.getResources().getIdentifier("platform_id", "string", sActivity.getPackageName());
			int ptagid = sActivity.getResources().getIdentifier("platform_tag", "string", sActivity.getPackageName());
			// A GET to the configured base URL plus "/appinfo", with the device and version fields
			// as query parameters.
			String url = getString(urlid) + "/appinfo";
			
			RequestParams params = new RequestParams();
			params.put("sku",getString(skuid));
			params.put("versionName", versionName);
			params.put("versionCode", versionCode);
			params.put("assetVersion", assetsCode);
			params.put("deviceOs", android.os.Build.VERSION.RELEASE);
			params.put("deviceVender", android.os.Build.MANUFACTURER);
			params.put("deviceId", YileUtil.getUUID(this));
			params.put("idfa", YileUtil.getUUID(this));
			params.put("deviceType", android.os.Build.MODEL);
			params.put("pid", getString(pidid));
			params.put("ptag", getString(ptagid));
			Log.d(TAG,"startGameUpdate");
			
			// Only a JSON object reply with code 0 can lead to an update; array replies, failures,
			// other codes and parse errors all enter the game.
			asyncClient.get(url, params, new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode,Header[] headers, JSONObject jsonObject) {     					
					try {
						int code =  jsonObject.getInt("code");
						if(code == 0){
							JSONObject resource = null;
							// When "data" is absent, updateUrl and assetUrl keep their earlier
							// static values.
							if (!jsonObject.isNull("data")) {
								JSONObject data = jsonObject.optJSONObject("data");
								updateUrl = data.optString("updateUrl");
								assetUrl = data.optString("assetUrl");
								resource = data.optJSONObject("resources");
							}
							
							// A new client takes priority over assets; an asset check needs both
							// assetUrl and a resources object.
							if (updateUrl.length() > 0) {
								startDownNewClient(updateUrl);
							}else if(assetUrl.length() > 0 && resource != null){
								checkAssetsUpdate(resource);
							}else{
								enterToGame();
							}						
						}else{
							enterToGame();
						}	
						
					} catch (Exception e) {
						e.printStackTrace();
						enterToGame();
					}					
				}

				@Override
				public void onFailure(int statusCode,Header[] headers, Throwable throwable, JSONObject errorResponse) {
					enterToGame();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					enterToGame();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
					enterToGame();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
					enterToGame();
				}
			});		
		}catch (Exception e){
			e.printStackTrace();
			enterToGame();
		}	
	}
	
	//检查资源更新 
	private void checkAssetsUpdate(JSONObject resource) {
		// Compares the server's asset version with the stored one and, when they differ, fills
		// updateList; it then downloads, prompts, or records the version and starts the game.
		try {
			File file = new File(getFilesDir().getAbsolutePath()+"/upd");
		    String lastVersionName = YileUtil.getStringForKey(this, "android-version-name", "");
		    // After an app version change, files/upd is wiped and the asset version reset to "0",
		    // so downloads made under another app version are discarded and every file is compared
		    // afresh.
		    if(!versionName.equals(lastVersionName)){

		        if(!file.exists()){  
		    	  file.mkdirs(); 
		        }else{
		        	deleteFile(file); 
		        	file.mkdirs();
				}
		        YileUtil.setStringForKey(this, "android-assets-version", "0");
		        assetsCode = "0";
		    }
		    // Written after the comparison, so the wipe happens only on the first run of a new app
		    // version.
		    YileUtil.setStringForKey(this, "android-version-name", versionName);
		    // getString throws JSONException when "assets_version" is missing, which the outer
		    // catch turns into entering the game.
		    targetAssets= resource.getString("assets_version");
		    if(targetAssets == null){
		    	targetAssets = assetsCode;
		    }
		    
		    //有新资源
		    if (!targetAssets.equals(assetsCode)) {
		    	fileSize = 0;
		    	currentSize = 0;
		    	// Path-to-md5 map of every file now under files/upd, subfolders included; null
		    	// when the folder does not exist.
		    	Map<String, String> md5List = getDirMD5(file,true);
		    	JSONArray jsonArray = resource.getJSONArray("md5list");
			    try {
                    // Server entries whose filename and md5 both match an entry in the bundled
                    // update.json are dropped, because the package already carries them; if the
                    // asset cannot be opened, the IOException leaves the server list whole.
                    InputStream is = getAssets().open("update.json");
                    if (is.available() > 0) {
                        byte[] buffer = new byte[is.available()];
                        is.read(buffer);
                        is.close();
                        String ret = new String(buffer);
                        JSONObject jsonObject = new JSONObject(ret);
                        JSONArray localMd5List =  jsonObject.optJSONArray("md5list");
                        	for(int i = 0; i < localMd5List.length(); i++){
                    			for(int j = 0; j < jsonArray.length(); j++){
                    				if(localMd5List.getJSONObject(i).getString("md5").equals(jsonArray.getJSONObject(j).getString("md5"))
                    						&& localMd5List.getJSONObject(i).getString("filename").equals(jsonArray.getJSONObject(j).getString("filename"))){
                    					// jsonArrayRemove's result replaces the list, and the
                    					// break limits each local entry to removing one server
                    					// entry.
                    					jsonArray = YileUtil.jsonArrayRemove(jsonArray, j);
                    					break;               				}
                    			}      			 
                        	}                      	
                        Log.d(TAG,jsonArray.toString());                            
                     }
			    } catch (IOException e) {
			    	e.printStackTrace();
			    }
			    // A server file is queued when no local path contains its filename, or when a
			    // matching local file's md5 is not contained in the server md5.
			    for(int i = 0; i < jsonArray.length(); i++){
				    boolean isExist = false;
				    JSONObject jObject = jsonArray.getJSONObject(i);
				    String filename = jObject.getString("filename");
				    String md5 = jObject.getString("md5");
				    if(md5List != null){
					    Iterator<Map.Entry<String, String>> it = md5List.entrySet().iterator();
				        while (it.hasNext()) {
				            Map.Entry<String, String> mapEntry = it.next();
				            // Matching is by substring of the full path, e.g. "res/a.png" matches
				            // ".../upd/res/a.png", so one filename may be checked against several
				            // files.
				            if (mapEntry.getKey().contains(filename)){
				                 isExist = true;
				                 if(!md5.contains(mapEntry.getValue())){
				                	 updateList.put((assetUrl+filename), jObject.getString("size"));
		            	             fileSize += Integer.parseInt(jObject.getString("size"));
				                 }
				             }
				         }
				     }
				     if(!isExist){
			    	     updateList.put((assetUrl+filename), jObject.getString("size"));
		    	         fileSize += Integer.parseInt(jObject.getString("size"));
				     }
			    }
			      
		     }else{
			    Log.d(TAG,"当前已是最新资源");
			    enterToGame();
			    return;
		     }		
		} catch (JSONException e) {
			e.printStackTrace();
			enterToGame();
			return;
		}
		// Downloads start at once on Wi-Fi or after an earlier acceptance; otherwise a dialog
		// shows the total size.
		if(updateList.size()>0){	
            if(updateAlert || isWifiOpen()){
            	startDownNewAssets(resource);            	
            }else{
            	String filetips = "是否立即下载";
            	// Example: fileSize 1536000 gives 1.46484 MB, times 100 is 146.48, rounded 146, so
            	// "1.46MB"; 512000 bytes gives "500.0KB".
            	if(fileSize <  1024 *1024){
						float ksize = fileSize / 1024.0F;
						ksize = Math.round(ksize * 100 )/100.0F;
						filetips += ksize + "KB更新？";
					}else{
						float msize = fileSize / 1024.0F / 1024.0F;
						msize = Math.round(msize * 100 )/100.0F;
						filetips += msize + "MB更新？";
					}
				YileUtil.showMyAlert(this,"更新至" + targetAssets + "版本",filetips,"更新",new View.OnClickListener(){
					@Override
					public void onClick(View v) {
					updateAlert = true;
					sActivity.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							startDownNewAssets(resource);
				
						}
					});
				}
			},"退出",new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					UpdateActivity.finishInstance();
					System.exit(0);
				}
			});

		}
		}else{
			// Every listed file is already present and matching, so the target version is recorded
			// without downloading.
			Log.d(TAG,"已更新到最新资源");
			YileUtil.setStringForKey(this, "android-assets-version", targetAssets);
			assetsCode = targetAssets;
			enterToGame();
		} 
	}

	
	//资源更新
	private void  startDownNewAssets(final JSONObject resource){
		// Downloads only the first entry of updateList per call, in HashMap order; callers invoke
		// it only while updateList is non-empty, since it.next() throws on an empty map.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Iterator<Map.Entry<String, String>> it = updateList.entrySet().iterator();
				Map.Entry<String, String> entry = it.next();
				final String downurl = entry.getKey();
				DecimalFormat sizeFormat=new DecimalFormat("##0.0"); 
				// The size is logged in MB to one decimal, e.g. "2097152" becomes "2.0".
				String size = sizeFormat.format(Float.parseFloat(entry.getValue())/1024.0F/1024.0F);
				Log.d(TAG,"正在下载"+downurl.substring(downurl.lastIndexOf("/")+1)+"...文件大小为"+size+"MB...");

				// The ".*" pattern lets any content type through the binary handler.
				String[] allowedContentTypes = new String[] { "image/png", ".*" };
				asyncClient.get(downurl, new BinaryHttpResponseHandler(allowedContentTypes) {
					@Override
					public void onSuccess(int statusCode, Header[] headers,	byte[] fileData) {
						BufferedOutputStream bos = null;
						FileOutputStream fos = null;
						try {
							// The part of the URL after assetUrl becomes the path under files/upd,
							// e.g. "res/a.png" is saved as files/upd/res/a.png.
							String filePath = sActivity.getFilesDir().getAbsolutePath() + "/upd/" + downurl.split(assetUrl)[1];
							Log.d(TAG, "path = "+filePath);
						    File target = new File(filePath);  
							// An old copy is deleted before being recreated; otherwise missing
							// parent folders are created first.
							if (target.exists()) { 
							    target.delete();
							}else{
							    File filedirs = new File(filePath.substring(0, filePath.lastIndexOf("/")));  
							    if (!filedirs.exists()){ 
							    	filedirs.mkdirs();  
								}  
							}
							target.createNewFile(); 
							fos = new FileOutputStream(target);  
							bos = new BufferedOutputStream(fos);  
							bos.write(fileData);
							// The size is counted and the URL removed only after a successful
							// write, so an exception leaves the URL queued.
							currentSize += Integer.parseInt(entry.getValue());
                            updateList.remove(downurl);
                          
                            // Archives are only queued here and are unpacked after the last
                            // download.
                            if(filePath.indexOf("libcocos2dlua.zip") >= 0){
                            	unzipList.add(filePath);
                            }
						} catch (Exception e) {
							e.printStackTrace();
						}finally{  
							try {
								if (bos != null) {
									bos.flush();
									bos.close();		
								}
								
								if(fos != null){
									fos.flush();
									fos.close();
								}	
							} catch (IOException e) {
								e.printStackTrace();
							}
							// Decided after the streams close: a URL still queued means the write
							// failed, more entries start the next download, and an empty list
							// moves on to unpacking.
							if(updateList.containsKey(downurl)){
								onFailure(statusCode, headers, fileData, null);
							}else if(updateList.size()>0){
								startDownNewAssets(resource);
							}else{
								checkUnZipPackage();
							}
						}
					}	

					@Override
					public void onFailure(int statusCode, Header[] headers,byte[] fileData, Throwable error) {
						Log.d(TAG,"文件"+downurl.substring(downurl.lastIndexOf("/")+1)+"下载失败");
						// Retry reruns the whole check, which rehashes files/upd, so files already
						// written with a matching md5 are not queued again.
						YileUtil.showMyAlert(sActivity, "提示", "资源下载失败,是否重试？", "重试", new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								checkAssetsUpdate(resource);
							}
						}, "退出", new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								UpdateActivity.finishInstance();
								System.exit(0);
							}
						});
					}
					
					public void onProgress(long bytesWritten, long totalSize) {
						 // Maps overall progress onto 7 to 93, e.g. fileSize 1000, currentSize 400
						 // and bytesWritten 100 give 0.5 × 86 + 7 = 50.
						 setProgressValue((int)(((float)(currentSize + bytesWritten)/fileSize)*86) + 7);			}
				});	
			}
		});
	}
	
	/* 在浏览器中打开新客户端的下载地址 */
	private void startDownNewClient(final String url) {
		// Opens the client URL with an ACTION_VIEW intent; only update or exit is offered, so the
		// game is not entered on this path.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				YileUtil.showMyAlert(sActivity, "检查到游戏更新", "是否立即下载更新包？", "更新", new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						sActivity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
					            Uri uri = Uri.parse(url);    
					            Intent intent = new Intent(Intent.ACTION_VIEW, uri);    
					            startActivity(intent);	
							}
						});
					}
				},"退出", new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						UpdateActivity.finishInstance();
						System.exit(0);
					}
				});
			}
		});
	}
	
    
    @Override
	protected void onResume() {
		super.onResume();	
		// Hides the system UI again each time the activity returns to the foreground.
		YileUtil.hideSystemUi(this);
	}
    
    @Override
	protected void onPause() {
		super.onPause();
	}

    /**
     * True only when the active network is Wi-Fi; no service or no active network gives false.
     */
    private boolean isWifiOpen(){
    	boolean isWifi = false;
		ConnectivityManager netManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);  
        if (netManager != null) {
        	NetworkInfo networkInfo = netManager.getActiveNetworkInfo();
        	if(networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
        		isWifi = true;
			}
		}
        return isWifi;
    }
    
    //更新解压缩
    private void checkUnZipPackage(){
    	// Unpacks one archive per call on a new thread, then calls itself again, so archives are
    	// handled in order and the version is saved only after the list empties.
    	if(unzipList.isEmpty()){
    		Log.d(TAG, "已更新到最新资源");
			YileUtil.setStringForKey(this, "android-assets-version", targetAssets);
			assetsCode = targetAssets;
			enterToGame();
    	}else{
    		new Thread(){       	  
            	@Override
                public void run(){              	
                	String filePath = unzipList.get(0);
                	// Entries are extracted into the folder that holds the archive.
                	String outputDirectory=filePath.substring(0, filePath.lastIndexOf("/"));
                	try { 
    		            File inputfile = new File(filePath); 
    		            InputStream inputStream=new FileInputStream(inputfile);
    					ZipInputStream zipInputStream=new ZipInputStream(inputStream);
    		            ZipEntry zipEntry=zipInputStream.getNextEntry();
    		            // One 1 MiB buffer is reused for every entry; the inner loop reads until
    		            // the current entry ends.
    		            byte[] buffer = new byte[1024*1024];
                    	while(zipEntry!=null){
                    		String entryName = zipEntry.getName();
                    		if (!zipEntry.isDirectory()){
        						// resolveZipEntry throws for entries that resolve outside
        						// outputDirectory, sending control to the catch.
        						File file=resolveZipEntry(outputDirectory, entryName);
        						file.getParentFile().mkdirs();
        						file.createNewFile();
        						FileOutputStream fileOutputStream=new FileOutputStream(file);
        						int count;
        						while ((count=zipInputStream.read(buffer))>0) {
    	    						fileOutputStream.write(buffer,0, count);
    	    					}
        						fileOutputStream.close();
    						}else{
    							File fileDirectory=resolveZipEntry(outputDirectory, entryName);
    							fileDirectory.mkdir();
        					}
                    		zipEntry = zipInputStream.getNextEntry();
                    		
    					} 	
    					zipInputStream.close();
                        // Removed only after a full extraction, so a failure leaves the archive at
                        // index 0.
                        unzipList.remove(0);
    					checkUnZipPackage();
    				} catch (Exception e) { 
    					// Without the archive the next check fetches it again, and it is unpacked then.
    					new File(filePath).delete();
    					// The worker thread cannot show dialogs, so the alert is posted to the UI
    					// thread.
    					runOnUiThread(new Runnable() {
    						@Override
    						public void run() {
    							YileUtil.showMyAlert(UpdateActivity.this, "提示", "资源解压失败,请重新打开游戏", "退出", new View.OnClickListener() {
    								@Override
    								public void onClick(View v) {
    									UpdateActivity.finishInstance();
    									System.exit(0);
    								}
    							}, null, null);
    						}
    					});
    				}            		
                
                }
            }.start();
    		
    	}

    }
    
    /**
     * Both paths are made canonical so ".." segments are resolved; "../x" from base /a/upd becomes
     * /a/x and is rejected, and the separator check stops /a/upd2/x from passing as inside /a/upd.
     */
    private static File resolveZipEntry(String outputDirectory, String entryName) throws IOException {
        File base = new File(outputDirectory).getCanonicalFile();
        File target = new File(base, entryName).getCanonicalFile();
        if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Zip entry outside of target directory: " + entryName);
        }
        return target;
    }
    
    /**
     * Deletes depth first, children before their folder, because File.delete fails on a non-empty
     * directory; a path that does not exist is left alone.
     */
    private void deleteFile(File file){  
        if (file.isFile()){
            file.delete();  
            return;
        }else if(file.isDirectory()){  
            File[] childFiles = file.listFiles();  
            if (childFiles == null || childFiles.length == 0) {  
                file.delete();  
                return;
            }  
            for (int i = 0; i < childFiles.length; i++) {  
                deleteFile(childFiles[i]);  
            }  
            file.delete();  
        }
    } 
    
    /**
     * Returns null for a non-directory, which checkAssetsUpdate treats as having no local files;
     * keys are full paths, and files whose md5 is null are left out.
     */
    private static Map<String, String> getDirMD5(File file,boolean listChild) {
        if(!file.isDirectory()){
            return null;
        }
        Map<String, String> map = new HashMap<String, String>();
        String md5;
        File files[] = file.listFiles();
        for(int i=0;i<files.length;i++){
            File f = files[i];
            // With listChild false, subfolders are passed to getFileMD5 instead of being searched.
            if(f.isDirectory() && listChild){
                 map.putAll(getDirMD5(f,listChild));
            }else{
                 md5 = YileUtil.getFileMD5(f);
                 if(md5 != null){
                      map.put(f.getPath(), md5);
                 }
            }
        }
         return map;
    }
}
