/*
 * Stand-in for Google Maps (com.google.android.gms:play-services-maps): the served library needs
 * Google Play services on the device, which the machines this app is built and run on lack, so
 * its map is never ready and no onMapReady runs. This plain replacement has only the members the
 * app calls; it keeps the map state (markers, circles, camera, listeners) so each map screen runs
 * its own code and a tap reaches the listener it registered.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate(null, null, 1f);
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, null, 0f);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom, 0f);
    }
}
