package bingo.touch.core.refect;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import bingo.touch.core.AnimationManager;
import bingo.touch.core.AnimationType;
import bingo.touch.core.PairAnimation;

import java.util.HashMap;
import java.util.Stack;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONObject;

/**
 * The activity of the app: a stack of web pages, each a CordovaWebView with its own plugins,
 * the current one shown in appView.
 */
public class BTActivity extends Activity implements CordovaInterface {

	public PropertyHelper propertyHelper;
	public FrameLayout root;
	public CordovaWebView appView;
	public Stack<PageInfo> pageStack = new Stack<PageInfo>();
	public boolean isFirstWebview = true;

	private HashMap<String, Object> runtimeVariables = new HashMap<String, Object>();
	private CordovaPlugin activityResultCallback;
	private ProgressDialog spinnerDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Config.init(this);
		root = new FrameLayout(this);
		setContentView(root);
		startSetting();
	}

	/**
	 * Reads the settings: the meta-data of the manifest's application.
	 */
	public void startSetting() {
		try {
			propertyHelper = new PropertyHelper(getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA).metaData);
		} catch (PackageManager.NameNotFoundException e) {
			propertyHelper = new PropertyHelper(null);
		}
	}

	/**
	 * Loads the first page, with its params.
	 */
	public void loadUrl(String url, JSONObject params) {
		appView = createWebView();
		root.addView(appView);
		appView.loadUrl(url);
		pageStack.add(new PageInfo(appView, url, params, null, AnimationType.left.name()));
	}

	public CordovaWebView createWebView() {
		CordovaWebView webView = new CordovaWebView(this);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				showPage((CordovaWebView) view);
			}
		});
		return webView;
	}

	/**
	 * Makes the page on top of the stack the current one once it has loaded: it slides in and
	 * the old page is hidden.
	 */
	private void showPage(CordovaWebView webView) {
		PageInfo top = pageStack.isEmpty() ? null : pageStack.lastElement();
		if (webView == appView || top == null || top.getWebView() != webView) {
			return;
		}
		final CordovaWebView oldView = appView;
		PairAnimation pairAnimation = AnimationManager.getPairAnimation(this,
				AnimationType.valueOf(top.getSlideType()), false);
		pairAnimation.getOutAnimation().setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				oldView.setVisibility(View.GONE);
			}
		});
		appView = webView;
		webView.requestFocus();
		webView.startAnimation(pairAnimation.getInAnimation());
		oldView.startAnimation(pairAnimation.getOutAnimation());
	}

	/**
	 * Hands a message to the current page's plugins.
	 */
	public void postMessage(String id, Object data) {
		appView.postMessage(id, data);
	}

	public void setRuntimeVariable(String key, Object value) {
		runtimeVariables.put(key, value);
	}

	public Object getRuntimeVariable(String key, Object defaultValue) {
		Object value = runtimeVariables.get(key);
		return value != null ? value : defaultValue;
	}

	public void startSpinner(String title, String message) {
		stopSpinner();
		spinnerDialog = ProgressDialog.show(this, title, message, true, true);
	}

	public void stopSpinner() {
		if (spinnerDialog != null && spinnerDialog.isShowing()) {
			spinnerDialog.dismiss();
		}
		spinnerDialog = null;
	}

	@Override
	public void onDestroy() {
		stopSpinner();
		super.onDestroy();
	}

	public Activity getActivity() {
		return this;
	}

	public void setActivityResultCallback(CordovaPlugin plugin) {
		activityResultCallback = plugin;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (activityResultCallback != null) {
			activityResultCallback.onActivityResult(requestCode, resultCode, intent);
		}
	}
}
