/*
 * Shows groups as markers on a Google map around the user's position and opens a detail panel when
 * one is tapped. onCreate wires the action-bar buttons, reads an optional "groupe_id" extra and
 * asks for the map. onMapReady places the user's marker, then fetches groups with
 * DerniersGroupesCreesWS on an IO thread. Each group's picture is loaded by Glide as a 90×90
 * circular bitmap, and the marker is added when that load ends, with the Marker-to-Groupe pair
 * kept in markers. onMarkerClick looks the group up there, makes it GroupesBuffer's current group
 * and fills the panel through afficheGroupe. Back and onResume close the panel, which is tracked
 * by detailOpened.
 */
package com.zenvilin.proxima.activities.groupes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zenvilin.proxima.BarreActionsGroupes;
import com.zenvilin.proxima.R;
import com.zenvilin.proxima.activities.MapsPublicationsActivity;
import com.zenvilin.proxima.activities.ProfileActivity;
import com.zenvilin.proxima.activities.ProxActivity;
import com.zenvilin.proxima.buffers.GroupesBuffer;
import com.zenvilin.proxima.entities.Groupe;
import com.zenvilin.proxima.entities.User;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.utilities.IntegerVersionSignature;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.groupes.DerniersGroupesCreesWS;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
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

public class MapGroupesActivity extends ProxActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener{

	GoogleMap mMap;
	BarreActionsGroupes fragmentBarreActions;
    /**
     * Filled asynchronously as each image load finishes, so a group becomes clickable only once
     * its marker exists. onMarkerClick resolves taps through this map.
     */
    HashMap<Marker,Groupe> markers=new HashMap<Marker, Groupe>();
    /**
     * The user's own position marker; onMarkerClick consumes taps on it without opening the panel.
     */
    Marker myMarker=null;

	private TextView tvTitre=null, tvDistance=null, tvContenu=null;
	/**
	 * True while the detail panel is visible; onBackPressed checks it to close the panel instead
	 * of leaving.
	 */
	public boolean detailOpened=false;
	private TextView tvDate=null;
	private ImageView imProfil=null;
	private RelativeLayout layoutDetailPub=null;
	/**
	 * groupeIdCible, taken from the "groupe_id" extra, limits the map to that one group when set.
	 * groupeDetailId is the group shown in the panel and is used by openGroupe.
	 */
	private String groupeIdCible=null,groupeDetailId=null;

    ArrayList<Groupe> evenements=new ArrayList<>();
    /**
     * The subscription for the group list, disposed in onDestroy.
     */
    private Disposable disposable;
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_groupes);
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		// mMap stays null until onMapReady is called back.
		mapFragment.getMapAsync(this);
		
 		// Action Bar
		fragmentBarreActions = (BarreActionsGroupes)getSupportFragmentManager().findFragmentById(R.id.barre_actions_fragment); 
	
		// Both action-bar buttons open MesGroupesActivity on a different "ecran" and finish this
		// activity, so the map does not stay underneath.
		fragmentBarreActions.btnMp.setOnClickListener(new View.OnClickListener(){
	         @Override
             public void onClick(View v) {
            	 Intent intent=new Intent(MapGroupesActivity.this, MesGroupesActivity.class);
            	 intent.putExtra("ecran", "mesgroupes");
            	 startActivity(intent);
            	 finish();
             }
         });

		fragmentBarreActions.btnTopPubs.setOnClickListener(new View.OnClickListener() {
			@Override
			 public void onClick(View view) {
             Intent intent=new Intent(MapGroupesActivity.this, MesGroupesActivity.class);
			 intent.putExtra("ecran","groupesaround");
                startActivity(intent);
                finish();
			}

    		});

		// fin action bar
		Bundle extras=getIntent().getExtras();
		// Without extras every fetched group is shown.
		if(extras!=null)
		{
			groupeIdCible=extras.getString("groupe_id");
		}
		else groupeIdCible=null;

		tvTitre = (TextView) findViewById(R.id.titre_groupe);
		tvDistance = (TextView) findViewById(R.id.distance);
		tvContenu = (TextView) findViewById(R.id.description_groupe);

		tvDate = (TextView) findViewById(R.id.date);
		imProfil = (ImageView) findViewById(R.id.picture_groupe);
		layoutDetailPub = (RelativeLayout) findViewById(R.id.detail_groupe);


	}

	/**
	 * From API 23 the Context method is used. Older versions fall back to Resources.getColor, and
	 * the version check is why the lint warning is suppressed.
	 */
	@SuppressLint("NewApi")
	public static final int getColor(Context context, int id) {
	    final int version = Build.VERSION.SDK_INT;
	    if (version >= 23) {
	        return context.getColor(id);
	    } else {
	        return context.getResources().getColor(id);
	    }
	}


	@Override
	public void onMapReady(GoogleMap googleMap) {

		mMap=googleMap;

		// An exception anywhere in this setup is swallowed. For example, if reading the current
		// location throws, no marker is placed and no groups are fetched.
		try
		{
			LatLng moi =
					new LatLng(
							ConfigFactory.getInstance().getCurrentLocation().getLatitude(),
							ConfigFactory.getInstance().getCurrentLocation().getLongitude());
			myMarker=mMap.addMarker(new MarkerOptions().position(moi).title(getString(R.string.ca_cest_vous_exclam)));
			myMarker.showInfoWindow();
            Toast.makeText(this,R.string.chargement_points_suspension,Toast.LENGTH_LONG).show();


			//Thread pour aller chercher les groupes
            disposable = Observable.fromCallable(() -> {
                DerniersGroupesCreesWS ws = new DerniersGroupesCreesWS(null, null, 1);
                ws.call();
                return ws;
            })
                    .subscribeOn(Schedulers.io()) //Execute l'appel dans un thread background
                    .observeOn(AndroidSchedulers.mainThread()) //puis redirige l'execution dans le thread principal pour mettre à jour l'interface graphique.
                    .subscribe(ws -> {
                        if(ws.wsHasSucceeded()) {
                            evenements = ws.getListeGroupes();
                            for(Groupe groupe: evenements) {
                                if(groupe!=null)
								{
									// When a target id is set, every other group is skipped before
									// any image is requested.
									if(groupeIdCible!=null)
									{
										if(!groupe.groupeId.equals(groupeIdCible)) continue;
									}


									// A group without an image gets the default picture under
									// baseUrlPics.
									if(groupe.urlImageContenu==null) groupe.urlImageContenu = ProxApplication.baseUrlPics+"/pics/default.png";
									// Markers are added in the image callbacks, so they appear in
									// completion order rather than list order. The daily signature
									// makes Glide refetch each picture once per UTC day.
									Glide.with(this).asBitmap()
											.load(groupe.urlImageContenu)
											.signature(new IntegerVersionSignature(new Long(System.currentTimeMillis() / (24 * 60 * 60 * 1000)).intValue()))
											.apply(RequestOptions.circleCropTransform())
											.into(new SimpleTarget<Bitmap>(90, 90) {
												@Override
												public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
													// Groups without a location never get a marker. The
													// mMap check guards the callback, which can arrive
													// late.
													if (groupe == null) return;
													if (groupe.loc == null) return;
													if (mMap == null) return;
													LatLng position = new LatLng(groupe.loc.getLatitude(), groupe.loc.getLongitude());
													MarkerOptions options = new MarkerOptions().position(position).title(groupe.titre).snippet(groupe.descriptionCourte)
															.icon(BitmapDescriptorFactory.fromBitmap(resource));
													Marker marker = mMap.addMarker(options);
													markers.put(marker, groupe);
												}

												@Override
												public void onLoadFailed(@Nullable Drawable errorDrawable) {
													super.onLoadFailed(errorDrawable);
													if (groupe == null) return;
													if (groupe.loc == null) return;
													if (mMap == null) return;
													LatLng position = new LatLng(groupe.loc.getLatitude(), groupe.loc.getLongitude());
													MarkerOptions options = new MarkerOptions().position(position).title(groupe.titre).snippet(groupe.descriptionCourte)
															.icon(BitmapDescriptorFactory.fromBitmap(
																	resizeMapIcons("icon_edit_profile_1", 90, 90)));
													Marker marker = mMap.addMarker(options);
													markers.put(marker, groupe);
												}
											});
								}
                            }
                            // A 5000 m circle is drawn around the user, and its radius sets the
                            // camera zoom.
                            int strokeColor = MapsPublicationsActivity.getColor(this, R.color.BleuProx);
                            int shadeColor = MapsPublicationsActivity.getColor(this, R.color.BleuProxLight);
                            Circle circle = mMap.addCircle(new CircleOptions()
                                    .center(moi)
                                    .radius(5000)
                                    .strokeColor(strokeColor)
                                    .fillColor(shadeColor));
                            circle.setVisible(true);
                            // For the 5000 m circle, getZoomLevel returns 12.
                            float cameraZoom = getZoomLevel(circle);
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(moi, cameraZoom));
                            // Marker taps are handled only after the list arrives or the call
                            // errors. A failed response that is not NOT_LOGGED_IN sets no listener
                            // and shows nothing.
                            mMap.setOnMarkerClickListener(this);
                        }else
                        {
                            if(!ws.wsHasSucceeded())
                            {
                                if(ws.getReasonForFailure()==BaseWS.NOT_LOGGED_IN)
                                {
                                    redirectLogin();
                                }
                            }

                        }


                    }, error -> {
                        //Erreur...
                        Toast.makeText(this,R.string.erreur_serveur,Toast.LENGTH_LONG).show();
                        // The listener is still set after an error, so taps on the user's own
                        // marker are consumed.
                        mMap.setOnMarkerClickListener(this);
                    });
		}catch(Exception e)
		{

		}
	}

	/**
	 * Starts from zoom 16 for a 500 m radius and goes down one level each time the radius doubles,
	 * truncated to a whole level. For example, 5000 m gives scale 10, log2 ≈ 3.32, 16 − 3.32 =
	 * 12.68, and the result is 12. A null circle gives 10.
	 */
	public float getZoomLevel(Circle circle) {
		float zoomLevel=10;

		if (circle != null){
			double radius = circle.getRadius();
			double scale = radius / 500;
			zoomLevel =(int) (16 - Math.log(scale) / Math.log(2));
		}
		return zoomLevel;
	}

    public void btn_ensavoirplus(View v)
	{
		Intent intent=new Intent(this,GroupeDetailActivity.class);
		// Reads the group that onMarkerClick last stored in GroupesBuffer.
		intent.putExtra("groupeid",GroupesBuffer.getInstance().getCurrentGroupe().groupeId);
		startActivity(intent);
	}

	/**
	 * Returning true stops the map's default tap handling. Returning false for a marker with no
	 * group lets the map apply its default.
	 */
	@Override
	public boolean onMarkerClick(final Marker marker) {
		if(marker!=null)
		{
			if(myMarker!=null)
			{
				if(myMarker.equals(marker)) return true;
			}
		}
        // Exceptions while showing the panel are ignored, and the tap is still reported as
        // handled.
        try {
            Groupe groupe=markers.get(marker);
            if(groupe==null) return false;
            GroupesBuffer.getInstance().setCurrentGroupe(groupe);
            afficheGroupe(groupe);

        }
        catch(Exception ex)
        {
            //Je ne fais rien
        }
		return true;
	}

	public void openProfileSender(View v)
	{
		Intent intent=new Intent(this, ProfileActivity.class);
		// Opens the profile of the sender of the current buffered group.
		intent.putExtra("userid",GroupesBuffer.getInstance().getCurrentGroupe().sender.id);
		startActivity(intent);
	}

    @Override
    protected void onResume() {
        super.onResume();
        // The panel is closed each time the screen comes back to the front.
        closeDetail(null);
    }

    @Override
    protected void onDestroy() {
        if(disposable!=null) disposable.dispose();
        super.onDestroy();
    }

    public void closeDetail(View v)
	{
		detailOpened=false;
		layoutDetailPub.setVisibility(View.GONE);
	}

    @Override
    public void onBackPressed() {
        // Back first closes an open panel and leaves the activity only on the next press.
        if(detailOpened)
        {
            closeDetail(null);
            return;
        }
        super.onBackPressed();
    }


    private void afficheGroupe(final Groupe pubCliquee) {
		detailOpened=true;
		layoutDetailPub.setVisibility(View.VISIBLE);
		// groupeDetailId is what openGroupe uses to know which group to open.
		if(pubCliquee!=null) groupeDetailId=pubCliquee.groupeId;
		String contenuTexte=pubCliquee.description;
		// Descriptions over 200 characters are cut to their first 190 plus "...". For example, 250
		// characters become 193.
		if(contenuTexte.length()>200)
			contenuTexte=contenuTexte.substring(0, 190)+"...";
		tvContenu.setText(contenuTexte);

		// Fixed day/month/year pattern, independent of the device locale. It fills the _DATE_
		// placeholder of the resource string.
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
		String publieLeString=getString(R.string.publie_le__date__);
		String chainePublieLe=publieLeString.replace("_DATE_",formatter.format(pubCliquee.date));

		tvDate.setText(chainePublieLe);
		if(pubCliquee.distance!=null)
		{
			// Distance is in meters and is truncated to whole kilometers, so 1999 m gives 1; only
			// distances under 1000 m show the "less than 1 km" text.
			int entierDistance=(int) (pubCliquee.distance/(double) 1000);
			// At one kilometre or more, exactLoc equal to 1 selects the "exactly" wording; any
			// other value selects "about".
			if(entierDistance<1)
			{
				String moinsDe1KmString=getString(R.string.a_moins_de_1_km);
				tvDistance.setText(moinsDe1KmString);
			}
			else if(pubCliquee.exactLoc==1)
			{
				String aExactementStrng=getString(R.string.a_exactement_distance_km).replace("_DISTANCE_",String.valueOf(entierDistance));
				tvDistance.setText(aExactementStrng);
			}
			else
			{
				String aEnviron=getString(R.string.a_environ_distance_km).replace("_DISTANCE_",String.valueOf(entierDistance));
				tvDistance.setText(aEnviron);
			}
		}

		tvTitre.setText(pubCliquee.titre);
        // The third argument is true only when the sender is the signed-in user.
        String urlComplete= User.getFullUrlImageWithExtension(pubCliquee.sender.id,false,pubCliquee.sender.id.equals(ConfigFactory.getInstance().getUid()));
        Glide.with(this)
                .load(urlComplete)
                .signature(new IntegerVersionSignature(new Long(System.currentTimeMillis() / (24 * 60 * 60 * 1000)).intValue()))
                .apply(ProxApplication.optionsGlide)
                .placeholder(R.drawable.utlisateurs_groupes)
                .apply(RequestOptions.circleCropTransform())
                .into(imProfil);
	}

	public void goback(View v)
	{
        // Goes through onBackPressed, so an open panel is closed first.
        onBackPressed();
	}
	public void openGroupe(View v)
	{
		// Does nothing until a group has been shown in the panel.
		if(groupeDetailId!=null)
		{
			Intent intent=new Intent(this,GroupeDetailActivity.class);
			intent.putExtra("groupeid",groupeDetailId);
			startActivity(intent);
		}

	}
	public void gotoaddevent(View v)
	{
		Intent intent=new Intent(MapGroupesActivity.this,CreerGroupeActivity .class);
		// Opens group creation with type "evenement" and finishes the map.
		intent.putExtra("type", "evenement");
		startActivity(intent);
		finish();
	}
}
