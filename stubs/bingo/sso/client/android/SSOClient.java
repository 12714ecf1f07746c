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

	/** The tokens the server side has issued and not ended, by id, with their client and user. */
	private static final Map<String, String[]> liveTokens = new ConcurrentHashMap<String, String[]>();

	private final String endpoint;
	/** The client's id and secret: a token is refused to any client but the one it was issued to. */
	private final String client;

	SSOClient(String endpoint, String client) {
		this.endpoint = endpoint;
		this.client = client;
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
		String[] owner = liveTokens.get(token.getId());
		if (owner == null || !owner[0].equals(client)) {
			throw new LogoutException("token not found: " + token.getId());
		}
		liveTokens.remove(token.getId());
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

	private Token issue(String userName) {
		Token token = new Token(TOKEN_LIFE_MILLIS);
		liveTokens.put(token.getId(), new String[] {client, userName});
		return token;
	}

	/** The user of a live token of this client; an ended, unknown or other client's token is refused. */
	private String userOf(Token token) {
		String[] owner = liveTokens.get(token.getId());
		if (owner == null || !owner[0].equals(client) || token.getExpires() < System.currentTimeMillis()) {
			throw new TokenException("token is invalid or expired: " + token.getId());
		}
		return owner[1];
	}
}
