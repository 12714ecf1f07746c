/*
 * Stand-in for the Cordova 2.x Android API (the host program that loads this project's plugins).
 * Only the members this project calls; see README.md.
 */
package org.apache.cordova.api;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

/** Answers a page's plugin call once, as JavaScript run on that page. */
public class CallbackContext {

	private final String callbackId;
	private final CordovaWebView webView;
	private boolean finished;

	public CallbackContext(String callbackId, CordovaWebView webView) {
		this.callbackId = callbackId;
		this.webView = webView;
	}

	public void success() {
		answer(true, "null");
	}

	public void success(String message) {
		answer(true, JSONObject.quote(message));
	}

	public void success(JSONObject message) {
		answer(true, message.toString());
	}

	public void error(String message) {
		answer(false, JSONObject.quote(message));
	}

	private synchronized void answer(boolean success, String message) {
		if (finished) {
			return;
		}
		finished = true;
		webView.sendJavascript("cordova.callbackFromNative(" + JSONObject.quote(callbackId) + ","
				+ success + "," + (success ? 1 : 9) + "," + message + ",false);");
	}
}
