/*
 * Stand-in for the single sign-on client (a sign-in service, not rebuilt): no server is reached;
 * tokens and tickets are made from the calls it gets. See README.md.
 */
package bingo.sso.client.android;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SSOClient {

	static final long TOKEN_LIFE_MILLIS = 30 * 60 * 1000;

	/** The tokens the server side has issued and not ended, by id, with their user. */
	private static final Map<String, String> liveTokens = new ConcurrentHashMap<String, String>();

	private final String endpoint;

	SSOClient(String endpoint) {
		this.endpoint = endpoint;
	}

	public Authentication login(UserNamePasswordCredentials credentials) {
		if (endpoint == null || endpoint.length() == 0) {
			throw new AuthenticationException("sso server url is not set");
		}
		if (credentials.userName.length() == 0 || credentials.password.length() == 0) {
			throw new AuthenticationException("invalid username or password");
		}
		Token accessToken = credentials.oauthAccessToken ? issue(credentials.userName) : null;
		return new Authentication(credentials.userName, issue(credentials.userName), accessToken);
	}

	public void logout(Token token) {
		if (liveTokens.remove(token.getId()) == null) {
			throw new LogoutException("token not found: " + token.getId());
		}
	}

	public Token refreshTokenExpires(Token token) {
		return issue(userOf(token));
	}

	public String issueLoginTicket(Token token) {
		return "LT-" + userOf(token) + "-" + UUID.randomUUID();
	}

	public String issueServiceTicket(Token token) {
		return "ST-" + userOf(token) + "-" + UUID.randomUUID();
	}

	private static Token issue(String userName) {
		Token token = new Token(TOKEN_LIFE_MILLIS);
		liveTokens.put(token.getId(), userName);
		return token;
	}

	/** The user of a live token; an ended or unknown token is refused. */
	private static String userOf(Token token) {
		String userName = liveTokens.get(token.getId());
		if (userName == null || token.getExpires() < System.currentTimeMillis()) {
			throw new TokenException("token is invalid or expired: " + token.getId());
		}
		return userName;
	}
}
