// Stand-in for the tablet's parent-account SDK: no parent account is signed in on the tablet.
package com.landarix.nabi;

public class NotYetLoggedInException extends Exception {
	public NotYetLoggedInException(String message) {
		super(message);
	}
}
