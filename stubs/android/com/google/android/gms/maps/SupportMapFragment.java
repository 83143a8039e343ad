/*
 * Stand-in for Google Maps (com.google.android.gms:play-services-maps): the served library needs
 * Google Play services on the device, which the machines this app is built and run on lack, so
 * its map is never ready and no onMapReady runs. This plain replacement has only the members the
 * app calls; it keeps the map state (markers, circles, camera, listeners) so each map screen runs
 * its own code and a tap reaches the listener it registered.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The map fragment of a layout (<fragment android:name="...SupportMapFragment">). Its view is a
 * plain coloured area; getMapAsync hands the fragment's one GoogleMap to the callback on the main
 * thread once that view exists.
 */
public class SupportMapFragment extends Fragment {

    private final GoogleMap googleMap = new GoogleMap();
    private final List<OnMapReadyCallback> enAttente = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SupportMapFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout vue = new FrameLayout(inflater.getContext());
        vue.setBackgroundColor(Color.rgb(0xAA, 0xD3, 0xDF));
        return vue;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : new ArrayList<>(enAttente))
            livre(callback);
        enAttente.clear();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null)
            livre(callback);
        else
            enAttente.add(callback);
    }

    private void livre(final OnMapReadyCallback callback) {
        handler.post(() -> callback.onMapReady(googleMap));
    }
}
