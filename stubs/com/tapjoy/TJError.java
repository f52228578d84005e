/* Stand-in for the Tapjoy SDK's error (an ad service, not rebuilt here). */
package com.tapjoy;

public class TJError {
    public final String message;

    public TJError(String message) {
        this.message = message;
    }
}
