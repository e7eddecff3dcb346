// Stand-in for the Facebook SDK, a sign-in service that is not rebuilt: the token of the signed-in user.
package com.facebook;

public class AccessToken {
	final String token;
	final String userId;
	final String name;
	final String email;

	public AccessToken(String token, String userId, String name, String email) {
		this.token = token;
		this.userId = userId;
		this.name = name;
		this.email = email;
	}

	public String getToken() {
		return token;
	}
}
