/*
 * Moderation map of users per area. When the Google map is ready, the screen marks the device's
 * current location and then fetches per-area counts on an IO thread. Back on the main thread it
 * adds one scaled pin per area and remembers each pin's count in a map. A slider hides pins whose
 * count is below its value. Tapping a pin offers to force that position as the app's location,
 * which flags a full reload and goes back.
 */
package com.zenvilin.proxima.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.zenvilin.proxima.R;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.utilities.DistanceUtility;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.moderation.HeatMapWS;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HeatmapActivity extends ProxActivity implements OnMapReadyCallback,GoogleMap.OnMarkerClickListener{

    private GoogleMap mMap;
    SeekBar slider;
    TextView txtNb;
    /**
     * Pin-to-count map shared by the slider filter; the user's own marker is never put in it, so
     * the slider does not hide it.
     */
    private HashMap<Marker, Integer> markers = new HashMap<Marker, Integer>();
    Marker myMarker = null;
    LatLng userLocation=null;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heatmap);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives later through onMapReady; the slider is usable earlier, while the map is
        // still empty.
        mapFragment.getMapAsync(this);

        txtNb = (TextView) findViewById(R.id.txt_nb_users);
        slider = (SeekBar)findViewById(R.id.slider);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { // seek bar listener.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label text is hard-coded French rather than taken from a resource.
                txtNb.setText("A partir de "+String.valueOf(progress)+" users");
                for(Map.Entry<Marker, Integer> entry : HeatmapActivity.this.markers.entrySet()) {
                    // Visibility is a count at or above the slider value; for example, at 5 a pin
                    // with 3 users is hidden and one with 5 is shown.
                    if(entry.getValue() >= progress) entry.getKey().setVisible(true);
                    else entry.getKey().setVisible(false);
                }

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * From API 23 (M) the context's own getColor is used; older devices go through
     * Resources.getColor, which has no theme argument.
     */
    @ColorInt
    public static final int getColor(@NonNull Context context, @ColorRes int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(color);
        } else {
            return context.getResources().getColor(color);
        }
    }

    /**
     * Places a marker on the user's position, then loads the user counts per area
     * and adds one marker per area.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Any exception while placing the user marker or starting the request is swallowed,
        // leaving the map without the user marker or any area pins.
        try {
            // The current location is read twice from ConfigFactory; a null location throws into
            // the catch below.
            userLocation = new LatLng(ConfigFactory.getInstance().getCurrentLocation().getLatitude(), ConfigFactory.getInstance().getCurrentLocation().getLongitude());
            myMarker =
            mMap.addMarker(new MarkerOptions().position(userLocation).title(getString(R.string.ca_cest_vous_exclam)));
            // Opens the user marker's info window straight away so "that's you" is visible without
            // a tap.
            myMarker.showInfoWindow();

            Observable
                    .fromCallable(() -> {
                        HeatMapWS ws = new HeatMapWS(null);
                        ws.call();
                        return ws;
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            ws -> {
                                if (ws.wsHasSucceeded()) {
                                    // A missing "res" key throws and goes to the error
                                    // handler, so no area is drawn.
                                    JSONArray result = ws.getRetourJson().getJSONArray("res");

                                    for (int i = 0; i < result.length(); i++) {
                                        Location loc = null;
                                        JSONObject current = result.getJSONObject(i);
                                        int nb = current.getInt("nb");

                                        // The server may send a point as a JSON array or as a
                                        // BSON-style object, and each has its own builder.
                                        Object point = current.get("loc");
                                        if(point instanceof  JSONArray) {
                                            loc = DistanceUtility.buildLocationFromArray((JSONArray)point);
                                        }
                                        else if(point instanceof  JSONObject) {
                                            loc = DistanceUtility.buildLocationFromBsonObject((JSONObject)point);
                                        }

                                        // A "loc" of any other type leaves loc null, and this line
                                        // then throws into the error handler, ending the loop.
                                        LatLng pos = new LatLng(loc.getLatitude(),loc.getLongitude());

                                        MarkerOptions options = new MarkerOptions()
                                                .position(pos)
                                                .title(String.valueOf(nb))
                                                .snippet(String.valueOf(nb)+" users")
                                                .icon(bitmapDescriptorFromVector(this, R.drawable.pin));
                                        Marker marker = mMap.addMarker(options);
                                        // Only pins recorded here react to the slider.
                                        markers.put(marker,new Integer(nb));
                                    }
                                    // Set only after every area is placed; an entry that fails
                                    // ends processing before this, and the error handler then
                                    // sets it instead.
                                    mMap.setOnMarkerClickListener(this);
                                }
                                else if (!ws.wsHasSucceeded() && ws.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
                                    redirectLogin();
                                }
                            },
                            e -> {
                                // Shows a server-error toast but still enables pin taps on any
                                // pins already added.
                                Toast.makeText(getApplicationContext(), R.string.erreur_serveur, Toast.LENGTH_LONG).show();
                                mMap.setOnMarkerClickListener(this);
                            }


                    )
            ;

        } catch(Exception e) {

        }
    }

    /**
     * Renders a drawable resource at its intrinsic size into an ARGB_8888 bitmap, then scales it
     * to 93 × 135 pixels (31·3 by 45·3) with filtering. Map markers need a bitmap descriptor, not
     * a vector drawable.
     */
    private BitmapDescriptor bitmapDescriptorFromVector(Context context, int vectorResId) {

        Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);

        // Bounds must be set before draw, or the drawable paints nothing onto the canvas.
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);


        return BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap,(int)(31*3.0),(int)(45*3.0),
                true));


    }

    /**
     * Zoom is 16 minus log2(radius/500), cut to an integer; for example, a 2000 m radius gives
     * scale 4, log2 2, zoom 14, and a 500 m radius gives 16. A null circle gives 10.
     */
    public float getZoomLevel(Circle circle) {
        if (circle != null){
            double radius = circle.getRadius();
            double scale = radius / 500;
            return (int) (16 - Math.log(scale) / Math.log(2));
        }
        return 10;
    }

    /**
     * The listener is on the whole map, so tapping the user's own marker asks the same question.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.forcer_cette_loc_interro)) ;

        //Setting message manually and performing action on button click
        builder.setMessage(getString(R.string.vous_allez_forcer_cette_loc_continuer));
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // setFakePosition takes longitude first and latitude second.
                ConfigFactory.getInstance().setFakePosition(marker.getPosition().longitude,marker.getPosition().latitude);
                // The public flag is set before going back, so the previous screen can see it.
                ConfigFactory.getInstance().needFullReload=true;
                // Going back may finish this activity while the dialog is still open, so the
                // cancel below is wrapped in a try.
                HeatmapActivity.this.onBackPressed();

                try {
                    dialog.cancel(); // se planter au cas ou l'activité serait déjà terminée.
                } catch (Exception e) {

                }
            }
        });
        builder.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel(); // annule la boite d'alerte
            }
        });

        //Creating dialog box
        android.app.AlertDialog alert = builder.create();
        alert.show();


        // Returning false lets the map also run its default tap handling (moving the camera to the
        // pin and showing its info window) behind the dialog.
        return false;
    }

    /**
     * Layout click handler that leaves the map through the normal back behaviour.
     */
    public void goback(View view) {
        onBackPressed();
    }
}
