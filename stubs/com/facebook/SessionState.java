/* Stand-in for the Facebook SDK 3.x SessionState (a sign-in service, not rebuilt here). */
package com.facebook;

/**
 * The SDK also has OPENING and token-loaded states.
 */
public enum SessionState {
    CREATED,
    OPENED,
    CLOSED_LOGIN_FAILED,
    CLOSED
}
