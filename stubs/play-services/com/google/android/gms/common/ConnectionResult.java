/*
 * Stand-in for Google Play services (not the real library; see README.md): the result handed to
 * OnConnectionFailedListener. This stand-in never fails to connect.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
