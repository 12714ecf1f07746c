/*
 * Exposes single sign-on to the web layer as a Cordova plugin: execute routes each action name to
 * a handler that answers through the CallbackContext. A password login stores the resulting
 * Authentication, its access token and the HTTP cookie store as runtime variables on the hosting
 * BTActivity. It also remembers the client id and secret it used. Logout, token refresh and the
 * two ticket requests read that stored Authentication back and build a fresh SSOClient with the
 * remembered credentials. They therefore only succeed after a login in the same process.
 */
package bingo.touch.plugins.sso;

import android.app.Activity;
import android.util.Log;

import bingo.sso.client.android.Authentication;
import bingo.sso.client.android.AuthenticationException;
import bingo.sso.client.android.LogoutException;
import bingo.sso.client.android.SSOClient;
import bingo.sso.client.android.SSOClientBuilder;
import bingo.sso.client.android.SingleSignOnException;
import bingo.sso.client.android.Token;
import bingo.sso.client.android.TokenException;
import bingo.sso.client.android.UserNamePasswordCredentials;
import bingo.sso.client.android.utils.HttpClientUtils;
import bingo.touch.core.refect.BTActivity;
import bingo.touch.core.utils.JsonSerializer;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.http.client.CookieStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @describe SSO
 */
public class SsoPlugin extends CordovaPlugin {

	private static String TAG = "SSOPlugin";
	private static String SSO_URL = "ssoServerUrl";
	private static String SSO_AUTHENTICATION = "SSO_AUTHENTICATION";
	private static String SSO_ACCESSTOKEN = "SSO_ACCESSTOKEN";
	/**
	 * Reassigned by every getSsoClient call; the handlers work with the instance that call returns
	 * rather than reading this field.
	 */
	private static SSOClient ssoClient = null;
	// the client of the last login, whose token the later calls present
	private static String loginClientId = "";
	private static String loginClientSecret = "";

	/**
	 * Unmatched action names fall through and still return true, so the bridge treats them as
	 * handled while the context is never answered.
	 */
	public boolean execute(String action, JSONArray args,
			CallbackContext context) throws JSONException {
		if (action.equals("login")) {
			ssoLogin(args, context);
		} else if (action.equals("logout")) {
			ssoLogout(args, context);
		} else if (action.equals("refreshToken")) {
			ssoRefreshToken(args, context);
		} else if (action.equals("loginTicket")) {
			ssoLoginTicket(args, context);
		} else if (action.equals("serviceTicket")) {
			ssoServiceTicket(args, context);
		}else if (action.equals("isLogined")) {
			isLogined(context);			
		}
		return true;
		
	}
	/**
	 * Answers with the strings "true" or "false", not booleans; the test is whether a stored
	 * Authentication of the right type exists.
	 */
	public void isLogined(CallbackContext context){
		if(getAuthentication() == null){
			context.success("false");
		}else{
			context.success("true");
		}
		
	}
	public void ssoLogin(JSONArray args, CallbackContext context)
			throws JSONException {

		// The first argument must be a JSON object carrying credential_type; getString throws
		// JSONException when the key is missing, and that propagates out of execute.
		JSONObject loginJO = args.getJSONObject(0);
		String type = loginJO.getString("credential_type");
		try {
			if (type.equalsIgnoreCase("password")) {
				UserNamePasswordCredentials credentials = new UserNamePasswordCredentials(
						loginJO.getString("username"),
						loginJO.getString("password"));
				// Each optional flag defaults to false when its key is absent, because has()
				// short-circuits before getBoolean is reached.
				credentials
						.markGetAppSpecifiedSecret(loginJO
								.has("get_spec_secret")
								&& loginJO.getBoolean("get_spec_secret"));
				credentials
						.markGetServiceTicket(loginJO
								.has("get_service_ticket")
								&& loginJO.getBoolean("get_service_ticket"));
				// The access token is always requested, since a successful login reads
				// auth.getAccessToken() below.
				credentials
						.markGetOauthAccessToken(true);

				Authentication auth;
				// A missing clientId or clientSecret becomes an empty string, which getSsoClient
				// replaces with its placeholder value.
				String clientId = loginJO.optString("clientId", "");
				String clientSecret = loginJO.optString("clientSecret", "");

				try {
					auth = getSsoClient(clientId, clientSecret).login(
							credentials);
					setAuthentication(auth);
					// The credentials are remembered only after login succeeds, so a failed
					// attempt keeps the previous client for later calls.
					loginClientId = clientId;
					loginClientSecret = clientSecret;
					setAccessToken(auth.getAccessToken().getId());
					// Hands the cookie store that HttpClientUtils holds after the login request to
					// other code through the runtime variable OauthCookieObject.
					setCookieStore(HttpClientUtils.cookieStore);
					context.success(JsonSerializer.toJSON(auth));
				} catch (AuthenticationException e) {
					e.printStackTrace();
					// Login failures reach JavaScript as a JSON string of the form {"msg": "..."},
					// unlike the other actions, which send the bare message.
					context.error(new JSONObject().put("msg", e.getMessage()).toString());
				}
			} else {
				context.error(new JSONObject().put("msg", "unsupported credential_type: " + type).toString());
			}
		} catch (AuthenticationException e) {
			Log.e(TAG, e.getMessage());
			context.error(new JSONObject().put("msg", e.getMessage()).toString());
		}
	}

	public void ssoLogout(JSONArray args, CallbackContext context)
			throws JSONException {
		try {
			Authentication auth = getAuthentication();
			if (auth != null) {
				SSOClient ssoClient = getSsoClient(loginClientId, loginClientSecret);

				// The stored Authentication is cleared only after the server logout returns; a
				// LogoutException leaves it in place, so isLogined still reports true.
				ssoClient.logout(auth.getToken());
				setAuthentication(null);
				context.success("logout success");
			} else {
				Log.e(TAG, "Authentication is missing");
				context.error("Authentication is missing");
			}
		} catch (LogoutException e) {
			Log.e(TAG, e.getMessage());
			context.error(e.getMessage());
		}
	}

	public void ssoRefreshToken(JSONArray args, CallbackContext context)
			throws JSONException {

		try {
			Authentication auth = getAuthentication();
			if (auth != null) {
				SSOClient ssoClient = getSsoClient(loginClientId, loginClientSecret);
				// The refreshed token is written back into the same Authentication object held as
				// the runtime variable, so later ticket calls present the new token; the callback
				// receives only its id.
				Token token = ssoClient.refreshTokenExpires(auth.getToken());
				auth.setToken(token);
				context.success(token.getId());
			} else {
				Log.e(TAG, "Authentication is missing");
				context.error("Authentication is missing");
			}
		} catch (TokenException e) {
			Log.e(TAG, e.getMessage());
			context.error(e.getMessage());
		} catch (AuthenticationException e) {
			Log.e(TAG, e.getMessage());
			context.error(e.getMessage());
		} catch (SingleSignOnException e) {
			Log.e(TAG, e.getMessage());
			context.error(e.getMessage());
		}
	}

	public void ssoLoginTicket(JSONArray args, CallbackContext context)
			throws JSONException {

		try {
			Authentication auth = getAuthentication();
			if (auth != null) {
				SSOClient ssoClient = getSsoClient(loginClientId, loginClientSecret);
				// The ticket is passed to the callback as is and is not stored anywhere.
				String loginTicket = ssoClient.issueLoginTicket(auth.getToken());
				context.success(loginTicket);
			} else {
				Log.e(TAG, "Authentication is missing");
				context.error("Authentication is missing");
			}
		} catch (TokenException e) {
			Log.e(TAG, e.getMessage());
			context.error(e.getMessage());
		} catch (AuthenticationException e) {
			Log.e(TAG, e.getMessage());
			context.error(e.getMessage());
		} catch (SingleSignOnException e) {
			Log.e(TAG, e.getMessage());
			context.error(e.getMessage());
		}
	}

	public void ssoServiceTicket(JSONArray args, CallbackContext context)
			throws JSONException, AuthenticationException {
		try {
			Authentication auth = getAuthentication();
			if (auth != null) {
				SSOClient ssoClient = getSsoClient(loginClientId, loginClientSecret);
				String ticket = ssoClient.issueServiceTicket(auth.getToken());
				context.success(ticket);
			} else {
				Log.e(TAG, "Authentication is missing");
				context.error("Authentication is missing");
			}
		} catch (TokenException e) {
			Log.e(TAG, e.getMessage());
			context.error(e.getMessage());
		} catch (SingleSignOnException e) {
			Log.e(TAG, e.getMessage());
			context.error(e.getMessage());
		}
	}

	/**
	 * Builds a new client on every call from the current settings, so a changed server URL or
	 * debug flag takes effect on the next request.
	 */
	private SSOClient getSsoClient(String clientId, String clientSecret) {
		SSOClientBuilder ssoClientBuilder = new SSOClientBuilder();
		String ssoUrl = "";
		// in debug mode the server url comes from the shared preferences
		if (((BTActivity) cordova.getActivity()).propertyHelper
				.getBooleanProperty("IsDebugMode", false)) {
			ssoUrl = cordova.getActivity().getSharedPreferences(
					cordova.getActivity().getPackageName(),
					Activity.MODE_PRIVATE).getString(SSO_URL, "");
		} else {
			ssoUrl = ((BTActivity) cordova.getActivity()).propertyHelper
					.getStringProperty(SSO_URL, "");
		}

		// Empty values fall back to literal names, e.g. getSsoClient("", "s1") builds a client
		// with id "clientId" and secret "s1".
		ssoClientBuilder.setClientId("".equals(clientId) ? "clientId" : clientId)
				.setClientSecret("".equals(clientSecret) ? "clientSecret"
						: clientSecret).setSsoBaseEndpoint(ssoUrl);
		ssoClient = ssoClientBuilder.build();
		return ssoClient;
	}

	private Authentication getAuthentication() {
		// 用来获取运行时变量的值
		Object authentication = ((BTActivity) cordova.getActivity())
				.getRuntimeVariable(SSO_AUTHENTICATION, null);
		// isInstance already rejects null, so a missing value and a value of another type under
		// the key are both reported as no login.
		if (authentication != null
				&& Authentication.class.isInstance(authentication)) {
			return (Authentication) authentication;
		} else {
			return null;
		}
	}

	private void setAuthentication(Authentication auth) {
		// 用来设置运行时变量的值
		((BTActivity) cordova.getActivity()).setRuntimeVariable(
				SSO_AUTHENTICATION, auth);
	}

	private String getAccessToken() {
		return (String) ((BTActivity) cordova.getActivity())
				.getRuntimeVariable(SSO_ACCESSTOKEN, null);
	}

	private void setAccessToken(String token) {
		((BTActivity) cordova.getActivity()).setRuntimeVariable(
				SSO_ACCESSTOKEN, token);
	}

	/**
	 * Stored under a literal key rather than one of the constants above.
	 */
	private void setCookieStore(CookieStore cs) {
		((BTActivity) cordova.getActivity()).setRuntimeVariable(
				"OauthCookieObject", cs);
	}

}
