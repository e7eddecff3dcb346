// Stand-in for the Facebook SDK, a sign-in service that is not rebuilt: the answer of a GraphRequest.
package com.facebook;

public class GraphResponse {
	private final FacebookException error;

	GraphResponse(FacebookException error) {
		this.error = error;
	}

	public FacebookException getError() {
		return error;
	}
}
