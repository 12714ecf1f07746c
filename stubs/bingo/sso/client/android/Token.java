/*
 * Stand-in for the single sign-on client (a sign-in service, not rebuilt): no server is reached;
 * tokens and tickets are made from the calls it gets. See README.md.
 */
package bingo.sso.client.android;

import java.util.UUID;

public class Token {

	private final String id = UUID.randomUUID().toString();
	private final long expires;

	Token(long lifeMillis) {
		expires = System.currentTimeMillis() + lifeMillis;
	}

	public String getId() {
		return id;
	}

	public long getExpires() {
		return expires;
	}
}
