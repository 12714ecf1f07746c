/*
 * Starts the hybrid web app and shows a timed splash screen over it. onCreate picks the start URL:
 * the configured default, or a "startUrl" extra from the launching intent together with any
 * "extraParams" entries. It also stores an "accessToken" extra as a runtime variable, then loads
 * the URL and shows a spinner. When startSetting runs, a SplashDialog built from the static
 * startImage is shown. After the configured time it is dismissed and the spinner is stopped.
 * onDestroy also dismisses the dialog, so it does not outlive the activity.
 */
package bingo.touch.core.refect;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import bingo.touch.core.SplashDialog;

import java.util.Map;

import org.apache.cordova.Config;
import org.json.JSONException;
import org.json.JSONObject;

public class BTLinkActivity extends BTActivity {
	
	/**
	 * Assigned on the UI thread by showCustomSplashScreen and set back to null when dismissed, so
	 * a non-null value means a dialog may still be open.
	 */
	public SplashDialog customSplashDialog;
	
	/**
	 * Static, so one image is shared by every instance; it is handed to each SplashDialog that is
	 * created.
	 */
	public static Bitmap startImage;
    
    /**
     * Called when the activity is first created.
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = Config.getStartUrl();
        Bundle extras = getIntent().getExtras();
        JSONObject params = new JSONObject();
        if (extras != null) {
            // "extraParams" is only read when a "startUrl" extra is also present; without one the
            // default URL is loaded with empty params.
            if(extras.getString("startUrl") != null) {
	            url = extras.getString("startUrl");
	            if(extras.get("extraParams")!=null){
	            	// Unchecked cast: the extra is assumed to hold a Map. Entries are copied one
	            	// by one; a JSONException stops the copy, keeps the entries already put, shows
	            	// a toast, and the page still loads.
	            	Map<String,Object> outParams = (Map<String,Object>)extras.get("extraParams");
	                try {
	                		for(String key : outParams.keySet()){
	                			params.put(key,outParams.get(key));
	                		}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(this, "传入的参数格式不正确", Toast.LENGTH_SHORT).show();
					}
	            }
            }
            // The token is read whether or not a start URL was passed.
            if(extras.getString("accessToken") !=null) {
            	super.setRuntimeVariable("SSO_ACCESSTOKEN",extras.getString("accessToken"));
            }
        }
        super.loadUrl(url,params);
        // The spinner stays up until the splash timer in showCustomSplashScreen calls stopSpinner.
        super.startSpinner("", "应用启动中");
    }
    /**
     * sso token 传递
     * @param accessToken
     */
    public void setSSOToken(String accessToken){
    	super.setRuntimeVariable("SSO_ACCESSTOKEN",accessToken);
    }
    /**
     * 重新获取token
     */
    public void refreshAccessToken(){
    	
    }
	@Override
	public void startSetting() {
		super.startSetting();
		// Time in milliseconds from the "splashscreenTime" property, 3000 when it is not set.
		int splashTime = propertyHelper.getIntegerProperty("splashscreenTime", 3000);
		showCustomSplashScreen(splashTime);
	}
	
	 /**
     * Removes the custom Splash Dialog. 
     */
    public void removeCustomSplashScreen() {
        // Skipped while the activity is finishing; onDestroy then dismisses the dialog instead.
        if(!this.isFinishing()) {
        	if (customSplashDialog != null && customSplashDialog.isShowing()) {
	            customSplashDialog.dismiss();
	            customSplashDialog = null;
	        }
        }
    }

    /**
     * Left during the splash: the splash goes with the activity.
     */
    @Override
    public void onDestroy() {
        if (customSplashDialog != null) {
            customSplashDialog.dismiss();
            customSplashDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Shows the custom Splash Dialog.
     * @param time Length of time to show the splash for
     */
    protected void showCustomSplashScreen(final int time) {
    	final BTLinkActivity that = this;
    	// The dialog is built on the UI thread, and the Handler is created inside this run, so it
    	// posts to the main looper.
    	this.runOnUiThread(new Runnable() {
            public void run() {
            	customSplashDialog = new SplashDialog(that,"",startImage);
            	customSplashDialog.showSplashScreen();
            	// After the given milliseconds, the splash is removed and the spinner stopped; if
            	// the activity is finishing by then, only the spinner call has effect.
            	new Handler().postDelayed(new Runnable() { 
            		public void run() { 
            			removeCustomSplashScreen();
            			that.stopSpinner();
            			} 
            		}, time);
            	}
        });
    }

}
