/*
 * Stand-in for the Cordova 2.x Android API (the host program that loads this project's plugins).
 * Only the members this project calls; see README.md.
 */
package org.apache.cordova.api;

import android.app.Activity;

public interface CordovaInterface {

	Activity getActivity();

	/** The plugin that gets the activity's next results. */
	void setActivityResultCallback(CordovaPlugin plugin);
}
