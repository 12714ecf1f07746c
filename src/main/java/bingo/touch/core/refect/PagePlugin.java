/*
 * Cordova plugin that lets web pages manage a stack of web views inside the hosting BTActivity.
 * "loadUrl" pushes a new web view. "back" pops the top one and animates back to the one below it.
 * Other actions return the current page's parameters, reload it, or report its URL. Pages live as
 * PageInfo entries in the activity's pageStack, whose last element is the current page. The
 * activity's appView is switched to whichever view is visible after a back. "loadUrl" and "back"
 * share one 500 ms debounce, and work that touches views is posted to the UI thread.
 */
package bingo.touch.core.refect;

import android.view.View;
import android.view.animation.Animation;

import bingo.touch.core.AnimationManager;
import bingo.touch.core.AnimationType;
import bingo.touch.core.PairAnimation;

import java.util.UUID;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagePlugin extends CordovaPlugin {

	/**
	 * Static, so it is shared by all plugin instances and by both "loadUrl" and "back": a back
	 * within 500 ms of a load is ignored too.
	 */
	private static long lastClickTime;
	private BTActivity activity = null;
	private String TAG = "PagePlugin";
	private int backFlag = 0;
	
	/**
	 * Unknown actions go to the superclass. The five handled ones always report true, even when a
	 * debounced call returns without touching the callback.
	 */
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if (action.equals("loadUrl")) {
			loadPage(args, callbackContext);
		} else if (action.equals("getPageParams")) {
			getPageParams(callbackContext);
		} else if (action.equals("back")) {
			loadBack(args,callbackContext);
		} else if (action.equals("refresh")) {
			refreshPage();
		} else if (action.equals("getCurrentUri")) {
			getUri(callbackContext);
		} else
			return super.execute(action, args, callbackContext);
		return true;
	}

	/**
	 * Example: with the last accepted call at 1000 ms, a call at 1300 gives 300, inside (0, 500),
	 * so it returns true and lastClickTime stays 1000; a call at 1600 gives 600 and is accepted. A
	 * difference of 0 or less is accepted as well.
	 */
	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		if (0 < timeD && timeD < 500) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	private void loadPage(JSONArray args, CallbackContext callbackContext) {
		if (isFastDoubleClick())
			return;
		try {
			JSONObject obj = args.getJSONObject(0);
			String url = obj.getString("url");
			final JSONObject data = obj.optJSONObject("params");
			// A fresh random id makes every opened page's URL distinct and is stored with the
			// page. "a.html" becomes "a.html?randomId=…" and "a.html?x=1" becomes
			// "a.html?x=1&randomId=…".
			final String randomId = UUID.randomUUID().toString();
			if (url.indexOf("?") > 0)
				url = url + "&randomId=" + randomId;
			else
				url = url + "?randomId=" + randomId;
			
			// optString yields "" when "slideType" is absent. Any value that AnimationType.valueOf
			// rejects, including "", falls back to "left".
			String slideType = obj.optString("slideType");
			try {
				AnimationType.valueOf(slideType);
			} catch (Exception ex) {
				LOG.d(TAG, "Cannot found this kind of AnimationType:" + slideType);
				slideType = "left";
			}
			activity = ((BTActivity) cordova);

			final String finalUrl = url;
			final String finalSlideType = slideType;
			cordova.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The new view is added to root and loaded. Its slide type is pushed with it
					// so that "back" can animate it away with the same type.
					CordovaWebView webView = activity.createWebView();
					activity.postMessage("isInputUrl", false);
					activity.root.addView(webView);
					webView.loadUrl(finalUrl);
					
					// store the Webview into stack
					activity.pageStack.add(new PageInfo(webView, finalUrl, data, randomId, finalSlideType));
					activity.isFirstWebview = false;
					LOG.d(TAG, "Current Webview Count:" + activity.pageStack.size());
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();			
			callbackContext.error(e.getMessage());
		}
				
	}

	private void loadBack(final JSONArray backArgs, CallbackContext callbackContext) {
		if (isFastDoubleClick())
			return;
		activity=(BTActivity)cordova;
		if (activity.isFinishing())
			return;
		LOG.d(TAG, "Page back,current size:" + activity.pageStack.size());
		// With one page or none left, "back" closes the activity, destroying the last web view
		// first.
		if (activity.pageStack.size() <= 1) {
			if (activity.pageStack.size() == 1) {
				activity.pageStack.pop().getWebView().destroy();
			}
			activity.getActivity().finish();
			return;
		} else {
			// The stack is popped before any animation, so the page below, prevWebView, is already
			// the top entry while the transition runs.
			final PageInfo currentPageInfo = activity.pageStack.pop();
			final CordovaWebView currentWebView = currentPageInfo.getWebView();
			final CordovaWebView prevWebView = activity.pageStack.lastElement().getWebView();
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The slide type of the page being left chooses the animation pair, so going
					// back mirrors how that page was opened.
					String slideType = AnimationManager.getOptSlideType(currentPageInfo.getSlideType());
					PairAnimation pairAnimation = AnimationManager.getPairAnimation(activity, AnimationType.valueOf(slideType), true);
					
					Animation inAnimation = pairAnimation.getInAnimation();
					Animation outAnimation = pairAnimation.getOutAnimation();
					inAnimation.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {

						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {

						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							// Only when the incoming animation ends does prevWebView become
							// appView. The first back argument is then run as JavaScript in it,
							// followed by setting window.callbackWakeUp to a random number. A
							// blank string is skipped, and a missing argument is only logged.
							activity.appView.setVisibility(View.GONE);
							prevWebView.setVisibility(View.VISIBLE);
							prevWebView.setFocusable(true);
							prevWebView.requestFocus();
							activity.appView = prevWebView;
							try {
		
								String callbackJs = backArgs.getString(0);
								if(!callbackJs.trim().equals("")){
									LOG.d(TAG, "excute:" + callbackJs);
										activity.appView.sendJavascript(callbackJs);
										activity.appView.sendJavascript("window.callbackWakeUp=" + Math.random());
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
					
					// The listener is attached before the animation starts, so its end callback is
					// not missed.
					prevWebView.startAnimation(inAnimation);
					
					outAnimation.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {

						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {

						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
	
							// The page that was left is detached from root and destroyed only
							// after its out animation finishes.
							activity.runOnUiThread(new Runnable() {
								public void run() {
									activity.root.removeView(currentWebView);
									currentWebView.removeAllViews();
									currentWebView.destroy();
								}
							});
						}
					});
					// appView still points at the page being left here, because it is reassigned
					// only in the incoming animation's end callback.
					activity.appView.startAnimation(outAnimation);
				}
			});
		}
	}

	private void getPageParams(CallbackContext callbackContext) {
		activity = (BTActivity) cordova;
		// Reads the top page's params, sending an empty object when it has none.
		PageInfo pageInfo = activity.pageStack.lastElement();
		if(pageInfo.getParams()!=null){
			callbackContext.success(pageInfo.getParams());
		}else{
			callbackContext.success(new JSONObject());
		}
	}

	private void refreshPage() {
		activity = (BTActivity) cordova;
		// The message is posted on the calling thread before the reload is queued on the UI
		// thread.
		activity.appView.postMessage("isRefresh", true);
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.appView.reload();
			}
		});
	}

	private void getUri(final CallbackContext cc) {
		activity = (BTActivity) cordova;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// The URL is read on the UI thread, so the callback is answered from there after
				// execute has already returned.
				cc.success(activity.appView.getUrl());
			}
		});
	}
}
