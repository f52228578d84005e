/*
 * Stand-in for Google Play services' ConnectionResult (a sign-in service, not rebuilt here).
 * A SIGN_IN_REQUIRED result resolves through the device's account chooser; once it is started,
 * the device's Google account counts as chosen.
 */
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SIGN_IN_REQUIRED = 4;

    private final Intent resolution;

    /** errorCode: what failed; only SIGN_IN_REQUIRED is made here, and it carries the chooser. */
    public ConnectionResult(int errorCode, Intent resolution) {
        this.resolution = resolution;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        activity.startActivityForResult(resolution, requestCode);
        // Takes the first Google account at once; Play services wait for the user's choice.
        Account[] accounts = AccountManager.get(activity).getAccountsByType(GoogleApiClient.ACCOUNT_TYPE);
        if (accounts.length > 0) {
            GoogleApiClient.chooseAccount(activity, accounts[0].name);
        }
    }
}
