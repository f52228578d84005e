/*
 * Stand-in for Google Play services' GoogleApiClient (a sign-in service, not rebuilt here). It
 * connects when the Google account chosen on this device (kept in the app's preferences) is still
 * among the device's accounts; otherwise it fails with SIGN_IN_REQUIRED, resolved by the account
 * chooser. Callbacks come on the main looper.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    public static final String ACCOUNT_TYPE = "com.google";
    private static final String CHOSEN_ACCOUNT = "account";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private ConnectionCallbacks callbacks;
        private OnConnectionFailedListener failedListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            this.failedListener = listener;
            return this;
        }

        /**
         * The api argument is ignored, and connecting never depends on it, unlike the real
         * builder, which connects only the APIs added.
         */
        public Builder addApi(String api) {
            return this;
        }

        /**
         * The scope is ignored too, so no scope affects whether connect succeeds.
         */
        public Builder addScope(String scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connecting = false;
    private boolean connected = false;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = builder.callbacks;
        failedListener = builder.failedListener;
    }

    private static SharedPreferences choice(Context context) {
        return context.getSharedPreferences("com.google.android.gms", Context.MODE_PRIVATE);
    }

    public static void chooseAccount(Context context, String name) {
        choice(context).edit().putString(CHOSEN_ACCOUNT, name).commit();
    }

    /** The chosen account while it is still on the device, else null. */
    public static Account getChosenAccount(Context context) {
        String name = choice(context).getString(CHOSEN_ACCOUNT, null);
        for (Account account : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)) {
            if (account.name.equals(name)) {
                return account;
            }
        }
        return null;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        handler.post(new Runnable() {
            public void run() {
                if (!connecting) {
                    return;
                }
                connecting = false;
                // This stub connects on a locally chosen account without any sign-in or token
                // check, unlike Play services, which authenticates the account.
                if (getChosenAccount(context) != null) {
                    connected = true;
                    callbacks.onConnected(null);
                } else {
                    failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                            AccountManager.newChooseAccountIntent(null, null, new String[] {ACCOUNT_TYPE},
                                    null, null, null, null)));
                }
            }
        });
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isConnected() {
        return connected;
    }
}
