/*
 * Stand-in for the Cordova 2.x Android API (the host program that loads this project's plugins).
 * Only the members this project calls; see README.md.
 */
package org.apache.cordova.api;

import android.content.Intent;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {

	public CordovaInterface cordova;
	public CordovaWebView webView;

	/** Called once after the host has set cordova and webView. */
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
	}

	/** Returns false for an action the plugin does not know. */
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		return false;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	public Object onMessage(String id, Object data) {
		return null;
	}

	public void onDestroy() {
	}
}
