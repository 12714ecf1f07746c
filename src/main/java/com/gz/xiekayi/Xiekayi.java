/*
 * Exposes two Cordova actions, readXiekayi and writeXiekayi, to the web layer. Each execute call
 * wraps the activity captured in initialize in a XiekayiUtils, runs the read or write, and passes
 * the JSON result to the success callback. Any exception becomes an error callback carrying its
 * message.
 */
package com.gz.xiekayi;

import android.content.Context;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Xiekayi extends CordovaPlugin {

	public static final String ACTION_XIEKAYI_READ = "readXiekayi";
	public static final String ACTION_XIEKAYI_WRITE = "writeXiekayi";
	
	public Context myContext;
	
    @Override  
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {  
        myContext=this.cordova.getActivity();
        System.out.println("myContext" + myContext);
        
        
    }  
	
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		// A new helper per call still shares reader state, because its ECard comes from a
		// singleton.
		XiekayiUtils xiekayiUtils= new XiekayiUtils(myContext);
		try{
			if (ACTION_XIEKAYI_READ.equals(action)) {
				System.out.println("================");
				JSONObject json = xiekayiUtils.readCard();
				System.out.println("obj------------->" + json);
				callbackContext.success(json);
			} else if (ACTION_XIEKAYI_WRITE.equals(action)) {
				// The first argument must be an object with string fields ICCID and IMSI; a
				// missing field makes getString throw, and the catch below reports it.
				JSONObject arg_object = args.getJSONObject(0);
				String ICCID=arg_object.getString("ICCID");
				String IMSI=arg_object.getString("IMSI");
				System.out.println("ICCID:" + ICCID);
				System.out.println("IMSI:" + IMSI);
				JSONObject json = xiekayiUtils.writeCard(ICCID,IMSI);
				callbackContext.success(json);
			} 
		}catch (Exception e) {
			callbackContext.error(e.getMessage()); // error callback
		}
		// Returns true for every action, so an unrecognised action gets no callback at all.
		return true;
	}
}
