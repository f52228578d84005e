/*
 * Stand-in for Google Play services' Plus API (a sign-in service, not rebuilt here). The current
 * person is made from the chosen Google account of the device.
 */
package com.google.android.gms.plus;

import android.accounts.Account;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;

/**
 * Fakes the Plus API locally: the current person is built from the chosen device account, and
 * revoking only clears that choice and disconnects.
 */
public final class Plus {
    public static final String API = "Plus.API";
    public static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
    public static final People PeopleApi = new People();
    public static final Accounts AccountApi = new Accounts();

    private Plus() {
    }

    public static class People {
        public Person getCurrentPerson(GoogleApiClient client) {
            Account account = client.isConnected() ? GoogleApiClient.getChosenAccount(client.getContext()) : null;
            return account == null ? null : new Person(account);
        }
    }

    public static class Accounts {
        public void clearDefaultAccount(GoogleApiClient client) {
            GoogleApiClient.chooseAccount(client.getContext(), null);
        }

        public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
            boolean revoked = client.isConnected();
            clearDefaultAccount(client);
            client.disconnect();
            return new PendingResult<Status>(new Status(revoked));
        }
    }
}
