/*
 * Stand-in for the Play Store's in-app billing v3 interface (com.android.vending.billing.IInAppBillingService).
 * Only the two methods the code calls. The explicit ids keep the v3 service's transaction codes
 * (getBuyIntent is its 3rd method, getPurchases its 4th). Nothing here binds it and no service is written.
 */
package com.android.vending.billing;

import android.os.Bundle;

interface IInAppBillingService {
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) = 2;
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) = 3;
}
