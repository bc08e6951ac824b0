/*
 * Stand-in for Google Play services' ConnectionResult (not served by Maven Central in this API).
 * The location stand-in always connects, so nothing here describes a failure.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
