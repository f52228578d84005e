/*
 * Stand-in for the Facebook SDK 3.x FacebookDialog (a sign-in service, not rebuilt here). The share
 * dialog is the Facebook app's (com.facebook.katana) share activity, started for result; its
 * result extras tell whether it completed, with which gesture and which post id.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class FacebookDialog {
    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    public static final String ACTION_SHARE = "com.facebook.platform.SHARE";
    public static final String RESULT_DID_COMPLETE = "didComplete";
    public static final String RESULT_GESTURE = "completionGesture";
    public static final String RESULT_POST_ID = "postId";
    public static final int REQUEST_CODE = 0xfacf;

    public interface Callback {
        void onError(PendingCall pendingCall, Exception error, Bundle data);

        void onComplete(PendingCall pendingCall, Bundle data);
    }

    public static class PendingCall {
        private final int requestCode;

        /**
         * Holds only the request code; the real PendingCall also carries a call id used to match
         * the result to the call.
         */
        PendingCall(int requestCode) {
            this.requestCode = requestCode;
        }

        public int getRequestCode() {
            return requestCode;
        }
    }

    public static class ShareDialogBuilder {
        private final Activity activity;
        private final Bundle story = new Bundle();

        public ShareDialogBuilder(Activity activity) {
            this.activity = activity;
        }

        /**
         * Checks only that the Facebook app is installed; the real builder also needs the
         * installed app to support the share dialog.
         */
        public boolean canPresent() {
            try {
                activity.getPackageManager().getPackageInfo(FACEBOOK_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        public ShareDialogBuilder setLink(String link) {
            story.putString("link", link);
            return this;
        }

        public ShareDialogBuilder setName(String name) {
            story.putString("name", name);
            return this;
        }

        public ShareDialogBuilder setCaption(String caption) {
            story.putString("caption", caption);
            return this;
        }

        public ShareDialogBuilder setDescription(String description) {
            story.putString("description", description);
            return this;
        }

        public ShareDialogBuilder setPicture(String picture) {
            story.putString("picture", picture);
            return this;
        }

        public FacebookDialog build() {
            return new FacebookDialog(activity, story);
        }
    }

    private final Activity activity;
    private final Bundle story;

    private FacebookDialog(Activity activity, Bundle story) {
        this.activity = activity;
        this.story = story;
    }

    public PendingCall present() {
        Intent share = new Intent(ACTION_SHARE).setPackage(FACEBOOK_PACKAGE).putExtras(story);
        activity.startActivityForResult(share, REQUEST_CODE);
        return new PendingCall(REQUEST_CODE);
    }

    public static boolean getNativeDialogDidComplete(Bundle result) {
        return result.getBoolean(RESULT_DID_COMPLETE, false);
    }

    public static String getNativeDialogCompletionGesture(Bundle result) {
        return result.getString(RESULT_GESTURE);
    }

    public static String getNativeDialogPostId(Bundle result) {
        return result.getString(RESULT_POST_ID);
    }
}
