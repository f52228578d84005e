/*
 * Stand-in for the Tapjoy SDK's TapjoyConnect (an ad service, not rebuilt here). It connects when
 * given both an app id and a secret key, answering on the main looper; the offer wall is an
 * activity whose intent carries the user id.
 */
package com.tapjoy;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

public class TapjoyConnect {
    public static final String ACTION_OFFERS = "com.tapjoy.OFFERS";
    public static final String EXTRA_USER_ID = "user_id";

    private static TapjoyConnect instance;
    private final Context context;
    private String userId;

    private TapjoyConnect(Context context) {
        this.context = context;
    }

    /**
     * Connect flags are ignored here, unlike the SDK, which applies them.
     */
    public static void requestTapjoyConnect(final Context context, final String appId, final String secretKey,
            Hashtable<String, Object> flags, final TapjoyConnectNotifier notifier) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (appId == null || appId.isEmpty() || secretKey == null || secretKey.isEmpty()) {
                    instance = null;
                    notifier.connectFail();
                } else {
                    instance = new TapjoyConnect(context);
                    notifier.connectSuccess();
                }
            }
        });
    }

    public static TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    public void setUserID(String userId) {
        this.userId = userId;
    }

    /** notifier: the SDK's offers listener, which this stand-in does not call. */
    public void showOffers(Object notifier) {
        context.startActivity(new Intent(ACTION_OFFERS).putExtra(EXTRA_USER_ID, userId));
    }
}
