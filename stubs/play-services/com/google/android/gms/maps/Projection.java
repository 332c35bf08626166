/*
 * Stand-in for Google Play services (not the real library; see README.md): turns points of the
 * earth into pixels of the map view and back, by Web Mercator at the camera's target and zoom.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public class Projection {
    static final double TILE_SIZE = 256;

    private final double centerX, centerY, scale, width, height;

    Projection(LatLng target, float zoom, int width, int height) {
        centerX = worldX(target.longitude);
        centerY = worldY(target.latitude);
        scale = TILE_SIZE * Math.pow(2, zoom);
        this.width = width;
        this.height = height;
    }

    /** 0 at 180 degrees west, 1 at 180 degrees east. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** 0 at the top of the Mercator square, 1 at its bottom. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng toLatLng(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round((worldX(location.longitude) - centerX) * scale + width / 2),
                (int) Math.round((worldY(location.latitude) - centerY) * scale + height / 2));
    }

    public LatLng fromScreenLocation(Point point) {
        return toLatLng((point.x - width / 2) / scale + centerX, (point.y - height / 2) / scale + centerY);
    }
}
