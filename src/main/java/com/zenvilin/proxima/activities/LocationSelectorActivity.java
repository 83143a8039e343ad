/*
 * Lets a premium user or an admin pick a position on a Google map and force it as the app's
 * current location, or stop forcing it. onCreate checks that right, requests the map
 * asynchronously and wires the address field. onMapReady marks the current location and zooms to
 * fit a 1000 km radius. A map tap, or an address geocoded through selectLocation, leads to
 * onPositionSelected, whose confirmation dialog stores the fake position, sets needFullReload and
 * closes the screen. stopFakingPosition uses the same kind of dialog to end the forcing.
 */
package com.zenvilin.proxima.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvilin.proxima.R;
import com.zenvilin.proxima.buffers.UserProfile;
import com.zenvilin.proxima.entities.Publication;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LocationSelectorActivity extends ProxActivity implements OnMapReadyCallback, GoogleMap.OnMapClickListener  {

    private GoogleMap mMap = null;
    private HashMap<Marker,Publication> markers = new HashMap<>();
    /**
     * Marker for the current location. updateMarkerPositionUser removes the previous marker before
     * adding a new one.
     */
    Marker markerPositionUser = null;
    EditText adresseEvenement;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_selector);
        // Looked up before the rights check, which can return early.
        adresseEvenement = findViewById(R.id.adresse);
        //si on n'est pas premium et pas admin on fait rien
        if (!ConfigFactory.getInstance().isPremium() && (UserProfile.getInstance().getLoggedUserProfile() == null || !UserProfile.getInstance().getLoggedUserProfile().admin)){
            // A user who is neither premium nor a logged-in admin leaves at once, and a null
            // profile counts as not admin. The return skips the rest of setup, so no map or field
            // listener is prepared.
            onBackPressed();
            return;
        }
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady runs later, once the map exists; until then mMap stays null.
        mapFragment.getMapAsync(this);

        stopFakingPositionButton = findViewById(R.id.stopfakingposition);



        getIntent().getExtras();
        // The stop button appears only while a forced location is active.
        if (ConfigFactory.getInstance().isCurrentLocationFake()){
            stopFakingPositionButton.setVisibility(View.VISIBLE);
        }else {
            stopFakingPositionButton.setVisibility(View.GONE);
        }
        adresseEvenement.setImeOptions(EditorInfo.IME_ACTION_DONE);
        adresseEvenement.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        adresseEvenement.setSingleLine(true);
        // The Done key starts the address search; other actions are left to the system.
        adresseEvenement.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) { //recherche
                    searchAdress(null);
                    handled = true;
                }
                return handled;
            }
        });
    }

    private void searchAdress(Object o) {
        // Needs at least five characters, counted before trimming. "Lyon" (four) is refused with a
        // message, while "Paris" is accepted.
        if (adresseEvenement.getText().length() > 4) {
            Toast.makeText(getApplicationContext(), R.string.chargement_points_suspension, Toast.LENGTH_LONG).show();
            String locationAddress = adresseEvenement.getText().toString().trim();
            try {
                // Geocoding runs on the calling thread, which is the UI thread when it comes from
                // the editor action.
                final Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                // At most one result is requested, and an empty result does nothing after the
                // loading toast.
                List<Address> addresses = geocoder.getFromLocationName(locationAddress, 1);
                if (addresses.size() > 0) {
                    double latitude = addresses.get(0).getLatitude();
                    double longitude = addresses.get(0).getLongitude();
                    // selectLocation takes the longitude first, then the latitude.
                    selectLocation(longitude, latitude);

                }
            } catch (Exception e) {
                // Geocoder exceptions are only logged, so the user sees nothing after the loading
                // toast.
                Log.d("geoapi", locationAddress + " exception :" + e.getMessage());
            }
        }else{
            Toast.makeText(getApplicationContext(), R.string.vous_devez_saisir_un_texte, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Clears the map, puts a marker on the point, centers the camera there, then zooms in one
     * level over 2000 ms. When the zoom finishes, a further 2000 ms delay passes before
     * onPositionSelected opens the confirmation dialog, about four seconds in all. If the
     * animation is cancelled, no dialog appears. Before the map is ready mMap is null and the try
     * block ends with no effect.
     */
    public void selectLocation(double longitude, double latitude) {
        LatLng pos = null;
        CameraUpdate newPos = null;
        try {
            pos = new LatLng(latitude,longitude);
            CameraUpdate zoom = CameraUpdateFactory.zoomIn();
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(latitude,longitude));
            markerOptions.title(getString(R.string.endroit_selectionne));
            newPos = CameraUpdateFactory.newLatLng(pos);

            // Removes every marker and shape, including the current location marker and the hidden
            // circle.
            mMap.clear();

            // ajouter sur la map au point sélectionné
            mMap.addMarker(markerOptions);
            // The instant move comes first so that the animated zoom is centered on the selected
            // point.
            mMap.moveCamera(newPos);

            LatLng finalPos = pos;
            mMap.animateCamera(zoom, 2000, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        onPositionSelected(finalPos);
                                    }catch(Exception e){

                                    }
                                }
                            });
                        }
                    }, 2000);

                }

                @Override
                public void onCancel() {}
            });



        } catch (Exception e) {
        }
    }

    /**
     * Clears the map and redraws the current location marker from ConfigFactory's location; it
     * does nothing while the map is not ready.
     */
    private void updateMarkerPositionUser() {
        if (mMap != null){
            mMap.clear();
            LatLng lln = new LatLng(ConfigFactory.getInstance().getCurrentLocation().getLatitude(), ConfigFactory.getInstance().getCurrentLocation().getLongitude());
            if (markerPositionUser != null){
                markerPositionUser.remove();
            }
            markerPositionUser = mMap.addMarker(new MarkerOptions().position(lln).title(getString(R.string.ca_cest_vous_exclam)));
            markerPositionUser.showInfoWindow();
        }
    }


    /**
     * Uses Context.getColor on API 23 and later and the older Resources.getColor below that.
     */
    public static final int getColor(Context context, int id) {
        final int version = Build.VERSION.SDK_INT;
        if (version >= 23) {
            return context.getColor(id);

        } else {
            return context.getResources().getColor(id);
        }
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * This is where we can add markers or lines, add listeners or move the camera.
     * If Google Play services is not installed on the device, the user will be prompted to install
     * it inside the SupportMapFragment. This method will only be triggered once the user has
     * installed Google Play services and returned to the app.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored first so that selectLocation and updateMarkerPositionUser can reach the map.
        mMap = googleMap;


        try{
            LatLng lln = new LatLng(ConfigFactory.getInstance().getCurrentLocation().getLatitude(), ConfigFactory.getInstance().getCurrentLocation().getLongitude());
            markerPositionUser = mMap.addMarker(new MarkerOptions().position(lln).title(getString(R.string.ca_cest_vous_exclam)));
            markerPositionUser.showInfoWindow();
            MapsPublicationsActivity.getColor(this, R.color.BleuProx);
            MapsPublicationsActivity.getColor(this, R.color.BleuProxLight);


            // Radius is in meters: 1000 * 1000 = 1,000,000 m, or 1000 km. The circle is only used
            // to compute a zoom level and is hidden right after.
            Circle circle = mMap.addCircle(new CircleOptions()
                    .center(lln)
                    .radius(1000 * 1000));

            // On cherche le bon niveau de zoom automatique par rapport au périmètre défini
            float currentZoomLevel = getZoomLevel(circle);
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(lln, currentZoomLevel));
            // The tap listener is installed only after the marker and camera setup succeed. If
            // anything above throws, map taps are never handled.
            mMap.setOnMapClickListener(this);
            circle.setVisible(false);
        }catch (Exception e){

        }


    }

    /**
     * The zoom drops by one step from 16 each time the radius doubles above 500 m, and the result
     * is truncated to an integer. For 1,000,000 m the scale is 2000, log2(2000) ≈ 10.97 and 16 −
     * 10.97 = 5.03, giving zoom 5. A radius of 500 gives 16, and a null circle gives 10.
     */
    public float getZoomLevel(Circle circle) {
        float zoomLevel = 10;
        if (circle != null) {
            double radius = circle.getRadius();
            double scale = radius / 500;
            zoomLevel =(int) (16 - Math.log(scale) / Math.log(2));
        }
        return zoomLevel;
    }


    /**
     * Both confirmation dialogs call this after changing the location: it makes the next news load
     * a full one and then closes the screen.
     */
    private void forcerProchainRechargementActuComplet(){
        ConfigFactory.getInstance().needFullReload = true;
        onBackPressed();
    }


    TextView stopFakingPositionButton;



    public void goback(View view){
        onBackPressed();
    }

    /**
     * A null position is ignored. The dialog can be dismissed by back or by an outside touch,
     * which changes nothing.
     */
    public void onPositionSelected(LatLng latLng) {

        if (latLng == null){return;}

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.forcer_cette_loc_interro));
        builder.setMessage(getString(R.string.vous_allez_forcer_cette_loc_continuer));
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.oui,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {


                        // The argument order is longitude then latitude, the same order as
                        // selectLocation.
                        ConfigFactory.getInstance().setFakePosition(latLng.longitude, latLng.latitude);
                        forcerProchainRechargementActuComplet();

                        try {
                            dialog.cancel();
                        }catch (Exception e){

                        }
                    }
                });

        builder.setNegativeButton(R.string.non,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // A tap asks at once to force that point, without the marker and zoom steps of
        // selectLocation.
        onPositionSelected(latLng);
    }

    /**
     * Mirrors onPositionSelected: on "yes" it ends the forced position in ConfigFactory, then
     * forces a full reload and closes the screen.
     */
    public void stopFakingPosition(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.stop_forcer_loc_interro));
        builder.setMessage(getString(R.string.vous_allez_stopper_force_cette_loc_continuer));
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.oui,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {


                        ConfigFactory.getInstance().stopFakingPosition();
                        forcerProchainRechargementActuComplet();


                        try {
                            dialog.cancel();
                        }catch (Exception e){

                        }
                    }
                });

        builder.setNegativeButton(R.string.non,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }
}
