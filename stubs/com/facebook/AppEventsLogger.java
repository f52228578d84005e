/* Stand-in for the Facebook SDK 3.x AppEventsLogger (a sign-in service, not rebuilt here): it logs nothing. */
package com.facebook;

import android.content.Context;

public class AppEventsLogger {
    /**
     * Does nothing here; the SDK sends an activation event.
     */
    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
