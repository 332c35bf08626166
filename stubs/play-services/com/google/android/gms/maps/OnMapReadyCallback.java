/*
 * Stand-in for Google Play services (not the real library; see README.md): told when a map can be used.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
