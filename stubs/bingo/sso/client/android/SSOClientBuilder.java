/*
 * Stand-in for the single sign-on client (a sign-in service, not rebuilt): no server is reached;
 * tokens and tickets are made from the calls it gets. See README.md.
 */
package bingo.sso.client.android;

public class SSOClientBuilder {

	private String clientId;
	private String clientSecret;
	private String endpoint;

	public SSOClientBuilder setClientId(String clientId) {
		this.clientId = clientId;
		return this;
	}

	public SSOClientBuilder setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
		return this;
	}

	public SSOClientBuilder setSsoBaseEndpoint(String endpoint) {
		this.endpoint = endpoint;
		return this;
	}

	public SSOClient build() {
		return new SSOClient(endpoint, clientId + ":" + clientSecret);
	}
}
