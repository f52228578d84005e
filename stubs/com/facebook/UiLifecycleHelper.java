/*
 * Stand-in for the Facebook SDK 3.x UiLifecycleHelper (a sign-in service, not rebuilt here). An
 * activity result goes to the active session's login, else to the tracked share dialog call.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
    private final Activity activity;
    private FacebookDialog.PendingCall pendingCall;

    /**
     * The status callback is dropped in this stub, whereas the real helper hands it to the active
     * session so that it hears of state changes.
     */
    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall call) {
        pendingCall = call;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback callback) {
        Session session = Session.getActiveSession();
        if (session != null && session.onActivityResult(activity, requestCode, resultCode, data)) {
            return;
        }
        if (pendingCall != null && pendingCall.getRequestCode() == requestCode) {
            FacebookDialog.PendingCall call = pendingCall;
            pendingCall = null;
            Bundle result = data == null || data.getExtras() == null ? new Bundle() : data.getExtras();
            callback.onComplete(call, result);
        }
    }
}
