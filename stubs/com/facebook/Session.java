/*
 * Stand-in for the Facebook SDK 3.x Session (a sign-in service, not rebuilt here). Opening it, or
 * asking for new permissions, starts the login screen for result on the activity. Its answer comes
 * back through UiLifecycleHelper.onActivityResult: RESULT_OK with the account (JSON: id, name,
 * email, friends) and the granted permissions opens the session; any other answer calls the
 * status callback with FacebookOperationCanceledException.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Session {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final String EXTRA_ACCOUNT = "account";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

    private static Session activeSession;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Session build() {
            return new Session();
        }
    }

    public static class OpenRequest {
        private final Activity activity;
        private List<String> permissions = new ArrayList<String>();
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
            this.activity = activity;
        }

        public OpenRequest setDefaultAudience(SessionDefaultAudience audience) {
            // The audience is ignored here; the SDK applies it to publish permissions.
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static class NewPermissionsRequest extends OpenRequest {
        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            super(activity);
            setPermissions(permissions);
        }
    }

    private SessionState state = SessionState.CREATED;
    private final List<String> permissions = new ArrayList<String>();
    private JSONObject account;
    private StatusCallback pendingCallback;
    private int posts = 0;

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public boolean isPermissionGranted(String permission) {
        return isOpened() && permissions.contains(permission);
    }

    public void openForRead(OpenRequest request) {
        authorize(request);
    }

    public void openForPublish(OpenRequest request) {
        authorize(request);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        authorize(request);
    }

    private void authorize(OpenRequest request) {
        pendingCallback = request.callback;
        Intent login = new Intent(ACTION_LOGIN)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(request.permissions));
        // Starts a plain login intent, unlike the SDK, which signs in through the Facebook app or
        // a web dialog.
        request.activity.startActivityForResult(login, DEFAULT_AUTHORIZE_ACTIVITY_CODE);
    }

    /** Takes the login screen's answer; false when the result is not one. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || pendingCallback == null) {
            return false;
        }
        StatusCallback callback = pendingCallback;
        pendingCallback = null;
        Exception error = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            try {
                account = new JSONObject(data.getStringExtra(EXTRA_ACCOUNT));
                permissions.addAll(data.getStringArrayListExtra(EXTRA_PERMISSIONS));
                state = SessionState.OPENED;
            } catch (JSONException e) {
                error = new FacebookException(e.getMessage());
            }
        } else {
            error = new FacebookOperationCanceledException("Log in attempt was cancelled.");
        }
        if (error != null && !isOpened()) {
            state = SessionState.CLOSED_LOGIN_FAILED;
        }
        callback.call(this, state, error);
        return true;
    }

    /** The signed-in account, or null while the session is not open. */
    JSONObject getAccount() {
        return isOpened() ? account : null;
    }

    /** Posts a feed story for the signed-in account and gives its new post id. */
    public String post(Bundle story) {
        return account.optString("id") + "_" + (++posts);
    }

    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
        account = null;
        permissions.clear();
    }
}
