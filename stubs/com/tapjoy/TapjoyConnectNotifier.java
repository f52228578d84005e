/* Stand-in for the Tapjoy SDK's connect listener (an ad service, not rebuilt here). */
package com.tapjoy;

public interface TapjoyConnectNotifier {
    void connectSuccess();

    void connectFail();
}
