/*
 * Stand-in for the Cordova 2.x Android API (the host program that loads this project's plugins).
 * Only the members this project calls; see README.md.
 */
package org.apache.cordova.api;

import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * A page's plugins: each service named in config.xml is created on its first call, with cordova
 * and webView set before initialize. The page's JavaScript calls exec through the bridge object.
 */
public class PluginManager {

	private final CordovaWebView webView;
	private final CordovaInterface cordova;
	private final Map<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();

	public PluginManager(CordovaWebView webView, CordovaInterface cordova) {
		this.webView = webView;
		this.cordova = cordova;
	}

	@JavascriptInterface
	public void exec(String service, String action, String callbackId, String arguments) {
		CallbackContext callbackContext = new CallbackContext(callbackId, webView);
		try {
			CordovaPlugin plugin = getPlugin(service);
			if (!plugin.execute(action, new JSONArray(arguments), callbackContext)) {
				callbackContext.error("Invalid action: " + action);
			}
		} catch (JSONException e) {
			callbackContext.error(e.getMessage());
		} catch (ReflectiveOperationException e) {
			callbackContext.error("Class not found: " + service);
		}
	}

	public void postMessage(String id, Object data) {
		for (CordovaPlugin plugin : plugins.values()) {
			plugin.onMessage(id, data);
		}
	}

	private CordovaPlugin getPlugin(String service) throws ReflectiveOperationException {
		CordovaPlugin plugin = plugins.get(service);
		if (plugin == null) {
			String className = Config.getPluginClass(service);
			if (className == null) {
				throw new ClassNotFoundException(service);
			}
			plugin = (CordovaPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
			plugin.cordova = cordova;
			plugin.webView = webView;
			plugin.initialize(cordova, webView);
			plugins.put(service, plugin);
		}
		return plugin;
	}
}
