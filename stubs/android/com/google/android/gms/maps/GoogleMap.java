/*
 * Stand-in for Google Maps (com.google.android.gms:play-services-maps): the served library needs
 * Google Play services on the device, which the machines this app is built and run on lack, so
 * its map is never ready and no onMapReady runs. This plain replacement has only the members the
 * app calls; it keeps the map state (markers, circles, camera, listeners) so each map screen runs
 * its own code and a tap reaches the listener it registered.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map a SupportMapFragment hands to onMapReady. Besides the called members of the real map,
 * getMarkers, getCircles, getOnMarkerClickListener and getOnMapClickListener let a test see what
 * a screen drew and tap through the listener that screen registered.
 */
public final class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    static final float ZOOM_MIN = 2f;
    static final float ZOOM_MAX = 21f;

    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = ZOOM_MIN;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The animation still running, cancelled by the next camera move. */
    private Runnable animationEnCours;
    private CancelableCallback callbackEnCours;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    /** Removes every marker and circle. */
    public void clear() {
        for (Marker m : new ArrayList<>(markers))
            m.remove();
        markers.clear();
        circles.clear();
    }

    public void moveCamera(CameraUpdate update) {
        annuleAnimation();
        applique(update);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /**
     * The camera is at its new place at once; the callback's onFinish comes after durationMs on
     * the main thread, unless another camera move cancels it first (onCancel).
     */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        annuleAnimation();
        applique(update);
        if (callback == null)
            return;
        callbackEnCours = callback;
        animationEnCours = () -> {
            animationEnCours = null;
            callbackEnCours = null;
            callback.onFinish();
        };
        handler.postDelayed(animationEnCours, Math.max(0, durationMs));
    }

    private void annuleAnimation() {
        if (animationEnCours != null) {
            handler.removeCallbacks(animationEnCours);
            animationEnCours = null;
            CancelableCallback c = callbackEnCours;
            callbackEnCours = null;
            c.onCancel();
        }
    }

    private void applique(CameraUpdate update) {
        if (update.target != null)
            cameraTarget = update.target;
        float zoom = update.zoom != null ? update.zoom : cameraZoom + update.zoomDelta;
        cameraZoom = Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, zoom));
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(cameraTarget, cameraZoom);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.onMapClickListener = listener;
    }

    public OnMarkerClickListener getOnMarkerClickListener() {
        return onMarkerClickListener;
    }

    public OnMapClickListener getOnMapClickListener() {
        return onMapClickListener;
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        List<Marker> presents = new ArrayList<>();
        for (Marker m : markers)
            if (!m.isRemoved())
                presents.add(m);
        return presents;
    }

    public List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }
}
