package bingo.touch.core.refect;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

/**
 * One page of the page stack: its web view, URL, params and how it slid in.
 */
public class PageInfo {

	private CordovaWebView webView;
	private String url;
	private JSONObject params;
	private String randomId;
	private String slideType;

	public PageInfo(CordovaWebView webView, String url, JSONObject params, String randomId, String slideType) {
		this.webView = webView;
		this.url = url;
		this.params = params;
		this.randomId = randomId;
		this.slideType = slideType;
	}

	public CordovaWebView getWebView() {
		return webView;
	}

	public JSONObject getParams() {
		return params;
	}

	public String getSlideType() {
		return slideType;
	}
}
