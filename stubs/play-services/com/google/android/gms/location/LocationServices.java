/*
 * Stand-in for Google Play services (not the real library; see README.md): the location API's name.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api API = new Api();
}
