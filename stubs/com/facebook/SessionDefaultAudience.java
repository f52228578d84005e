/* Stand-in for the Facebook SDK 3.x SessionDefaultAudience (a sign-in service, not rebuilt here). */
package com.facebook;

/**
 * The SDK also has NONE, ONLY_ME and EVERYONE.
 */
public enum SessionDefaultAudience {
    FRIENDS
}
