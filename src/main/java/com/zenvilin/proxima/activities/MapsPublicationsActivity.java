/*
 * Shows a Google map centred on the device's current location, which may be a fake one, with a
 * marker for the user and markers for recent publications drawn with round sender avatars. When no
 * "pub_id" extra is given, it also fetches recently created activity groups in the background and
 * adds them as markers. onCreate binds the views and reads the extra. onMapReady builds the
 * markers and then calls dessineCercleEtAnimeCarte, which draws a 5 km circle, moves the camera
 * and turns on marker clicks. The markers map ties each marker to its Publication or Groupe, so a
 * click opens either the detail panel or the group screen; detailOpened makes back and resume
 * close that panel first.
 */
package com.zenvilin.proxima.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zenvilin.proxima.R;
import com.zenvilin.proxima.activities.groupes.CreerGroupeActivity;
import com.zenvilin.proxima.activities.groupes.GroupeDetailActivity;
import com.zenvilin.proxima.buffers.CurrentPublication;
import com.zenvilin.proxima.buffers.LastPubList;
import com.zenvilin.proxima.buffers.UserProfile;
import com.zenvilin.proxima.entities.Groupe;
import com.zenvilin.proxima.entities.Publication;
import com.zenvilin.proxima.entities.User;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.utilities.IntegerVersionSignature;
import com.zenvilin.proxima.utilities.TouchImageView;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.groupes.DerniersGroupesCreesWS;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class MapsPublicationsActivity extends ProxActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {
    ImageView iconeAjoutActivite, iconeAjoutActiviteNew;
    private GoogleMap mMap;
    /**
     * Filled later by Glide callbacks and the web service subscriber, and read by onMarkerClick.
     * The user's own marker is not stored here; it is kept in myMarker.
     */
    private HashMap<Marker, Object> markers = new HashMap<>();
    Marker myMarker = null;
    private TextView tvPseudo = null;
    private TextView tvDistance = null;
    private TextView tvContenu = null;
    /**
     * True while the publication detail panel is visible. onBackPressed and onResume rely on it to
     * close the panel rather than leave the screen.
     */
    public boolean detailOpened = false;
    private TextView tvDate = null;
    private ImageView imProfil = null;
    private RelativeLayout layoutDetailPub = null;
    private TextView messageFakePosition = null;
    private ImageView contenuImage = null;
    /**
     * Holds the "pub_id" extra. When it is set, only that publication gets a marker, groups are
     * not loaded, and the camera centres on that publication.
     */
    private String pubIdCible = null;
    LatLng userLocation = null;
    private FrameLayout gotoFakePositionFrame = null;
    /**
     * Decided once in onCreate. gotoFakePosition reads it to choose which screen to open.
     */
    private boolean canSetFakePosition = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps_publications);

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);


        // With no extras at all, the target stays null and the map shows every eligible
        // publication plus the groups.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pubIdCible = extras.getString("pub_id");
        } else {
            pubIdCible = null;
        }

        messageFakePosition = (TextView)findViewById(R.id.fakepositionactivated);
        // The banner warns that the position on the map is a fake one.
        if (ConfigFactory.getInstance().isCurrentLocationFake()) {
            messageFakePosition.setVisibility(View.VISIBLE);
        } else {
            messageFakePosition.setVisibility(View.GONE);
        }

        tvPseudo = (TextView) findViewById(R.id.pseudo);
        tvDistance = (TextView) findViewById(R.id.distance);
        tvContenu = (TextView) findViewById(R.id.contenu);
        tvDate = (TextView) findViewById(R.id.date);
        imProfil = (ImageView) findViewById(R.id.picture_sender);
        layoutDetailPub = (RelativeLayout)findViewById(R.id.detail_pub);
        contenuImage = (ImageView) findViewById(R.id.contenuImage);
        gotoFakePositionFrame = (FrameLayout) findViewById(R.id.gotofake);

        iconeAjoutActivite = (ImageView) findViewById(R.id.iconeAjoutActivite);
        iconeAjoutActiviteNew = (ImageView) findViewById(R.id.iconeAjoutActiviteNew);

        // The first opening is recorded straight away, so every later opening shows the regular
        // icon instead of the "new" one.
        if (ConfigFactory.getInstance().isPremiereOuvertureActivite()) {
            //cacher icone2 et montrer icone new
            ConfigFactory.getInstance().setPremiereOuvertureActiviteFaite();
            iconeAjoutActivite.setVisibility(View.GONE);
            iconeAjoutActiviteNew.setVisibility(View.VISIBLE);
        } else {
            //montrer icone2 et cacher icone new
            iconeAjoutActivite.setVisibility(View.VISIBLE);
            iconeAjoutActiviteNew.setVisibility(View.GONE);
        }


        // The fake-position button is always shown. What a tap does depends on canSetFakePosition.
        gotoFakePositionFrame.setVisibility(View.VISIBLE);
        canSetFakePosition = false;

        // The profile is checked for null before reading admin, so without a logged profile the
        // flag stays false.
        if (UserProfile.getInstance().getLoggedUserProfile() != null && (UserProfile.getInstance().getLoggedUserProfile().admin || ConfigFactory.getInstance().isPremium()) ) {
            canSetFakePosition = true;
        }

    }

    /**
     * From API 23 it uses Context.getColor; older versions use Resources.getColor.
     * dessineCercleEtAnimeCarte uses it for the circle colours.
     */
    public static final int getColor(Context context, int id) {
        final int version = Build.VERSION.SDK_INT;
        if (version >= 23) {
            return context.getColor(id);
        } else {
            return context.getResources().getColor(id);
        }
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        mMap = googleMap;
        try {

            // userLocation is later the circle centre and the default camera target. If this line
            // throws, the catch at the end ends the method, and no markers, circle or camera move
            // follow.
            userLocation = new LatLng(ConfigFactory.getInstance().getCurrentLocation().getLatitude(), ConfigFactory.getInstance().getCurrentLocation().getLongitude());
            MarkerOptions markerOptions = new MarkerOptions().position(userLocation).title(getString(R.string.ca_cest_vous_exclam));
            myMarker = mMap.addMarker(markerOptions);
            myMarker.showInfoWindow();

            // Publications that are null, hidden on the map or special-typed are skipped. With a
            // target id, every other publication is skipped too, and the match is kept as
            // publicationCible.
            boolean pubCiblePresente = false;
            if (LastPubList.getInstance() != null && LastPubList.getInstance().getPubs() != null) {
                for( final Publication p: LastPubList.getInstance().getPubs()) {
                    if (p == null) continue;
                    if(p.hideOnMap) {
                        continue;
                    }
                    if (p.specialType != null) continue;
                    if ( (pubIdCible != null) && !p.pubId.equals(pubIdCible)) continue;
                    if (pubIdCible != null) {
                        pubCiblePresente = true;
                        publicationCible = p;
                    }

                    // The avatar is loaded as a 90x90 bitmap, cropped to a circle. The signature
                    // is the epoch day (milliseconds divided by 86,400,000), so a cached avatar is
                    // reused until the next UTC day.
                    Glide.with(this)
                            .asBitmap()
                            .load(User.getFullUrlImageWithExtension(p.sender.id, false, p.sender.id.equals(ConfigFactory.getInstance().getUid())))
                            .signature(new IntegerVersionSignature(new Long(System.currentTimeMillis() / (1000 * 60 * 60 * 24)).intValue()))
                            .apply(RequestOptions.circleCropTransform())
                            .placeholder(R.drawable.icon_edit_profile_1)
                            .into(new SimpleTarget<Bitmap>(90,90) {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    // The callback runs after the load finishes, so a publication
                                    // without a location, or a map that is not set, gives no
                                    // marker.
                                    if (p == null || p.loc == null || mMap == null) {
                                        return;
                                    }


                                    LatLng position = new LatLng( p.loc.getLatitude(), p.loc.getLongitude());

                                    // The snippet keeps at most 100 characters and always adds
                                    // "...". For example, a 40-character text shows as those 40
                                    // characters plus "...".
                                    MarkerOptions markerOptions = new MarkerOptions().position(position).title(p.sender.getPseudo(MapsPublicationsActivity.this))
                                            .snippet(p.contenu.substring(0, Math.min(100, p.contenu.length())) +"...")
                                            .icon(BitmapDescriptorFactory.fromBitmap(resource));

                                    markers.put(mMap.addMarker(markerOptions), p);
                                }

                                @Override
                                public void onLoadFailed(Drawable errorDrawable) {
                                    // If the avatar cannot be loaded, the marker is still added,
                                    // with an icon that resizeMapIcons builds from the
                                    // icon_edit_profile_1 resource.
                                    super.onLoadFailed(errorDrawable);
                                    if (p == null || p.loc == null || mMap == null) {
                                        return;
                                    }

                                    LatLng position = new LatLng( p.loc.getLatitude(), p.loc.getLongitude());

                                    MarkerOptions markerOptions = new MarkerOptions().position(position).title(p.sender.getPseudo(MapsPublicationsActivity.this))
                                            .snippet(p.contenu.substring(0, Math.min(100, p.contenu.length())) +"...")
                                            .icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("icon_edit_profile_1", 90, 90)));

                                    markers.put(mMap.addMarker(markerOptions), p);
                                }
                            });
                }
            }

            // Fallback for a target that is not in LastPubList but is held by CurrentPublication.
            // publicationCible is set even when the publication is hidden, so the camera still
            // goes there even though no marker is drawn.
            if (!pubCiblePresente && (pubIdCible != null) && (CurrentPublication.getInstance().getPub() != null) && CurrentPublication.getInstance().getPub().pubId.equals(pubIdCible)) {
                final Publication p = CurrentPublication.getInstance().getPub();
                publicationCible = p;
                if (!p.hideOnMap) {
                    Glide.with(this)
                            .asBitmap()
                            .load(User.getFullUrlImageWithExtension(p.sender.id, false, p.sender.id.equals(ConfigFactory.getInstance().getUid())))
                            .signature(new IntegerVersionSignature(new Long(System.currentTimeMillis() / (1000 * 60 * 60 * 24)).intValue()))
                            .apply(RequestOptions.circleCropTransform())
                            .placeholder(R.drawable.icon_edit_profile_1)
                            .into(new SimpleTarget<Bitmap>(90, 90) {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    // This path did not filter special types before loading, so it
                                    // checks them here.
                                    if (p == null || p.specialType != null || p.loc == null || mMap == null) {
                                        return;
                                    }


                                    LatLng position = new LatLng(p.loc.getLatitude(), p.loc.getLongitude());

                                    MarkerOptions markerOptions = new MarkerOptions().position(position).title(p.sender.getPseudo(MapsPublicationsActivity.this))
                                            .snippet(p.contenu.substring(0, Math.min(100, p.contenu.length())) + "...")
                                            .icon(BitmapDescriptorFactory.fromBitmap(resource));

                                    markers.put(mMap.addMarker(markerOptions), p);
                                }
                            });
                }
            }

            // Activity groups are loaded only when no single publication is targeted. The long
            // toast covers the wait for the web service.
            if (pubIdCible == null) {
                /* ajoute marker pour chaque activité */
                Toast.makeText(this, R.string.chargement_points_suspension, Toast.LENGTH_LONG).show();
                // The web service call runs on the io scheduler and its result comes back on the
                // main thread, where map calls are allowed. The Disposable is kept so onDestroy
                // can cancel it.
                disposableActivites = Observable.fromCallable(() -> {
                            DerniersGroupesCreesWS get = new DerniersGroupesCreesWS(null, null, 3);
                            get.call();
                            return get;
                        }
                ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(wsDemande -> {
                    if (wsDemande.wsHasSucceeded()) {
                        activites = wsDemande.getListeGroupes();
                        for (Groupe groupe: activites) {
                          if (groupe == null) continue;

                          if (groupe.urlImageContenu == null) {
                              // Groups without an image get the default picture URL built from the
                              // application's base URL.
                              groupe.urlImageContenu = ProxApplication.baseUrlPics + "/pics/default.png";
                          }

                          // The icon comes from the configured activity type that matches the
                          // group's typeActiviteId.
                          int iconResId = ConfigFactory.getInstance().getTypesActivites().get(groupe.typeActiviteId).iconeDrawableRes;

                          // Groups without a location cannot be placed on the map, so they get no
                          // marker.
                          if (groupe == null || groupe.loc == null || mMap == null) {
                              continue;
                          }


                          LatLng position = new LatLng( groupe.loc.getLatitude(), groupe.loc.getLongitude());

                          // The group's title and short description become the marker's info
                          // window.
                          MarkerOptions markerOptionsActivite = new MarkerOptions().position(position).title(groupe.titre)
                                  .snippet(groupe.descriptionCourte)
                                  .icon(bitmapDescriptorFromVector(this, iconResId));

                          markers.put(mMap.addMarker(markerOptionsActivite), groupe);

                        }

                        // The circle, the camera move and the click listener are set up here only
                        // after a successful load. When the web service reports a failure, none of them happen.
                        dessineCercleEtAnimeCarte();
                    } else {
                        // 1 : echec de securite, il faut se reconnecter
                        if (!wsDemande.wsHasSucceeded() && wsDemande.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
                            // Only the not-logged-in failure leads to the login screen. Any other
                            // failure leaves the map with only the markers already added.
                            redirectLogin();
                        }

                    }
                }, er -> {
                    // On an error the circle and camera move are still done, so the map is not
                    // left at its default view with clicks turned off.
                    dessineCercleEtAnimeCarte();
                });
            } else {
                // With a target publication there is nothing to fetch, so the circle and camera
                // are set at once.
                dessineCercleEtAnimeCarte();
            }





        } catch (Exception e) {
            // Any exception here ends the setup, and all the steps after it are skipped.
            Log.d("oups", e.getMessage());
        }


    }

    /**
     * Draws the drawable at its own size into an ARGB bitmap, then scales it to a fixed 93x135
     * pixels, whatever its aspect ratio.
     */
    private BitmapDescriptor bitmapDescriptorFromVector(Context context, int vectorResId) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap imageFullSize = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(imageFullSize);
        vectorDrawable.draw(canvas);
        Bitmap imageSized = Bitmap.createScaledBitmap(imageFullSize, 93,135,true);

        return BitmapDescriptorFactory.fromBitmap(imageSized);
    }



    /**
     * Marker clicks are handled only after this method runs, because the click listener is
     * registered here.
     */
    private void dessineCercleEtAnimeCarte() {
        int strokeColor = getColor(this, R.color.BleuProx);
        int shadeColor = getColor(this, R.color.BleuProxLight);

        // The circle has a radius of 5000 metres around the user's location, and getZoomLevel
        // derives the zoom from that radius.
        Circle circle = mMap.addCircle(new CircleOptions()
                .center(userLocation)
                .radius(5000)
                .strokeColor(strokeColor)
                .fillColor(shadeColor));

        final float zoomLevel = getZoomLevel(circle);

        // When the target publication has a location, the circle is hidden and the camera goes to
        // that publication; otherwise the camera goes to the user, with the circle visible.
        if (publicationCible != null && publicationCible.loc != null) {
            circle.setVisible(false);
            LatLng position = new LatLng( publicationCible.loc.getLatitude(), publicationCible.loc.getLongitude());
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, zoomLevel));
        } else {
            circle.setVisible(true);
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userLocation, zoomLevel));
        }


        mMap.setOnMarkerClickListener(this);
    }

    /**
     * Computes zoom = 16 − log2(radius / 500), cut down to a whole number. For 5000 m: scale 10,
     * log2 ≈ 3.32, 12.68, zoom 12. A 500 m radius gives 16, and a null circle gives 10.
     */
    public float getZoomLevel(Circle c) {

        float zoomLevel = 10; //default
        if (c != null) {
            double radius = c.getRadius();
            double scale = radius / 500;

            zoomLevel = (int) (16 - Math.log(scale) / Math.log(2));
        }
        return zoomLevel;
    }

    /**
     * The comments screen gets no publication id, so it depends on the CurrentPublication that
     * onMarkerClick set.
     */
    public void btn_ensavoirplus(View v) {
        Intent intent = new Intent(this, CommentairesPublicationActivity.class);
        intent.putExtra("want","detail");
        startActivity(intent);
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        try {
            // Returning false for the user's own marker lets the map apply its default click
            // handling.
            if (marker != null && myMarker != null && myMarker.equals(marker)) {
                return false;
            }

            Object object = markers.get(marker);
            if (object == null) {
                Toast.makeText(this, "pas de marker trouve", Toast.LENGTH_LONG);
                return false;
            }

            // The kind of object is chosen by whether its toString() text contains "Publication"
            // or "Groupe", and the cast follows from that.
            if (object.toString().contains("Publication")) {
                Publication publication = (Publication) object;
                if (publication == null) return false;
                // CurrentPublication is updated first, because btn_ensavoirplus and
                // openProfileSender read the clicked publication from it.
                CurrentPublication.getInstance().updateMemory(publication);

                affichePubli(publication);

                Log.d("map", "pub cliquee : " + publication.pubId);
                // Returning true consumes the click, so the map shows no info window and does not
                // move the camera.
                return true;
            }

            if (object.toString().contains("Groupe")) {
                Toast.makeText(this, "activite cliquee", Toast.LENGTH_LONG);
                Groupe groupe = (Groupe)object;
                if (groupe == null) return false;

                Intent intent = new Intent(this, GroupeDetailActivity.class);
                // The group screen receives only the group id, under the "groupeid" key.
                intent.putExtra("groupeid", groupe.groupeId );
                startActivity(intent);

                return true;
            }


        } catch (Exception e) {
            Log.d("map", e.getMessage());
        }

        return false;
    }

    /**
     * Works only after a publication has been clicked, since it reads the sender from
     * CurrentPublication.
     */
    public void openProfileSender(View v) {
        Intent intent = new Intent(this, ProfileActivity.class );
        intent.putExtra("userid", CurrentPublication.getInstance().getPub().sender.id );
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The panel is closed every time the screen comes back to the foreground, and also on
        // first start.
        closeDetail(null);
    }

    @Override
    protected void onDestroy() {
        // Disposing the subscription stops the pending web service result from reaching a
        // destroyed activity and its map.
        if (disposableActivites != null) {
            disposableActivites.dispose();
        }
        super.onDestroy();
    }

    public void closeDetail(View v) {
        detailOpened = false;
        layoutDetailPub.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open detail panel and only leaves the screen on a second press.
        if (detailOpened) {
            closeDetail(null);
            return;
        }

        super.onBackPressed();

    }



    private void affichePubli(final Publication pubCliquee) {

        detailOpened = true;

        layoutDetailPub.setVisibility(View.VISIBLE);

        // Text longer than 200 characters is cut to 190 characters plus "...". A 250-character
        // text shows as 193 characters, while exactly 200 characters are shown whole.
        String contenuCourt = pubCliquee.contenu.length() > 200? pubCliquee.contenu.substring(0, 190) + "...":pubCliquee.contenu;
        this.tvContenu.setText(contenuCourt);
        // recuperer la date de publication



        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        // The date is formatted as day/month/year and replaces the _DATE_ placeholder of the
        // localised string.
        String dateFormatee = sdf.format(pubCliquee.date);
        String messagePublieLe = getString(R.string.publie_le__date__).replace("_DATE_", dateFormatee);
        this.tvDate.setText(messagePublieLe);

        // recuperer la distance
        if (pubCliquee.distance != null) {
            // Integer division truncates. 999 gives 0 and shows the "less than 1 km" text, while
            // 1999 gives 1 and 2500 gives 2.
            int distance = (int) (pubCliquee.distance / 1000);
            if (distance < 1) {
                this.tvDistance.setText(getString(R.string.a_moins_de_1_km));
            } else {
                // exactLoc equal to 1 picks the "exactly" wording; any other value picks "about".
                // When distance is null, tvDistance keeps whatever text it had before.
                if (pubCliquee.exactLoc == 1) {
                    this.tvDistance.setText(getString(R.string.a_exactement_distance_km).replace("_DISTANCE_", String.valueOf(distance)));
                } else {
                    this.tvDistance.setText(getString(R.string.a_environ_distance_km).replace("_DISTANCE_", String.valueOf(distance)));
                }

            }

        }

        this.tvPseudo.setText(pubCliquee.sender.getPseudo(this));

        // Same daily-changing signature as the map markers, so the panel avatar is refreshed at
        // most once a UTC day.
        Glide.with(this)
                .load(User.getFullUrlImageWithExtension(pubCliquee.sender.id, false, pubCliquee.sender.id.equals(ConfigFactory.getInstance().getUid())))
                .signature(new IntegerVersionSignature(new Long(System.currentTimeMillis() / (1000 * 60 * 60 * 24)).intValue()))
                .apply(ProxApplication.optionsGlide)                .apply(RequestOptions.circleCropTransform())


                .placeholder(R.drawable.icon_edit_profile_1)
                .into(this.imProfil);

        if (pubCliquee.urlImageContenu != null) {
            contenuImage.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .load(pubCliquee.urlImageContenu)
                    .apply(ProxApplication.optionsGlide)
                    .into(contenuImage);

            // A tap opens a dialog without a title, holding a zoomable TouchImageView that loads
            // the same image URL.
            contenuImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Dialog builder = new Dialog(MapsPublicationsActivity.this);
                    // The window feature must be requested before setContentView, or the window
                    // rejects the request.
                    builder.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                    LayoutInflater inflater = getLayoutInflater();
                    View view = inflater.inflate(R.layout.image_layout,
                            (ViewGroup) findViewById(R.id.rootLayout), false);


                    builder.setContentView(view);
                    TouchImageView imageView = (TouchImageView)view.findViewById(R.id.your_image);

                    Glide.with(MapsPublicationsActivity.this)
                            .asBitmap()
                            .apply(ProxApplication.optionsGlide)
                            .load(pubCliquee.urlImageContenu)
                            .into(imageView);
                    builder.show();
                }
            });


        } else {
            // Without a content image the view is hidden, so a listener left from an earlier
            // publication can no longer be tapped.
            contenuImage.setVisibility(View.GONE);
        }

    }


    public void goback(View view) {
        // Goes through onBackPressed, so an open panel is closed before the screen is left.
        onBackPressed();
    }

    /**
     * Both branches finish this screen after starting the next one.
     */
    public void gotoFakePosition(View view) {
        if (canSetFakePosition) {
            startActivity(new Intent(this, LocationSelectorActivity.class));
            finish();
        } else {
            startActivity(new Intent(this, PromoInapp.class));
            finish();
        }
    }

    /**
     * Replaced by the web service's list once the groups have been loaded.
     */
    ArrayList<Groupe> activites = new ArrayList<>();
    private Disposable disposableActivites = null;
    /**
     * Set in onMapReady. dessineCercleEtAnimeCarte reads it to choose where the camera goes.
     */
    Publication publicationCible = null;
    /**
     * Opens group creation with "type" set to "activite" and finishes this screen.
     */
    public void gotoCreateFicheActivite(View view) {
        Intent intentCreerActivite = new Intent(this, CreerGroupeActivity.class);
        intentCreerActivite.putExtra("type", "activite");
        startActivity(intentCreerActivite);
        finish();
    }
}
