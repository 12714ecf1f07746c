/*
 * Stand-in for the single sign-on client (a sign-in service, not rebuilt): no server is reached.
 * See README.md.
 */
package bingo.sso.client.android.utils;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

public class HttpClientUtils {

	/** The cookies of the sign-on session. */
	public static CookieStore cookieStore = new BasicCookieStore();
}
