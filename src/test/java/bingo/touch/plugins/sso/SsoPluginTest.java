/*
 * Drives the "SSO" plugin through a started BTLinkActivity. login stores the access token, the
 * authentication and a cookie store as runtime variables on the activity. Later calls such as
 * refreshToken, loginTicket, serviceTicket and logout need that stored authentication. Each answer
 * comes back as text starting with "success " or "error ".
 */
package bingo.touch.plugins.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import bingo.touch.core.Phone;
import bingo.touch.core.refect.BTLinkActivity;
import bingo.touch.core.refect.PropertyHelper;

import org.apache.http.client.CookieStore;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SsoPluginTest {

	private static final String LOGIN = "[{\"credential_type\":\"password\",\"username\":\"u1\",\"password\":\"p1\"}]";
	private BTLinkActivity activity;

	@Before
	public void start() {
		activity = Phone.start(new Intent());
	}

	/**
	 * Sends the action to the current page and returns its immediate answer.
	 */
	private String sso(String action, String args) {
		return Phone.answer(activity.appView, "SSO", action, args);
	}

	@Test
	public void loginTicketsAndLogout() throws Exception {
		String login = sso("login", LOGIN);
		assertTrue(login, login.startsWith("success "));
		// The text after the 8-character "success " prefix is set as the value of a key so it
		// parses as any JSON value; getString then gives the authentication as text, which is
		// parsed a second time.
		JSONObject auth = new JSONObject(new JSONObject("{\"a\":" + login.substring(8) + "}").getString("a"));
		String accessToken = auth.getJSONObject("accessToken").getString("id");
		assertEquals(accessToken, activity.getRuntimeVariable("SSO_ACCESSTOKEN", null));
		assertNotNull(auth.getJSONObject("token").getString("id"));
		assertNotNull(activity.getRuntimeVariable("SSO_AUTHENTICATION", null));
		assertTrue(activity.getRuntimeVariable("OauthCookieObject", null) instanceof CookieStore);
		assertEquals("success \"true\"", sso("isLogined", "[]"));

		assertTrue(sso("refreshToken", "[]").startsWith("success \""));
		// Both tickets carry the user name, u1, right after their prefix.
		assertTrue(sso("loginTicket", "[]").startsWith("success \"LT-u1-"));
		assertTrue(sso("serviceTicket", "[]").startsWith("success \"ST-u1-"));

		assertEquals("success \"logout success\"", sso("logout", "[]"));
		assertEquals("success \"false\"", sso("isLogined", "[]"));
	}

	@Test
	public void theCallsAfterALoginPresentItsClient() {
		// Adds clientId and clientSecret to the login object by replacing the closing "}]".
		assertTrue(sso("login", LOGIN.replace("}]", ",\"clientId\":\"app1\",\"clientSecret\":\"s1\"}]")).startsWith("success "));

		assertTrue(sso("refreshToken", "[]").startsWith("success \""));
		assertEquals("success \"logout success\"", sso("logout", "[]"));
	}

	@Test
	public void missingAuthenticationRefusedLoginsAndTheDebugServerUrl() {
		// With no login yet, every call that needs the stored authentication fails with the same
		// message.
		for (String action : new String[] {"logout", "refreshToken", "loginTicket", "serviceTicket"}) {
			assertEquals(action, "error \"Authentication is missing\"", sso(action, "[]"));
		}

		// An empty password is refused.
		assertTrue(sso("login", LOGIN.replace("p1", "")).startsWith("error "));

		Bundle settings = new Bundle();
		settings.putBoolean("IsDebugMode", true);
		// In debug mode, login fails until an ssoServerUrl is stored in the shared preferences
		// named after the package.
		activity.propertyHelper = new PropertyHelper(settings);
		assertTrue(sso("login", LOGIN).startsWith("error "));
		activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit()
				.putString("ssoServerUrl", "http://localhost:8080/sso").commit();
		assertTrue(sso("login", LOGIN).startsWith("success "));
	}
}
