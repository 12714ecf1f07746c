package com.gz.bluetooth;

import android.app.Activity;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin for the ID-card readers: XinTong and YiShu, over Bluetooth (args[0] the reader's
 * address) or OTG.
 */
public class IdCardReader extends CordovaPlugin {

	public static final String ACTION_XINTONG_READ = "readCardXinTong";
	public static final String ACTION_XINTONG_OTG_READ = "readCardXinTongOTG";
	public static final String ACTION_YISHU_READ = "readCardYiShu";
	public static final String ACTION_YISHU_BLUETOOTH_READ = "readCardBlueTooth";
	public static final String ACTION_YISHU_OTG_READ = "readCardOTG";

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		Activity activity = cordova.getActivity();
		try {
			if (ACTION_XINTONG_READ.equals(action)) {
				new XinTongBluetooth(activity, callbackContext).readCardXinTong(args.optString(0));
			} else if (ACTION_XINTONG_OTG_READ.equals(action)) {
				new XinTongBluetooth(activity, callbackContext).readCardXinTongOTG();
			} else if (ACTION_YISHU_READ.equals(action)) {
				callbackContext.success(new YiShuBluetooth(activity).readCardYiShu(new JSONObject(), args.optString(0), callbackContext));
			} else if (ACTION_YISHU_BLUETOOTH_READ.equals(action)) {
				callbackContext.success(new YiShuBluetooth(activity).readCardBlueTooth(new JSONObject(), args.optString(0), callbackContext));
			} else if (ACTION_YISHU_OTG_READ.equals(action)) {
				callbackContext.success(new YiShuBluetooth(activity).readCardOTG(new JSONObject(), args.optString(0), callbackContext));
			} else {
				return false;
			}
		} catch (Exception e) {
			// whatever escapes a read, the error callback
			callbackContext.error(e.toString());
		}
		return true;
	}
}
