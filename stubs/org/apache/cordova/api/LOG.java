/*
 * Stand-in for the Cordova 2.x Android API (the host program that loads this project's plugins).
 * Only the members this project calls; see README.md.
 */
package org.apache.cordova.api;

import android.util.Log;

public class LOG {

	public static void d(String tag, String message) {
		Log.d(tag, message);
	}
}
