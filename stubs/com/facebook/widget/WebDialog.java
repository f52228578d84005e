/*
 * Stand-in for the Facebook SDK 3.x WebDialog (a sign-in service, not rebuilt here): the feed
 * dialog is a plain dialog of the story. Share posts it for the signed-in account and completes
 * with the new post_id; Cancel or the back key completes with FacebookOperationCanceledException.
 */
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

/**
 * In this stub a plain AlertDialog shows the story, whereas the real WebDialog loads Facebook's
 * feed dialog page in a WebView.
 */
public class WebDialog extends AlertDialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private WebDialog(Context context) {
        super(context);
    }

    public static class FeedDialogBuilder {
        private final Context context;
        private final Session session;
        private final Bundle story;
        private OnCompleteListener listener;

        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            this.context = context;
            this.session = session;
            this.story = parameters;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            WebDialog dialog = new WebDialog(context);
            dialog.setTitle(story.getString("name"));
            dialog.setMessage(story.getString("description") + "\n" + story.getString("link")
                    + (story.containsKey("picture") ? "\n" + story.getString("picture") : ""));
            dialog.setButton(BUTTON_POSITIVE, "Share", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    Bundle values = new Bundle();
                    // The post id comes from Session.post, which only numbers posts per account;
                    // nothing is sent to Facebook.
                    values.putString("post_id", session.post(story));
                    listener.onComplete(values, null);
                }
            });
            dialog.setButton(BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    d.cancel();
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface d) {
                    listener.onComplete(null, new FacebookOperationCanceledException("User canceled the feed dialog."));
                }
            });
            return dialog;
        }
    }
}
