/*
 * Stand-in for Google Maps (com.google.android.gms:play-services-maps): the served library needs
 * Google Play services on the device, which the machines this app is built and run on lack, so
 * its map is never ready and no onMapReady runs. This plain replacement has only the members the
 * app calls; it keeps the map state (markers, circles, camera, listeners) so each map screen runs
 * its own code and a tap reaches the listener it registered.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null)
            throw new NullPointerException("null bitmap");
        return new BitmapDescriptor(image);
    }
}
