/*
 * Stand-in for Google Play's in-app billing service interface, version 3 (a billing service, not
 * rebuilt here), with only the calls IabHelper makes. Stub.asInterface takes the binder of the
 * stand-in InAppBillingService.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        public static IInAppBillingService asInterface(IBinder binder) {
            // Other binders give null; AIDL stubs wrap them in a proxy.
            return binder instanceof IInAppBillingService ? (IInAppBillingService) binder : null;
        }
    }
}
