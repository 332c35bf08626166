/*
 * Stand-in for Google Play services (not the real library; see README.md): makes camera updates.
 * newLatLngBounds fits the bounds inside the map view less the padding, by Web Mercator.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            void apply(GoogleMap map) {
                map.target = latLng;
            }
        };
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            void apply(GoogleMap map) {
                map.zoom = Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, zoom));
            }
        };
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            void apply(GoogleMap map) {
                int width = map.view.getWidth() - 2 * padding;
                int height = map.view.getHeight() - 2 * padding;
                if (width <= 0 || height <= 0) {
                    throw new IllegalStateException("View size is too small after padding is applied.");
                }
                double west = Projection.worldX(bounds.southwest.longitude);
                double east = Projection.worldX(bounds.northeast.longitude);
                double north = Projection.worldY(bounds.northeast.latitude);
                double south = Projection.worldY(bounds.southwest.latitude);
                map.target = Projection.toLatLng((west + east) / 2, (north + south) / 2);
                double scale = Math.min(width / Math.max(east - west, 1e-12), height / Math.max(south - north, 1e-12));
                zoomTo((float) (Math.log(scale / Projection.TILE_SIZE) / Math.log(2))).apply(map);
            }
        };
    }
}
