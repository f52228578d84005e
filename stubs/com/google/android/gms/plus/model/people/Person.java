/*
 * Stand-in for Google Play services' Person (a sign-in service, not rebuilt here), made from a
 * Google account of the device: the id is derived from the account name.
 */
package com.google.android.gms.plus.model.people;

import android.accounts.Account;

public class Person {
    private final String id;
    private final String name;
    private final String aboutMe;

    public Person(Account account) {
        // Name hash here, not a profile id.
        id = Long.toString(account.name.hashCode() & 0xffffffffL);
        name = account.name.split("@")[0];
        aboutMe = account.name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAboutMe() {
        return aboutMe;
    }

    public String getUrl() {
        return "https://plus.google.com/" + id;
    }
}
