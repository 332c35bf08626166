/*
 * Stand-in for Google Play services (not the real library; see README.md): a marker on a map; remove
 * takes it off that map.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> map;
    private final LatLng position;
    final float rotation;
    final boolean draggable;
    BitmapDescriptor icon;
    private Object tag;

    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        position = options.position;
        rotation = options.rotation;
        draggable = options.draggable;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor descriptor) {
        icon = descriptor;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void remove() {
        map.remove(this);
    }
}
