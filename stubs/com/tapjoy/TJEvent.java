/*
 * Stand-in for the Tapjoy SDK's TJEvent (an ad service, not rebuilt here). Sent on a connected
 * instance it completes and, with auto-present on, shows its content: a plain dialog naming the
 * event. Without a connection it fails. Answers come on the main looper.
 */
package com.tapjoy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

public class TJEvent {
    private final Context context;
    private final String name;
    private final String value;
    private final TJEventCallback callback;
    private boolean autoPresent;

    public TJEvent(Context context, String name, String value, TJEventCallback callback) {
        this.context = context;
        this.name = name;
        this.value = value;
        this.callback = callback;
    }

    public void enableAutoPresent(boolean autoPresent) {
        this.autoPresent = autoPresent;
    }

    public void send() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (TapjoyConnect.getTapjoyConnectInstance() == null) {
                    callback.sendEventFail(TJEvent.this, new TJError("event " + name + " sent without a connection"));
                    return;
                }
                // Content is always reported available here; the real SDK reports what its server
                // returns.
                callback.sendEventCompleted(TJEvent.this, true);
                if (autoPresent) {
                    AlertDialog content = new AlertDialog.Builder(context).setTitle(name).setMessage(value)
                            .setPositiveButton("Close", null).create();
                    content.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            callback.contentDidDisappear(TJEvent.this);
                        }
                    });
                    content.show();
                    callback.contentDidShow(TJEvent.this);
                }
            }
        });
    }
}
