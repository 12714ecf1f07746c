/*
 * Stand-in for the Cordova 2.x Android API (the host program that loads this project's plugins).
 * Only the members this project calls; see README.md.
 */
package org.apache.cordova;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.PluginManager;

/** A web page with its own plugins; its context must be the CordovaInterface. */
public class CordovaWebView extends WebView {

	public final PluginManager pluginManager;

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	public CordovaWebView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		pluginManager = new PluginManager(this, (CordovaInterface) context);
		addJavascriptInterface(pluginManager, "_cordovaNative");
	}

	public void sendJavascript(final String statement) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				evaluateJavascript(statement, null);
			}
		});
	}

	public void postMessage(String id, Object data) {
		pluginManager.postMessage(id, data);
	}
}
