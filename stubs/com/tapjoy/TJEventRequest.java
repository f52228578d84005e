/* Stand-in for the Tapjoy SDK's event action request (an ad service, not rebuilt here). */
package com.tapjoy;

public class TJEventRequest {
}
