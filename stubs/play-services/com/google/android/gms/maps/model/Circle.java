/*
 * Stand-in for Google Play services (not the real library; see README.md): a circle on the map;
 * the app only declares one.
 */
package com.google.android.gms.maps.model;

public final class Circle {
}
