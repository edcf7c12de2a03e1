// Stand-in for the tablet's parent-account SDK: the tablet's service manager.
package com.landarix.nabi.service;

import android.os.Handler;

import com.landarix.nabi.service.account.AccountManager;
import com.landarix.nabi.service.account.AccountManagerListener;

public class ServiceManager {
	ServiceManager() {
	}

	/** The listener hears of account events; the stand-in has none to tell. */
	public AccountManager getAccountManager(Handler handler, AccountManagerListener listener) {
		return new AccountManager(listener);
	}
}
