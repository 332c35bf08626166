/*
 * Stand-in for Google Play services (not the real library; see README.md): the map's UI switches,
 * kept and not drawn.
 */
package com.google.android.gms.maps;

public class UiSettings {
    boolean compassEnabled;
    boolean zoomControlsEnabled = true;

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
