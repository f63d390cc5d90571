package com.jallador.m2active.client.http;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;

/**
 * Answers a server's challenge with the request's credentials, or with those set for its scope.
 */
public class RequestCredentialsProvider extends BasicCredentialsProvider {

	private final ApiRequest request;

	public RequestCredentialsProvider(ApiRequest request) {
		this.request = request;
	}

	@Override
	public Credentials getCredentials(AuthScope scope) {
		String[] userPass = request.getCredentials();
		if (userPass != null) {
			return new UsernamePasswordCredentials(userPass[0], userPass[1]);
		}
		return super.getCredentials(scope);
	}
}
