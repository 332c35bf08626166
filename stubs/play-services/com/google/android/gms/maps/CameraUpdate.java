/*
 * Stand-in for Google Play services (not the real library; see README.md): a change of the camera
 * that moveCamera and animateCamera apply (at once: nothing is animated).
 */
package com.google.android.gms.maps;

public abstract class CameraUpdate {
    abstract void apply(GoogleMap map);
}
