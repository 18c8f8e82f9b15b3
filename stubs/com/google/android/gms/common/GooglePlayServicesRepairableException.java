/* Stand-in for Google Play services' exception: the services can be repaired. See AdvertisingIdClient. */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
