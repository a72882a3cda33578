package com.alvoro.newsace.ui;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Follows redirects like DefaultRedirectHandler, but a Location that java.net.URI refuses
 * (spaces, non-ASCII characters, stray '%'...) is percent-encoded first instead of failing the
 * download.
 */
public class CustomRedirectHandler extends DefaultRedirectHandler {

	public CustomRedirectHandler() {
		super();
	}

	@Override
	public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
		Header location = response.getFirstHeader("Location");
		if (location != null) {
			String value = location.getValue().trim();
			try {
				new URI(value);
			} catch (URISyntaxException e) {
				response.setHeader("Location", Util.encodeIllegalChars(value));
			}
		}
		return super.getLocationURI(response, context);
	}
}
