/*
 * Stand-in for the single sign-on client (a sign-in service, not rebuilt): no server is reached;
 * tokens and tickets are made from the calls it gets. See README.md.
 */
package bingo.sso.client.android;

public class AuthenticationException extends SingleSignOnException {

	private static final long serialVersionUID = 1L;

	public AuthenticationException(String message) {
		super(message);
	}
}
