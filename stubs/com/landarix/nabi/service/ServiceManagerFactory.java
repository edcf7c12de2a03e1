// Stand-in for the tablet's parent-account SDK: gives the tablet's service manager.
package com.landarix.nabi.service;

import android.content.Context;

public final class ServiceManagerFactory {
	private ServiceManagerFactory() {
	}

	public static ServiceManager getServiceManager(Context context) throws ServiceManagerNotFoundException {
		return new ServiceManager();
	}
}
