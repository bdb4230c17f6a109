/* Stand-in for Google Play services' Person: a person known by the account name only. */
package com.google.android.gms.plus.model.people;

public class Person {
	private final String mAccountName;

	public Person(String accountName) {
		mAccountName = accountName;
	}

	public String getName() {
		return mAccountName;
	}

	/**
	 * Always null here; the real Person returns profile text.
	 */
	public String getAboutMe() {
		return null;
	}

	public String getId() {
		return mAccountName;
	}

	public String getUrl() {
		return null;
	}
}
