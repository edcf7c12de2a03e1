// Stand-in for Google Play services' Plus profile of a person.
package com.google.android.gms.plus.model.people;

public class Person {
	private final String id;
	private final String displayName;

	public Person(String id, String displayName) {
		this.id = id;
		this.displayName = displayName;
	}

	public String getId() {
		return id;
	}

	/** Null when the profile has no name. */
	public Name getName() {
		return displayName == null ? null : new Name(displayName);
	}

	public static class Name {
		private final String formatted;

		Name(String formatted) {
			this.formatted = formatted;
		}

		public boolean hasFormatted() {
			return formatted != null;
		}

		public String getFormatted() {
			return formatted;
		}

		/**
		 * The name is split at its first space here, while the library reads given and family
		 * names from the profile.
		 */
		public String getGivenName() {
			int space = formatted.indexOf(' ');
			return space < 0 ? formatted : formatted.substring(0, space);
		}

		public String getFamilyName() {
			int space = formatted.indexOf(' ');
			return space < 0 ? "" : formatted.substring(space + 1);
		}
	}
}
