/*
 * Stand-in for Google Maps (com.google.android.gms:play-services-maps): the served library needs
 * Google Play services on the device, which the machines this app is built and run on lack, so
 * its map is never ready and no onMapReady runs. This plain replacement has only the members the
 * app calls; it keeps the map state (markers, circles, camera, listeners) so each map screen runs
 * its own code and a tap reaches the listener it registered.
 */
package com.google.android.gms.maps.model;

/** Where the camera of a map looks: target and zoom level. */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
