/* Stand-in for Google Play services' ResultCallback (a sign-in service, not rebuilt here). */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
