// Stand-in for Google Play services: the repairable failure that GoogleAdvertisingId catches (this stand-in never throws it).
package com.google.android.gms.common;

/**
 * Carries no status code or intent, unlike the real class.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
