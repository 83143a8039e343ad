/*
 * Drives a single form for creating or editing a group, a dated event or a listed activity, all
 * sent through the same group web services. onCreate picks the mode from the intent extras and the
 * group held in GroupesBuffer, then shows or hides the matching form sections. The date, time, map
 * and picture pickers each fill a field of the activity that createGroupe reads later. The map,
 * the address search and map taps all end in onPositionSelected, the only place that sets the
 * event location. createGroupe validates the form and runs the create or update call, plus any
 * picture upload, on an io thread; completed calls leave through onBackPressed, while thrown
 * errors keep the form open.
 */
package com.zenvilin.proxima.activities.groupes;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zenvilin.proxima.R;
import com.zenvilin.proxima.activities.MapsPublicationsActivity;
import com.zenvilin.proxima.activities.PromoInapp;
import com.zenvilin.proxima.activities.ProxActivity;
import com.zenvilin.proxima.buffers.GroupesBuffer;
import com.zenvilin.proxima.buffers.UserProfile;
import com.zenvilin.proxima.entities.Groupe;
import com.zenvilin.proxima.entities.TypeActivite;
import com.zenvilin.proxima.entities.UploadedPicture;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.utilities.DateConvertUtility;
import com.zenvilin.proxima.utilities.IntegerVersionSignature;
import com.zenvilin.proxima.utilities.Misc;
import com.zenvilin.proxima.webservices.groupes.CreerGroupeWS;
import com.zenvilin.proxima.webservices.groupes.SupprimerGroupeWS;
import com.zenvilin.proxima.webservices.groupes.UpdateGroupeWS;
import com.zenvilin.proxima.webservices.tools.UploadPictureWS;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CreerGroupeActivity  extends ProxActivity implements OnMapReadyCallback, GoogleMap.OnMapClickListener {
    ImageView banniereExplication;
    ImageView mPicture;
    ImageView mIconeUpload;
    /**
     * Scaled bitmap of the chosen picture, written to a compressed JPEG in onActivityResult;
     * fermerImage clears it together with mCurrentPhoto.
     */
    Bitmap photo;
    /**
     * Filled from the upload response whenever a picture is sent with a create or update call.
     */
    UploadedPicture uploadedPicInfos = null;
    FrameLayout frUploadedImage = null;
    FrameLayout root;
    EditText editTitre;
    EditText editDesc;
    RadioButton radioPrive;
    RadioButton radioPublic;
    TextView titrePage;
    DatePickerDialog datePicker = null;
    TimePickerDialog timePicker = null;
    LinearLayout paramsUniquesEvents;
    Spinner typeActivite;
    LinearLayout paramsActivites;
    /**
     * Backing list of the activity-type spinner, sorted in onCreate so that types with a negative
     * idActivite come first.
     */
    protected List<TypeActivite> messages = new ArrayList<TypeActivite>();
    /**
     * Set by the spinner listener; createGroupe treats null or idActivite -1 as no sector chosen,
     * and a non-null value after a successful creation raises the user's local activity count.
     */
    TypeActivite typeSelectionne = null;
    /**
     * Date from the date picker as yyyy-MM-dd, joined with horaireChoisi in updateHeureAffichee.
     */
    String dateChoisie = null;
    /**
     * Time as HH:mm on a 24-hour clock; it becomes 00:00 when a date is picked before any time.
     */
    String horaireChoisi = null;
    TextView boutonCreer = null;
    TextView descEvenement = null;
    /**
     * Parsed date and time of the event; updateHeureAffichee keeps it only when it lies in the
     * future, and createGroupe uses a non-null value both as the event flag and as the date to
     * send.
     */
    Date dateEvenement = null;
    Boolean isActivite = false;
    TextView suppression;
    /**
     * Progress indicator whose visibility also serves as the in-flight flag checked at the start
     * of createGroupe.
     */
    LinearLayout pbAvecMessage = null;
    EditText adresseEvenement;
    private GoogleMap mMap;
    /**
     * Map overlay; while it is visible, back closes it instead of leaving the screen.
     */
    LinearLayout locationSelection = null;
    TextView descLieu;
    /**
     * Location confirmed in onPositionSelected; it stays null unless the user accepts a place, and
     * createGroupe then sends no location.
     */
    LatLng endroitEvenement = null;
    /**
     * Becomes true once onMapReady runs; selectLieu refuses to open the map overlay before that,
     * since selectLocation needs mMap.
     */
    boolean mapReady = false;
    /**
     * One of groupe, evenement or activite, settled in onCreate; it stays groupe when the intent
     * carries no extras.
     */
    String type = "groupe";
    /**
     * Only set in edit mode; supprimerGroupe does nothing while it is null.
     */
    String groupeId = null;
    /**
     * True only when the intent's groupeid matches the group in GroupesBuffer; it switches
     * createGroupe from creation to update and skips the activity quota and the date check.
     */
    boolean modeModification = false;
    TextView lblConfidentialite;
    TextView lblEvenement;
    RadioGroup radioGroupConfidentialite;

    /**
     * The quota check is nbActivites >= 2, so a user who already has two activities is stopped by
     * the quota dialog that opens PromoInapp.
     */
    private static final int LIMITE_NB_ACTIVITES_NON_PREMIUM = 2;

    /**
     * Binds the views, wires the address field, resolves type and edit mode, lays out the form for
     * that type, then requests the map; the type-specific layout relies on type and
     * modeModification being settled first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creer_groupe);
        mPicture = (ImageView) findViewById(R.id.uploaded_pic);
        frUploadedImage = (FrameLayout) findViewById(R.id.uploaded_pic_frame);
        mIconeUpload = (ImageView) findViewById(R.id.uploader_pic);
        banniereExplication = (ImageView) findViewById(R.id.banniere_explication);
        titrePage = (TextView) findViewById(R.id.titrepage);
        descEvenement = (TextView) findViewById(R.id.descevenement);
        locationSelection = (LinearLayout) findViewById(R.id.locationselector);
        locationSelection.setVisibility(View.GONE);
        boutonCreer = (TextView) findViewById(R.id.boutoncreer);
        lblConfidentialite = (TextView) findViewById(R.id.lblconfidentialite);
        radioGroupConfidentialite = (RadioGroup) findViewById(R.id.radiogroupconfidentialite);
        descLieu = (TextView) findViewById(R.id.desclieu);
        suppression = (TextView) findViewById(R.id.supprimerGroupe);
        root = (FrameLayout) findViewById(R.id.root_creer_pub);
        pbAvecMessage = (LinearLayout) findViewById(R.id.progressbardetails);
        editDesc = (EditText)findViewById(R.id.edit_desc_groupe);
        editTitre = (EditText)findViewById(R.id.edit_message);
        radioPrive = (RadioButton) findViewById(R.id.radio_prive);
        radioPublic = (RadioButton) findViewById(R.id.radio_public);
        lblEvenement = (TextView) findViewById(R.id.lblassocierevenement);
        LinearLayout evenementParams = (LinearLayout) findViewById(R.id.paramevenements);
        adresseEvenement = (EditText)findViewById(R.id.adresse);
        paramsUniquesEvents = (LinearLayout) findViewById(R.id.paramsuniqueevents);
        paramsActivites = (LinearLayout) findViewById(R.id.paramsactivite);
        paramsActivites.setVisibility(View.GONE);
        typeActivite = (Spinner) findViewById(R.id.edit_type_activite);
        // A single-line field with a Done action lets the keyboard's Done key start the geocoding
        // search instead of inserting a newline.
        adresseEvenement.setImeOptions(EditorInfo.IME_ACTION_DONE);
        adresseEvenement.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        adresseEvenement.setSingleLine(true);
        adresseEvenement.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true marks the Done action as handled; any other action falls through
                // to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    searchAdress(null);
                    return true;
                }
                return false;
            }
        });
        Intent intentGetCoords = getIntent();
        modeModification = false;
        // An explicit type extra wins; otherwise the type follows the flags of the buffered group,
        // with isEvent checked before isActivite. Without any extras, type stays groupe and the
        // screen opens in creation mode.
        if ( intentGetCoords.getExtras() != null ) {
            if ( intentGetCoords.getExtras().getString("type") != null ) {
                type = intentGetCoords.getExtras().getString("type");
            } else {
                if ( GroupesBuffer.getInstance().getCurrentGroupe() != null ) {
                    Groupe groupe = GroupesBuffer.getInstance().getCurrentGroupe();
                    if ( groupe.isEvent ) type = "evenement";
                    else if ( groupe.isActivite ) type = "activite";
                    else type = "groupe";
                }
            }
            // Edit mode needs both the groupeid extra and a buffered current group with the same
            // id; a mismatching id opens a blank creation form instead. In edit mode the form is
            // pre-filled from the buffered group and the event section is hidden, so date and
            // place cannot be changed here.
            if ( intentGetCoords.getExtras().getString("groupeid") != null && GroupesBuffer.getInstance().getCurrentGroupe() != null && GroupesBuffer.getInstance().getCurrentGroupe().groupeId.equals(intentGetCoords.getExtras().getString("groupeid")) ) {
                groupeId = intentGetCoords.getExtras().getString("groupeid");
                modeModification = true;
                Groupe groupe = GroupesBuffer.getInstance().getCurrentGroupe();
                lblEvenement.setVisibility(View.GONE);
                evenementParams.setVisibility(View.GONE);
                if ( groupe.urlImageContenu != null ) {
                    // The signature key is the current millisecond time divided by 86400000 and
                    // cast to int, so repeated loads share a key until that quotient increments;
                    // the no-cache options are applied as well.
                    Glide.with(this).load(groupe.urlImageContenu).signature(new IntegerVersionSignature(new Long((System.currentTimeMillis()/86400000)).intValue())).apply(ProxApplication.optionsGlideNoCache).into(mPicture);
                    mPicture.setVisibility(View.VISIBLE);
                    frUploadedImage.setVisibility(View.VISIBLE);
                }
                editTitre.setText(groupe.titre);
                editDesc.setText(groupe.description);
                // The radio buttons mirror isOpen: an open group checks public, a closed one
                // checks private.
                if ( groupe.isOpen ) {
                    radioPublic.setChecked(true);
                    radioPrive.setChecked(false);
                } else{
                    radioPublic.setChecked(false);
                    radioPrive.setChecked(true);
                }
            }
        }
        // Each branch sets the banner, the visible sections and the title and button texts for its
        // type; only edit mode shows the delete link.
        if ( type.equals("groupe") ) {
            Glide.with(this).load(R.drawable.banniere_creation_groupe).apply(ProxApplication.optionsGlide).into(banniereExplication);
            lblEvenement.setVisibility(View.GONE);
            evenementParams.setVisibility(View.GONE);
            paramsActivites.setVisibility(View.GONE);
            if ( modeModification ) {
                suppression.setVisibility(View.VISIBLE);
                suppression.setText(getString (R.string.supprimer_groupe));
                boutonCreer.setText(getString (R.string.modifier_groupe));
                titrePage.setText(getString (R.string.modifier_un_groupe));
            } else {
                titrePage.setText(getString (R.string.creer_un_groupe));
            }
        } else if ( type.equals("evenement") ) {
            paramsActivites.setVisibility(View.GONE);
            Glide.with(this).load(R.drawable.banniere_creation_evenement).apply(ProxApplication.optionsGlide).into(banniereExplication);
            // New events show the date, time and place section; in edit mode it stays hidden as
            // set above.
            if ( modeModification ) {
                suppression.setVisibility(View.VISIBLE);
                suppression.setText ( getString(R.string.supprimer_Evenement) );
                boutonCreer.setText ( getString (R.string.modifier_un_evenement));
                titrePage.setText ( getString (R.string.modifier_un_evenement) );
            } else {
                lblEvenement.setVisibility(View.VISIBLE);
                lblEvenement.setText(R.string.associerevenement);
                evenementParams.setVisibility(View.VISIBLE);
                titrePage.setText(getString(R.string.creer_un_evenement));
            }
        } else if ( type.equals("activite") ) {
            Glide.with(this).load(R.drawable.banniere_creation_activite).apply(ProxApplication.optionsGlide).into(banniereExplication);
            // The quota applies only when a profile is loaded and not in edit mode; with
            // nbActivites at 2 or more, the non-cancelable dialog's only button opens PromoInapp
            // and finishes this screen, so the form behind it is never used.
            if ( UserProfile.getInstance().getLoggedUserProfile() != null && UserProfile.getInstance().getLoggedUserProfile().nbActivites >= LIMITE_NB_ACTIVITES_NON_PREMIUM && !modeModification ) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CreerGroupeActivity.this);
                builder.setMessage(R.string.quota_non_premium_activite);
                builder.setCancelable(false);
                builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intentAddSite = new Intent(CreerGroupeActivity.this, PromoInapp.class);
                        startActivity(intentAddSite);
                        finish();
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();

            } else {
                // Activities are always public: the public button is checked and the privacy
                // choice hidden, so createGroupe sends isPublic true for them.
                radioPublic.setChecked(true);
                radioPrive.setChecked(false);
                radioGroupConfidentialite.setVisibility(View.GONE);
                lblConfidentialite.setVisibility(View.GONE);
                editDesc.setHint(R.string.hint_desc_activite);
                if (modeModification) {
                    suppression.setVisibility(View.VISIBLE);
                    suppression.setText(getString(R.string.supprimer_activite));
                    boutonCreer.setText(getString(R.string.modifier_une_activite));
                    titrePage.setText(getString(R.string.modifier_une_activite));
                } else {
                    paramsActivites.setVisibility(View.VISIBLE);
                    messages.clear();
                    // The spinner lists every type held by ConfigFactory, copied out of the map's
                    // values so they can be sorted.
                    HashMap<?, TypeActivite> listeTypesActivites = ConfigFactory.getInstance().getTypesActivites();
                    ArrayList<TypeActivite> listeTemp = new ArrayList<>(listeTypesActivites.values());
                    Collections.sort(listeTemp, new Comparator<TypeActivite>() {
                        @Override
                        public int compare(TypeActivite s1, TypeActivite s2) {
                            // Negative ids sort ahead of all others; within the same sign, types
                            // compare by their translated name, so the order follows the device
                            // language. Example: ids -1, 5 and 3 named Choose, Yoga and Art sort
                            // as Choose, Art, Yoga.
                            if ( (s1.idActivite < 0) != (s2.idActivite < 0) ) return s1.idActivite < 0 ? -1 : 1;
                            return getString(s1.nomTraduitRes).compareTo(getString(s2.nomTraduitRes));
                        }
                    });
                    messages.addAll(listeTemp);
                    ArrayAdapter<TypeActivite> adapter = new ArrayAdapter<TypeActivite>(this, android.R.layout.simple_spinner_item, messages);
                    typeActivite.setAdapter(adapter);
                    // Récupère la position de la ligne dont l'idActivite est négatif
                    int position = 0;
                    try {
                        // The entry preselected here is the first type with a negative id, which
                        // createGroupe rejects when it is -1 until the user picks a real sector;
                        // with no negative id, the first entry is used.
                        for (int i = 0; i < adapter.getCount(); i++) {
                            if (((TypeActivite) typeActivite.getItemAtPosition(i)).idActivite < 0) {
                                position = i;
                                break;
                            }
                        }
                    } catch (Exception e) {
                    }
                    typeActivite.setSelection(position);
                    typeActivite.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view,
                                                   int pos, long id) {
                            // Runs after each selection, including the initial one once the
                            // spinner lays out, so typeSelectionne follows the visible entry.
                            typeSelectionne = (TypeActivite) parent.getItemAtPosition(pos);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                            Log.i("Message", "Nothing is selected");
                        }
                    });

                    // The event section is reused for activities under a different label, with its
                    // paramsUniquesEvents part hidden.
                    lblEvenement.setVisibility(View.VISIBLE);
                    lblEvenement.setText(R.string.params_activite);
                    evenementParams.setVisibility(View.VISIBLE);
                    paramsUniquesEvents.setVisibility(View.GONE);
                    titrePage.setText(getString(R.string.repertorier_votre_activite));
                }
            }
        }
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called back later; until then mapReady stays false and the place overlay
        // cannot open.
        mapFragment.getMapAsync(this);

    }

    public void helpevenement(View view){
        // Any type other than activite or groupe, including null, gets the events explanation.
        if ( this.type != null && this.type.equals("activite") ) {
            Misc.openInfoMessage(this, getString(R.string.activites), getString(R.string.explication_activite), root);
        }else{
            if ( this.type != null && this.type.equals("groupe") ) {
                Misc.openInfoMessage(this, getString(R.string.groupes), getString(R.string.explication_groupes), root);
            }else {
                Misc.openInfoMessage(this, getString(R.string.evenements), getString(R.string.explication_evenements), root);
            }
        }
    }

    public void selectLieu(View view) {
        // Opening is ignored until onMapReady has stored the map.
        if ( !mapReady ) return;
        locationSelection.setVisibility(View.VISIBLE);
    }

    public void selectDate(View view) {
        // The dialog opens on today's date; the listener's own year parameter shadows this local.
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months start at 0, hence the +1; month and day are zero-padded to two
                // digits, so monthOfYear 0 with dayOfMonth 7 gives a string ending in -01-07,
                // matching the yyyy-MM-dd pattern parsed later.
                String dateIntermediaire = String.valueOf(year) + "-" + (monthOfYear+1 < 10 ? "0" : "") + String.valueOf(monthOfYear+1) + "-" + (dayOfMonth >= 10 ? "" : "0") + String.valueOf(dayOfMonth);
                dateChoisie = dateIntermediaire;
                // Defaulting the time to 00:00 lets updateHeureAffichee parse a full date-time
                // right away; a date picked for today then falls before now and is rejected until
                // a later time is chosen.
                if ( horaireChoisi == null ) {
                    horaireChoisi = "00:00";
                }
                updateHeureAffichee();
            }
        }, year, month, day);
        datePicker.show();
    }

    public void selectHeure(View view) {
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        // Opens on the current time in 24-hour mode.
        timePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Hours and minutes are zero-padded, so hourOfDay 9 and minute 5 give 09:05.
                String horaireIntermediaire = (hourOfDay < 10 ? "0" : "") + String.valueOf(hourOfDay) + ":" + (minute >= 10 ? "" : "0") + String.valueOf(minute);
                horaireChoisi = horaireIntermediaire;
                updateHeureAffichee();
            }
        }, hour, minute, true);
        timePicker.show();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the map overlay, and only a further back leaves the screen. For
        // activities the type extra is passed on to MesGroupesActivity; other types start it
        // without extras.
        if ( locationSelection.getVisibility() == View.VISIBLE ) locationSelection.setVisibility(View.GONE);
        else {
            Intent undoIntent = new Intent(CreerGroupeActivity.this, MesGroupesActivity.class);
            if (this.type.equals("activite")) {
                undoIntent.putExtra("type", this.type);
            }
            startActivity(undoIntent);
            finish();
        }
    }

    protected void updateHeureAffichee() {
        // Joins the picked date and time, parses them in the device time zone and shows the result
        // in the device's long date and short time format.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
        String toFormat = "";
        if ( dateChoisie != null ) toFormat+=dateChoisie;
        // With only a time picked, the text is just HH:mm, which the yyyy-MM-dd HH:mm pattern
        // cannot parse; the exception is swallowed and dateEvenement keeps its previous value.
        if ( horaireChoisi != null ) toFormat+=" "+horaireChoisi;
        toFormat = toFormat.trim();
        SimpleDateFormat sdfZDT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        sdfZDT.setTimeZone(TimeZone.getDefault());
        try {
            dateEvenement = sdfZDT.parse(toFormat);
            Date dateActuelle = Calendar.getInstance().getTime();
            // A past date-time is discarded: dateEvenement becomes null, the label keeps its
            // previous text, and an alert asks for a date in the future.
            if ( dateEvenement.before(dateActuelle) ) {
                dateEvenement = null;
                AlertDialog.Builder builder = new AlertDialog.Builder(CreerGroupeActivity.this);
                builder.setMessage(R.string.date_pas_dans_le_futur);
                builder.setCancelable(true);
                builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                return;
            }
            String nouveauContenu = df.format(dateEvenement);
            descEvenement.setText(nouveauContenu);
            descEvenement.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }

    public void btnAjoutImage(View v) {
        showTakePicMenu(v);
    }

    public void showTakePicMenu(View v) {
        // The chosen item's index follows this array's order: 0 is the camera, 1 the gallery.
        final CharSequence[] items = {getString(R.string.lappareil_photo),
                getString(R.string.votre_galerie)};
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.inserer_image_depuis);
        dialog.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                if (item == 0) {
                    // Appareil photo
                    launchTakePhoto();
                } else if (item == 1) {
                    // Galerie
                    launchDialogPictureChooser();
                }
            }
        });
        dialog.show();
    }
    public void launchDialogPictureChooser() {
        // The gallery picker opens only when checkPermissions returns true; otherwise a toast
        // repeats the permission message.
        if ( ProxApplication.checkPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, ProxApplication.MY_PERMISSIONS_REQUEST_READ_STORAGE, R.string.permission_read_storage, CreerGroupeActivity.this) ) {
            //Fichiers.
            Intent picturePickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
            picturePickerIntent.setType("image/*");
            // Request code 2 is how onActivityResult tells a gallery pick from a camera shot.
            startActivityForResult(picturePickerIntent, 2);
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_read_storage), Toast.LENGTH_LONG).show();
        }
    }

    public void fermerImage (View v) {
        // Dropping both the file and the bitmap means a later create or update sends no new
        // picture; in edit mode an existing image URL still makes the update report an image.
        mIconeUpload.setVisibility(View.VISIBLE);
        frUploadedImage.setVisibility(View.GONE);
        mPicture.setVisibility(View.GONE);
        mCurrentPhoto = null;
        photo = null;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both sources end with mCurrentPhoto pointing at a rescaled JPEG in the cache directory,
        // which createGroupe uploads; failures clear mCurrentPhoto and show a toast.
        super.onActivityResult(requestCode, resultCode, data);
        // 2 : image choisie dans la galerie, 1 : photo prise avec l'appareil
        if (requestCode == 2 || requestCode == REQUEST_IMAGE_CAPTURE) {
            // A result other than RESULT_OK falls to the final branch, which clears mCurrentPhoto
            // and shows the missing-permission message.
            if (resultCode == RESULT_OK) {
                if (requestCode == 2) {
                    // Fichier
                    if (null == data) {
                        try {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.aucune_photo_prise), Toast.LENGTH_LONG).show();
                            mCurrentPhoto = null;
                        } catch (Exception eAucunePhoto) {
                            Log.d("oups", eAucunePhoto.getMessage());
                        }
                        return;
                    }
                    // The content URI is copied into a temporary cache file in 1024-byte chunks
                    // because the decoding step below reads from a file path; the
                    // try-with-resources blocks close both streams even when the copy fails.
                    try {
                        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                            mCurrentPhoto = File.createTempFile("PROXphoto", ".jpg", getCacheDir());
                            try (FileOutputStream out = new FileOutputStream(mCurrentPhoto)) {
                                byte buffer[] = new byte[1024];
                                int read = 0;
                                while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                                out.flush();
                            }
                        }
                    } catch (Exception e) {
                        try {
                            mCurrentPhoto = null;
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo), Toast.LENGTH_LONG).show();
                            Log.d("dcpa", "oups");
                        } catch (Exception e1) {
                            Log.d("oups", e1.getMessage());
                            return;
                        }
                    }
                }
                boolean erreur = false;
                try {
                    // If no file was produced, mCurrentPhoto is null, and the resulting exception
                    // marks this step as failed.
                    photo = this.rescaleBitmap(BitmapFactory.decodeFile(mCurrentPhoto.getAbsolutePath()));
                } catch (Exception e) {
                    erreur = true;
                }
                if (!erreur) {
                    try {
                        File mNewPhoto = File.createTempFile("PROXphoto_compressed", ".jpg", getCacheDir());
                        try (FileOutputStream fOut = new FileOutputStream(mNewPhoto)) {
                            // 80 is the JPEG quality passed to compress; the output goes to a
                            // second temporary file so the source path is still available to
                            // copyExif.
                            photo.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
                            fOut.flush();
                        }
                        // copyExif gets the source path before the gallery copy is deleted below,
                        // so these steps must keep this order.
                        this.copyExif(mCurrentPhoto.getAbsolutePath(), mNewPhoto.getAbsolutePath());
                        // The temporary uncompressed copy is no longer needed
                        if (requestCode == 2) mCurrentPhoto.delete();
                        // From here on the compressed file is what is previewed and uploaded; for
                        // camera shots the source file is left in place.
                        mCurrentPhoto = mNewPhoto;
                    } catch (Exception e) {
                        try {
                            mCurrentPhoto = null;
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo), Toast.LENGTH_LONG).show();
                        } catch (Exception e1) {
                            erreur = true;
                        }
                    }
                }
                if (!erreur) {
                    try {
                        // Previews the compressed file with the same per-quotient signature as in
                        // onCreate; the early return skips the error toast below.
                        Glide.with(this).load(mCurrentPhoto.getAbsolutePath()).signature(new IntegerVersionSignature(new Long((System.currentTimeMillis()/86400000)).intValue())).apply(ProxApplication.optionsGlideNoCache).into(mPicture);
                        mPicture.setVisibility(View.VISIBLE);
                        frUploadedImage.setVisibility(View.VISIBLE);
                        return;
                    } catch (Exception eSetBitmap) {
                    }
                }
                // Reached only when decoding, compressing or previewing failed.
                try {
                    mCurrentPhoto = null;
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo), Toast.LENGTH_LONG).show();
                } catch (Exception e1) {
                    Log.d("oups", e1.getMessage());
                }
            } else {
                try {
                    mCurrentPhoto = null;
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_manquante), Toast.LENGTH_LONG).show();
                } catch (Exception e1) {
                    Log.d("oups", e1.getMessage());
                }
            }
        }
    }

    public void onPhotoClicked(View v) {
        showTakePicMenu(v);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // mapReady is set before the location work, so the overlay can open even if that work
        // throws.
        mapReady = true;
        try {
            // The map centres on the current location from ConfigFactory, with a marker and a
            // circle whose radius is three times the preferred distance; circle radii are in
            // metres. If any step here throws, the rest is skipped, including registering the map
            // click listener.
            LatLng positionCourante = new LatLng(ConfigFactory.getInstance().getCurrentLocation().getLatitude(), ConfigFactory.getInstance().getCurrentLocation().getLongitude());
            mMap.addMarker(new MarkerOptions().position(positionCourante).title(getString(R.string.ca_cest_vous_exclam))).showInfoWindow();
            int strokeColor = MapsPublicationsActivity.getColor(this, R.color.BleuProx);
            int shadeColor = MapsPublicationsActivity.getColor(this, R.color.BleuProxLight);
            CircleOptions circleOptions = new CircleOptions()
                    .center(positionCourante)
                    .radius(ConfigFactory.getInstance().getDistancePreferee() * 3.0)
                    .strokeColor(strokeColor)
                    .fillColor(shadeColor);
            Circle circle = mMap.addCircle(circleOptions);
            circle.setVisible(true);
            // Example: a radius of 3000 gives a zoom of 13, as traced in getZoomLevel.
            float zoomLevel = getZoomLevel(circle);
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(positionCourante, zoomLevel));
            mMap.setOnMapClickListener(this);
        } catch (Exception e) {
        }
    }

    private void searchAdress(Object o) {
        // Five characters or more are needed; shorter text only shows a toast asking for input and
        // does no geocoding.
        if ( adresseEvenement.getText().length() > 4) {
            Toast.makeText(getApplicationContext(), R.string.chargement_points_suspension, Toast.LENGTH_LONG).show();
            String searchAdress = adresseEvenement.getText().toString().trim();
            try {
                Geocoder geocodeur = new Geocoder(this, Locale.getDefault());
                // Only the best match is requested; when it has an address line, that formatted
                // line replaces the typed text shown in descLieu.
                List<Address> adressesEntierement = geocodeur.getFromLocationName(searchAdress, 1);
                if (adressesEntierement.size() > 0) {
                    if (adressesEntierement.get(0).getMaxAddressLineIndex()>=0) {
                        searchAdress = adressesEntierement.get(0).getAddressLine(0);
                    }
                    descLieu.setText(searchAdress);
                    descLieu.setVisibility(View.VISIBLE);
                    // selectLocation takes longitude first, so the arguments are passed in that
                    // order.
                    selectLocation(adressesEntierement.get(0).getLongitude(), adressesEntierement.get(0).getLatitude());
                }
            } catch (Exception e) {
                // A geocoder failure clears any place confirmed earlier.
                endroitEvenement = null;
                Log.d("geoapi", searchAdress+" exception :"+e.getMessage());
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.vous_devez_saisir_un_texte, Toast.LENGTH_LONG).show();
        }
    }

    public void selectLocation(double longitude, double latitude) {
        try {
            final LatLng pos = new LatLng(latitude, longitude);

            CameraUpdate zoomInQ = CameraUpdateFactory.zoomIn();
            MarkerOptions memoryMarker = new MarkerOptions();
            memoryMarker.position(new LatLng(latitude, longitude));
            memoryMarker.title(getString(R.string.endroit_selectionne));
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(pos);
            // Clearing removes every overlay, including the position marker and circle from
            // onMapReady, before the chosen point is marked.
            mMap.clear();
            mMap.addMarker(memoryMarker);
            mMap.moveCamera(cameraUpdate);
            // After the two-second zoom animation finishes, a further two-second delay passes
            // before the confirmation dialog, about four seconds in all. If the animation is
            // cancelled, onCancel does nothing and no dialog appears.
            mMap.animateCamera(zoomInQ, 2000, new GoogleMap.CancelableCallback() {
                public void onFinish() {
                    // The Handler is bound to the looper of the thread running onFinish, and
                    // runOnUiThread makes onPositionSelected show its dialog on the main thread.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        onPositionSelected(pos);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }
                    }, 2000);
                }

                public void onCancel() {

                }
            });
        } catch (Exception e) {
        }
    }

    public void onPositionSelected(final LatLng latLng) {
        if ( latLng == null ) return;
        // Only the yes button stores the place and closes the overlay; no keeps the overlay open
        // so another place can be picked.
        AlertDialog.Builder builder = new AlertDialog.Builder(CreerGroupeActivity.this);
        builder.setMessage(getString(R.string.choisir_cet_emplacement_pour_evenemnt));
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                endroitEvenement = latLng;
                try {
                    dialog.cancel();
                } catch (Exception e) {
                }
                locationSelection.setVisibility(View.GONE);
            }
        });
        builder.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Reverse geocoding only updates the label; an empty result makes get(0) throw, which is
        // ignored, and the confirmation dialog still opens because it sits in its own try.
        try {
            Geocoder geocodeur = new Geocoder(this, Locale.getDefault());
            List<Address> adressesEntierement = geocodeur.getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (adressesEntierement.get(0).getMaxAddressLineIndex()>=0) {
                descLieu.setText(adressesEntierement.get(0).getAddressLine(0));
                descLieu.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
        try {
            onPositionSelected(latLng);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the zoom level at which the entire circle is visible.
     */
    public float getZoomLevel(Circle circle) {
        // Each doubling of the radius lowers the zoom by one from a base of 16 at 500: zoom = 16 -
        // log2(radius/500), truncated by the int cast. Example: radius 3000 gives 16 - 2.585 =
        // 13.415, so 13; radius 250 gives 17. With no circle the result is 10.
        float zoomLevel = (float)10;
        if (circle != null){
            double radius = circle.getRadius();
            double scale = radius / 500;
            zoomLevel = (int) (16 - Math.log(scale) / Math.log(2));
        }
        return zoomLevel;
    }

    public void createGroupe(View v) {
        try {
            // The button hides at once to stop a second tap, and each rejected check shows it
            // again; a visible progress bar means a call is already running, so nothing more is
            // sent.
            boutonCreer.setVisibility(View.GONE);
            if ( pbAvecMessage.getVisibility() == View.VISIBLE ) return;
            // Checks run in order and stop at the first failure: activity sector, event date,
            // title of at least 3 characters, description of at least 5, title of at most 60, all
            // on trimmed text. Example: a title of "  ab " trims to 2 characters and is rejected.
            if ( !modeModification && type.equals("activite") && (this.typeSelectionne == null || this.typeSelectionne.idActivite == -1) ) {
                boutonCreer.setVisibility(View.VISIBLE);
                Toast.makeText(getApplicationContext(), R.string.selectionnez_un_secteur, Toast.LENGTH_LONG).show();
            } else  if ( !modeModification && dateEvenement == null && type.equals("evenement") ) {
                boutonCreer.setVisibility(View.VISIBLE);
                Toast.makeText(getApplicationContext(), R.string.un_evenement_doit_avoir_une_date, Toast.LENGTH_LONG).show();
            } else if ( editTitre.getText().toString().trim().length() < 3 ) {
                boutonCreer.setVisibility(View.VISIBLE);
                Toast.makeText(getApplicationContext(), R.string.un_groupe_doit_avoir_titre_et_desc, Toast.LENGTH_LONG).show();
            } else if ( editDesc.getText().toString().trim().length() < 5 ) {
                boutonCreer.setVisibility(View.VISIBLE);
                Toast.makeText(getApplicationContext(), R.string.un_groupe_doit_avoir_titre_et_desc, Toast.LENGTH_LONG).show();
            } else if (editTitre.getText().toString().trim().length() > 60) {
                boutonCreer.setVisibility(View.VISIBLE);
                Toast.makeText(getApplicationContext(), R.string.titre_groupe_max_car, Toast.LENGTH_LONG).show();
            } else {
                pbAvecMessage.setVisibility(View.VISIBLE);
                // Editing uploads any new picture first, then updates visibility, title and
                // description; the image flag is true if a new picture was chosen or the group
                // already had one.
                if ( modeModification ) {
                    Groupe groupe = GroupesBuffer.getInstance().getCurrentGroupe();
                    // The callable runs on an io thread and reads the form views there; results
                    // come back on the main thread.
                    Observable.fromCallable(() -> {
                                boolean isPublic = radioPublic.isChecked();
                                // Si l'utilisateur a choisi une image, on l'envoie avant la mise à jour.
                                if (mCurrentPhoto != null) {
                                    ConfigFactory.getInstance().reinitImagePrint();
                                    UploadPictureWS wsCall = new UploadPictureWS(null, mCurrentPhoto, null, "groupe", Groupe.getUrlImageFond(groupe.groupeId));
                                    wsCall.call();
                                    uploadedPicInfos = wsCall.getUploadedPicInfos();
                                }

                                UpdateGroupeWS wsCall = new UpdateGroupeWS(null, groupe.groupeId, isPublic, editTitre.getText().toString().trim(), editDesc.getText().toString().trim(), (mCurrentPhoto != null || groupe.urlImageContenu!=null), null);
                                wsCall.call();
                                return wsCall;
                            })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    wsCall -> {
                                        // After a toast, the screen closes through onBackPressed
                                        // whether the update succeeded or reported failure; only a
                                        // thrown exception keeps the form open with the button
                                        // back.
                                        pbAvecMessage.setVisibility(View.INVISIBLE);
                                        if (wsCall.wsHasSucceeded()) {
                                            if (type.equals("groupe")) {
                                                Toast.makeText(getApplicationContext(), R.string.groupe_modifie, Toast.LENGTH_LONG).show();
                                            } else {
                                                Toast.makeText(getApplicationContext(), R.string.event_modifie, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(getApplicationContext(), R.string.une_erreur_est_survenue, Toast.LENGTH_LONG).show();
                                        }
                                        onBackPressed();
                                    },
                                    throwable -> {
                                        pbAvecMessage.setVisibility(View.INVISIBLE);
                                        boutonCreer.setVisibility(View.VISIBLE);
                                    }
                            );
                } else {
                    Observable.fromCallable(() -> {
                                // Both afficherDate and isEvent follow dateEvenement, so groups
                                // and activities, whose forms never set a date, go out as
                                // non-events.
                                boolean afficherDate = dateEvenement != null;
                                boolean isPublic = radioPublic.isChecked();
                                Location location = null;
                                if (endroitEvenement != null) {
                                    location = new Location("gps");
                                    location.setLatitude(endroitEvenement.latitude);
                                    location.setLongitude(endroitEvenement.longitude);
                                }
                                String titre = editTitre.getText().toString().trim();
                                String desc = editDesc.getText().toString().trim();
                                // The image flag tells the server a picture belongs to the group;
                                // the upload itself comes after creation because its URL is built
                                // from the generated group id.
                                boolean contenuImage = mCurrentPhoto != null;
                                String eventDate = DateConvertUtility.currentTimezoneDateToUTCString(dateEvenement);
                                boolean isEvent = dateEvenement != null;
                                Integer idActivite = null;
                                // Only activities send a sector id; for other types idActivite
                                // stays null.
                                if (type.equals("activite") && typeSelectionne != null) {
                                    idActivite = typeSelectionne.idActivite;
                                }
                                CreerGroupeWS wsCall = new CreerGroupeWS(null, titre, desc, contenuImage, eventDate, afficherDate, isEvent, isPublic, location, idActivite);
                                wsCall.call();
                                if (wsCall.wsHasSucceeded()) {
                                    // The local activity count rises after a successful creation
                                    // whenever a sector was selected, which only the activity form
                                    // does, keeping the quota check in onCreate current without
                                    // reloading the profile.
                                    if (typeSelectionne != null && UserProfile.getInstance().getLoggedUserProfile() != null) {
                                        UserProfile.getInstance().getLoggedUserProfile().nbActivites++;
                                    }
                                    String generatedGroupeId = wsCall.getGeneratedGroupeId();
                                    if (mCurrentPhoto != null) {
                                        UploadPictureWS uploadPicWS = new UploadPictureWS(null, mCurrentPhoto, null, "groupe", Groupe.getUrlImageFond(generatedGroupeId));
                                        uploadPicWS.call();
                                        // The toast shown below depends only on the creation call;
                                        // the upload's outcome is stored in uploadedPicInfos and
                                        // does not change it.
                                        uploadedPicInfos = uploadPicWS.getUploadedPicInfos();
                                    }
                                }
                                return wsCall;
                            })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    wsCall -> {
                                        boutonCreer.setVisibility(View.VISIBLE);
                                        pbAvecMessage.setVisibility(View.INVISIBLE);
                                        if (wsCall.wsHasSucceeded()) {
                                            if (type.equals("groupe")) {
                                                Toast.makeText(getApplicationContext(), R.string.groupe_cree, Toast.LENGTH_LONG).show();
                                            } else if (type.equals("evenement")) {
                                                Toast.makeText(getApplicationContext(), R.string.event_cree, Toast.LENGTH_LONG).show();
                                            } else {
                                                Toast.makeText(getApplicationContext(), R.string.activite_creee, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(getApplicationContext(), R.string.une_erreur_est_survenue, Toast.LENGTH_LONG).show();
                                        }
                                        // Success and reported failure both leave the screen;
                                        // thrown exceptions go to the handler below.
                                        onBackPressed();
                                    },
                                    throwable -> {
                                        pbAvecMessage.setVisibility(View.INVISIBLE);
                                        boutonCreer.setVisibility(View.VISIBLE);
                                    }
                            );
                }
            }
        } catch ( Exception e ) {
            // An exception while preparing the call brings the button back so the user can try
            // again.
            boutonCreer.setVisibility(View.VISIBLE);
        }
    }

    public void goback ( View view ) {
        onBackPressed();
    }

    public void supprimerGroupe(View view) {
        // Deletion is only possible in edit mode, where groupeId was copied from the intent.
        if ( groupeId == null ) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(CreerGroupeActivity.this);
        // The dialog title follows type, with null treated like groupe.
        builder.setTitle(this.type == null || this.type.equals("groupe") ? R.string.supprimer_groupe : (this.type.equals("activite") ? R.string.supprimer_activite : R.string.supprimer_Evenement) );
        builder.setMessage(R.string.etes_vous_sur);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                Observable.fromCallable(() -> {
                            SupprimerGroupeWS wsCall = new SupprimerGroupeWS(null, groupeId);
                            wsCall.call();
                            // Turning a reported failure into an exception routes it to the same
                            // error handler as thrown errors, so the success branch only sees
                            // completed deletions.
                            if (!wsCall.wsHasSucceeded()) throw new Exception(wsCall.getErrorMessageLowercase());
                            return wsCall;
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                wsCall -> {
                                    try {
                                        Toast.makeText(CreerGroupeActivity.this, R.string.ok, Toast.LENGTH_LONG).show();
                                        // onBackPressed returns to MesGroupesActivity, unless the
                                        // map overlay is open, in which case it only closes the
                                        // overlay.
                                        onBackPressed();
                                        dialog.cancel();
                                    } catch (Exception e) {
                                    }
                                },
                                throwable -> {
                                    Toast.makeText(getApplicationContext(), R.string.une_erreur_est_survenue, Toast.LENGTH_LONG).show();
                                    dialog.cancel();
                                }
                        );
            }
        });
        builder.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
