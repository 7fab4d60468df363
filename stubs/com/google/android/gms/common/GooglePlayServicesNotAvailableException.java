/*
 * Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesNotAvailableException.
 * A checked exception, declared by the stand-in AdvertisingIdClient.getAdvertisingIdInfo; the stand-in never throws it.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception
{
}
