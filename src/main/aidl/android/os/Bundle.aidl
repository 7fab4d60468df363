/*
 * Declares the framework's android.os.Bundle as a parcelable for aidl, so IInAppBillingService.aidl can use it
 * (Debian's aidl has no framework.aidl). Generates no Java.
 */
package android.os;

parcelable Bundle;
