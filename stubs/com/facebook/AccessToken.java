// Stand-in for the Facebook SDK: the token of a signed-in account. It carries the account's
// profile, which the Graph "me" request stand-in answers.
package com.facebook;

public final class AccessToken {
	private final String userId;
	final String name;
	final String email;

	public AccessToken(String userId, String name, String email) {
		this.userId = userId;
		this.name = name;
		this.email = email;
	}

	public String getUserId() {
		return userId;
	}
}
