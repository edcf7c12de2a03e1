// Stand-in for the tablet's parent-account SDK: its error.
package com.landarix.nabi;

public class NabiException extends Exception {
	public NabiException(String message) {
		super(message);
	}
}
