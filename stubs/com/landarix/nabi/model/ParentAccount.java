// Stand-in for the tablet's parent-account SDK: the parent account signed in on the tablet.
package com.landarix.nabi.model;

public class ParentAccount {
	private final String id;
	private final String email;
	private final String firstName;
	private final String lastName;

	public ParentAccount(String id, String email, String firstName, String lastName) {
		this.id = id;
		this.email = email;
		this.firstName = firstName;
		this.lastName = lastName;
	}

	public String getId() {
		return id;
	}

	public String getEmail() {
		return email;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}
}
