/*
 * Checks a remote JSON endpoint for a newer app version, offers the update, and can download and
 * launch an installer package. checkUpdate runs the request on a background thread at most once
 * per throttle window, fills the new-version fields and posts UPDATE_CHECKCOMPLETED.
 * downloadPackage streams the file from updateDownUrl into saveFolder on another thread and posts
 * progress, completion, cancel or error messages. updateHandler receives every message, calls the
 * matching callback on its own thread, and stores the current time as the last update time through
 * TmPush and the preferences. The worker threads and the handler share the version fields,
 * progress and the canceled flag.
 */
package com.soldaro.tmpush.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.soldaro.tmpush.Preferences;
import com.soldaro.tmpush.R;
import com.soldaro.tmpush.TmPush;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.json.JSONObject;

public class UpdateManager{
	/**
	 * Used for package info, preferences, dialogs and starting activities.
	 */
	private Context ctx;	
	
	private final static String LOG_TAG = "tmpush_autoUpdate";  
    /**
     * Message codes sent by the worker threads and dispatched in updateHandler.
     */
    private final static int UPDATE_CHECKCOMPLETED = 1;  
    private final static int UPDATE_DOWNLOADING = 2;  
    private final static int UPDATE_DOWNLOAD_ERROR = 3;  
    private final static int UPDATE_DOWNLOAD_COMPLETED = 4;  
    private final static int UPDATE_DOWNLOAD_CANCELED = 5;  
  
    public final static String UPDATE_SAVENAME = "tmpush.apk";  
    
    private String curVersion;  
    private int curVersionCode;
    
    private int newVersionCode;
    private String newVersion;  
    private String updateDownUrl;  
    private String updateInfo;  
  
    /**
     * Set by cancelDownload and checked by the download loop after each chunk is written.
     */
    private Boolean canceled;  
  
    /**
     * Percent of the content length read so far; the download thread writes it and the handler
     * reads it.
     */
    private int progress; 
      
    private String updateCheckUrl = "http://mail.pushupdates.example/check/update?p=android";  
    private String saveFolder = Environment.getExternalStorageDirectory() + "/Download/";
    
    private Preferences mPreferences; 
    /**
     * Static, so each constructor overwrites it for all instances with the value TmPush keeps; 0
     * means no time is recorded, which always allows a check.
     */
    private static long lastUpdateTime = 0;  
  
    private ProgressDialog updateProgressDialog;
    	
    public UpdateManager(Context context)  
    {  
        super();  
          
        ctx = context; 
        canceled = false;         
        // Must run before any check so that curVersion and curVersionCode are set for the
        // comparison.
        getCurVersion();  
        mPreferences = Preferences.getPreferences(ctx);
        lastUpdateTime = TmPush.getLastUpdateTime();
    }  
  
	public String getNewVersionName(){
		return newVersion;
	}
	
	public String getUpdateInfo(){
		return updateInfo;
	}
	
    private void getCurVersion()  
    {     
        String versionName; 
        int versionCode; 
        try  
        {  
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionName = pInfo.versionName;  
            versionCode = pInfo.versionCode;
        }  
        catch (PackageManager.NameNotFoundException e)  
        {  
            Log.e(LOG_TAG, "Get current version error!", e);  
            versionName = "1.1.1000";
            versionCode = 111000;
        }  
        
        curVersion = versionName; 
        curVersionCode = versionCode;
    }  
  
    private boolean checkUpdateTime(){
    	boolean isCheckUpdate = true;
    	if(lastUpdateTime!=0)
    	{
    		Date currDate = new Date();
    		// A check is allowed only when more than 600000000 ms (about 6.9 days) have passed
    		// since the recorded time; a gap of 500000000 ms returns false.
    		if(currDate.getTime() - lastUpdateTime > 600000000L){
    			isCheckUpdate = true;
    		}
    		else{
    			isCheckUpdate = false;
    		}
    	}
    	
    	return isCheckUpdate;
    }
    
    public void checkUpdate(){
    	if(checkUpdateTime()){
	    	// Reset before the thread starts, so a failed request reports no update.
	    	hasNewVersion = false;
	        new Thread(){
	            public void run(){
	                try{
	                    String verjson = NetHelper.httpStringGet(updateCheckUrl);
	                    // An empty body skips parsing and leaves the fields from any earlier check
	                    // in place.
	                    if(verjson.length() > 0){
	                    	try{
	                    		JSONObject json = new JSONObject(verjson);
	                        	JSONObject gduvJo = json.getJSONObject("gduv");
	                        	newVersionCode = gduvJo.getInt("verCode");
	                    		newVersion = gduvJo.getString("verName");
	                    		updateDownUrl = gduvJo.getString("downUrl");     
	                    		updateInfo = "";
	                    			                    		
	                    		// Any difference in name counts as new, even with a lower code;
	                    		// current 1.2 (code 120) against remote 1.1 (code 110) still sets
	                    		// hasNewVersion.
	                    		if(newVersionCode>curVersionCode || !newVersion.equalsIgnoreCase(curVersion)){
	                    			hasNewVersion = true;
	                    		}
	                    	}
	                    	catch(Exception ex){
	                    		// A malformed reply clears the fields but leaves hasNewVersion
	                    		// false.
	                    		newVersionCode = -1;
	                    		newVersion = "";
	                    		updateInfo = "";
	                    		updateDownUrl = "";
	                    	}
	                    }
	                }catch(Exception ex){
	                	Log.e(LOG_TAG, "Get last version error!", ex);  
	                }
	                // Sent even after an error, so the handler always runs and records the check
	                // time.
	                updateHandler.sendEmptyMessage(UPDATE_CHECKCOMPLETED);                  
	            }
	        }.start();
    	}
    } 
    
    public void update(){      
        Intent intent = new Intent(Intent.ACTION_VIEW);   
        // Opens the file the download thread wrote, so this only makes sense after
        // UPDATE_DOWNLOAD_COMPLETED.
        intent.setDataAndType(Uri.fromFile(new File(saveFolder, UPDATE_SAVENAME)), "application/vnd.android.package-archive");  
        ctx.startActivity(intent);  
    }  
      
    public void downloadPackage(){  
        new Thread(){  
            public void run(){  
                try{  
                    URL url = new URL(updateDownUrl);   
                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();  
                    conn.connect();  
                    int length = conn.getContentLength();  
                    InputStream is = conn.getInputStream();  
                      
                    new File(saveFolder).mkdirs();
                    File apkFile = new File(saveFolder, UPDATE_SAVENAME);  
                    // Any earlier package is removed before the new one is written.
                    if(apkFile.exists())  
                        apkFile.delete();    
                    FileOutputStream fos = new FileOutputStream(apkFile);               
                    int count = 0;  
                    byte buf[] = new byte[1024];    
                    do{       
                        int numread = is.read(buf);   
                        count += numread;  
                        // For example, 51200 of 102400 bytes gives 50; getContentLength returns -1
                        // when the server sends no length, and then the value comes out negative.
                        progress =(int)(((float)count / length) * 100);    
                        updateHandler.sendMessage(updateHandler.obtainMessage(UPDATE_DOWNLOADING));   
                        // A read of zero or less ends the loop as a completed download, and the
                        // handler then launches the installer.
                        if(numread <= 0)
                        {    
                        	//下载完成通知安装
                            updateHandler.sendEmptyMessage(UPDATE_DOWNLOAD_COMPLETED);   
                            break;    
                        }
                        fos.write(buf,0,numread);    
                    }while(!canceled);
                    // A cancel ends the loop and sends UPDATE_DOWNLOAD_CANCELED instead of the
                    // completed message, unless the last read had already reached the end of the
                    // stream, in which case both are sent.
                    if(canceled){
                    	updateHandler.sendEmptyMessage(UPDATE_DOWNLOAD_CANCELED); 
                    }
                    fos.close();   
                    is.close();   
                }catch(Exception e){  
                	Log.e(LOG_TAG, "Download last package error!", e);  
                    // The exception message becomes msg.obj, which the handler passes to
                    // downloadCompleted as the error text.
                    updateHandler.sendMessage(updateHandler.obtainMessage(UPDATE_DOWNLOAD_ERROR, e.getMessage()));  
                }  
                  
            }  
        }.start();  
    }  
      
    public void cancelDownload(){  
        canceled = true;  
    }  
      
    /**
     * A Boolean object that checkUpdate sets before its thread starts; the handler reads it when
     * the check message arrives.
     */
    private Boolean hasNewVersion;  
      
    /**
     * Created on the constructing thread, so all callbacks and dialogs run on that thread's
     * looper.
     */
    Handler updateHandler = new Handler(){  
        public void handleMessage(Message msg) {  
            switch (msg.what) {       
            	case UPDATE_CHECKCOMPLETED:
            		checkUpdateCompleted(hasNewVersion, newVersion);
            		break;
                case UPDATE_DOWNLOADING:  
                	downloadProgressChanged(progress);
                	break;     
                case UPDATE_DOWNLOAD_ERROR:  
                	downloadCompleted(false, (String) msg.obj);
                    break;
                case UPDATE_DOWNLOAD_COMPLETED:  
                	downloadCompleted(true, "");
                    break;                
                case UPDATE_DOWNLOAD_CANCELED: 
                	downloadCanceled();
                	break;
            }
            // Runs for every message, including each progress message, so the throttle time and
            // the saved preferences are refreshed throughout a download.
            lastUpdateTime = (new Date()).getTime();          
            TmPush.setLastUpdateTime(lastUpdateTime);
            SharedPreferences.Editor editor = mPreferences.getPreferences().edit();
    		TmPush.save(editor);        
    		editor.commit();
        }  
    };  
      
    public void checkUpdateCompleted(Boolean hasUpdate, CharSequence updateInfo){
    		// The second argument is the new version name, passed in as updateInfo and placed
    		// between the two message strings; the second button gets no listener.
    		if(hasUpdate){  
                DialogHelper.Confirm(ctx, 
                		ctx.getText(R.string.dialog_update_title),
                		ctx.getText(R.string.dialog_update_msg).toString() + updateInfo + ctx.getText(R.string.dialog_update_msg2).toString(),
                		ctx.getText(R.string.dialog_update_btnupdate),
                		new DialogInterface.OnClickListener(){
            				public void onClick(DialogInterface dialog, int which) {
            					// Opens a market search for the package name rather than
            					// installing the downloaded file.
            					Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://search?q=pname:com.soldaro.tmpush"));
            					ctx.startActivity(intent);
            				}
            			},
            			ctx.getText(R.string.dialog_update_btnnext),
                		null);
            
            } 
    }
    
    public void downloadProgressChanged(int progress){
    	// Progress is applied only while updateProgressDialog is set and showing; otherwise it is
    	// dropped.
    	if(updateProgressDialog!=null && updateProgressDialog.isShowing()){
			updateProgressDialog.setProgress(progress);  
		}  
    }
    
    public void downloadCompleted(Boolean success, CharSequence errorMsg){
    	if(updateProgressDialog!=null && updateProgressDialog.isShowing()){
			updateProgressDialog.dismiss(); 
		}
    	// Success launches the installer through update; failure offers a retry whose button
    	// starts downloadPackage again.
    	if(success)
    	{
    		update();
    	}
    	else{
    		DialogHelper.Confirm(ctx,
    				R.string.dialog_error_title,
    				R.string.dialog_downfailed_msg,
    				R.string.dialog_downfailed_btndown,
            		new DialogInterface.OnClickListener(){
        				public void onClick(DialogInterface dialog, int which) {
        					downloadPackage();
        				}
        			},
        			R.string.dialog_downfailed_btnnext,
            		null);
    	}
    }
    
    public void downloadCanceled(){
    }
}
