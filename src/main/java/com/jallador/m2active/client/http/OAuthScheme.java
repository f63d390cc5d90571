/*
 * Apache HttpClient auth scheme that is also its own factory: each challenge gets a fresh
 * instance, which answers with an Authorization header carrying the password as the token; the
 * username is unused.
 */
package com.jallador.m2active.client.http;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.impl.auth.RFC2617Scheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpParams;

/**
 * The OAuth bearer scheme: answers an OAuth challenge with the credentials' password as the token.
 */
public class OAuthScheme extends RFC2617Scheme implements AuthSchemeFactory {

	@Override
	public AuthScheme newInstance(HttpParams params) {
		return new OAuthScheme();
	}

	@Override
	public String getSchemeName() {
		return "oauth";
	}

	@Override
	public boolean isConnectionBased() {
		return false;
	}

	@Override
	public boolean isComplete() {
		// Reports itself complete after one header, so there is no multi-step handshake.
		return true;
	}

	@Override
	public Header authenticate(Credentials credentials, HttpRequest request) {
		// A password of abc gives the header Authorization: OAuth abc.
		return new BasicHeader("Authorization", "OAuth " + credentials.getPassword());
	}
}
