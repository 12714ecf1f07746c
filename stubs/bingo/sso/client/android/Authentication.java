/*
 * Stand-in for the single sign-on client (a sign-in service, not rebuilt): no server is reached;
 * tokens and tickets are made from the calls it gets. See README.md.
 */
package bingo.sso.client.android;

public class Authentication {

	private final String userName;
	private Token token;
	private final Token accessToken;

	Authentication(String userName, Token token, Token accessToken) {
		this.userName = userName;
		this.token = token;
		this.accessToken = accessToken;
	}

	public String getUserName() {
		return userName;
	}

	public Token getToken() {
		return token;
	}

	public void setToken(Token token) {
		this.token = token;
	}

	public Token getAccessToken() {
		return accessToken;
	}
}
