/*
 * Stand-in for the single sign-on client (a sign-in service, not rebuilt): no server is reached;
 * tokens and tickets are made from the calls it gets. See README.md.
 */
package bingo.sso.client.android;

public class SSOClientBuilder {

	private String endpoint;

	/** The stand-in has no server that checks the client. */
	public SSOClientBuilder setClientId(String clientId) {
		return this;
	}

	public SSOClientBuilder setClientSecret(String clientSecret) {
		return this;
	}

	public SSOClientBuilder setSsoBaseEndpoint(String endpoint) {
		this.endpoint = endpoint;
		return this;
	}

	public SSOClient build() {
		return new SSOClient(endpoint);
	}
}
