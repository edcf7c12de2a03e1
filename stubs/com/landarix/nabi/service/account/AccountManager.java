// Stand-in for the tablet's parent-account SDK: the parent account is the one a run or a test set with
// setParentAccount; none set means no parent is signed in.
package com.landarix.nabi.service.account;

import com.landarix.nabi.NotYetLoggedInException;
import com.landarix.nabi.model.ParentAccount;

public class AccountManager {
	private static ParentAccount parentAccount = null;

	private final AccountManagerListener listener;

	public AccountManager(AccountManagerListener listener) {
		this.listener = listener;
	}

	/** The parent signed in on the tablet from now on; null signs out. */
	public static synchronized void setParentAccount(ParentAccount account) {
		parentAccount = account;
	}

	public ParentAccount getParentAccount() throws NotYetLoggedInException {
		synchronized (AccountManager.class) {
			if (parentAccount == null) {
				throw new NotYetLoggedInException("No parent account is signed in");
			}
			return parentAccount;
		}
	}
}
