/*
 * Stand-in for the single sign-on client (a sign-in service, not rebuilt): no server is reached;
 * tokens and tickets are made from the calls it gets. See README.md.
 */
package bingo.sso.client.android;

public class UserNamePasswordCredentials {

	final String userName;
	final String password;
	boolean oauthAccessToken;

	public UserNamePasswordCredentials(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public void markGetAppSpecifiedSecret(boolean value) {
	}

	public void markGetServiceTicket(boolean value) {
	}

	public void markGetOauthAccessToken(boolean value) {
		oauthAccessToken = value;
	}
}
