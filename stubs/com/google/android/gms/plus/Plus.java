// Stand-in for Google Play services' Plus API: the signed-in account is the one a run or a test
// set with setAccount. No network.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
	public static final Api API = new Api("Plus.API");
	public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
	public static final Accounts AccountApi = new Accounts();
	public static final People PeopleApi = new People();

	private static String accountName = null;
	private static String personName = null;
	private static String personId = null;

	private Plus() {
	}

	/** The account the next connects answer with; accountName (the e-mail) null means none. */
	public static synchronized void setAccount(String accountName, String personName, String id) {
		Plus.accountName = accountName;
		Plus.personName = personName;
		Plus.personId = id;
	}

	/** Whether an account is set; the client stand-in asks it on connect. */
	public static synchronized boolean hasAccount() {
		return accountName != null;
	}

	public static final class Accounts {
		public String getAccountName(GoogleApiClient client) {
			if (!client.isConnected()) {
				throw new IllegalStateException("GoogleApiClient is not connected yet.");
			}
			synchronized (Plus.class) {
				return accountName;
			}
		}
	}

	public static final class People {
		/** Null when the profile can't be read (client not connected). */
		public Person getCurrentPerson(GoogleApiClient client) {
			if (!client.isConnected()) {
				return null;
			}
			synchronized (Plus.class) {
				return new Person(personId, personName);
			}
		}
	}
}
