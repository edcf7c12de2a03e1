// Stand-in for the tablet's parent-account SDK: the tablet's account service is missing.
package com.landarix.nabi.service;

public class ServiceManagerNotFoundException extends Exception {
	public ServiceManagerNotFoundException(String message) {
		super(message);
	}
}
