/*
 * Shows one publication taken from the CurrentPublication singleton together with its comments,
 * and lets the logged-in user post a comment made of text, a picture, a GIF or a sticker. onCreate
 * wires the views and requests the first page of comments through populateData. It also decides
 * whether the post shows a YouTube player, a single content image or a carousel; expandPub and
 * collapsePub then switch between the full post and the comment list. Each web service call runs
 * on the io scheduler inside Observable.fromCallable, and its result is handled on the main
 * thread, where shared fields such as rowsArrayList, hasMoreResult, currentPage and mCurrentPhoto
 * are read and changed. Typing in the comment box schedules a delayed message that may look up
 * user names for an @mention. Chosen users are kept in usersIdRepliedInComment until the next send
 * turns them into reply ids.
 */
package com.zenvilin.proxima.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zenvilin.proxima.R;
import com.zenvilin.proxima.activities.groupes.GroupeDetailActivity;
import com.zenvilin.proxima.adapters.AutoSuggestAdapter;
import com.zenvilin.proxima.adapters.ListeCommentairesAdapter;
import com.zenvilin.proxima.buffers.CurrentPublication;
import com.zenvilin.proxima.buffers.LastNotifications;
import com.zenvilin.proxima.buffers.ListeAbonnements;
import com.zenvilin.proxima.buffers.UserProfile;
import com.zenvilin.proxima.entities.Commentaire;
import com.zenvilin.proxima.entities.Publication;
import com.zenvilin.proxima.entities.UploadedPicture;
import com.zenvilin.proxima.entities.User;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.utilities.Admin;
import com.zenvilin.proxima.utilities.GifEditText;
import com.zenvilin.proxima.utilities.IntegerVersionSignature;
import com.zenvilin.proxima.utilities.Misc;
import com.zenvilin.proxima.utilities.TouchImageView;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;
import com.zenvilin.proxima.webservices.publications.GetCommentsOnPubWS;
import com.zenvilin.proxima.webservices.publications.PostCommentairePubWS;
import com.zenvilin.proxima.webservices.publications.SupprimerPublicationWS;
import com.zenvilin.proxima.webservices.tags.FollowTagWS;
import com.zenvilin.proxima.webservices.tools.UploadPictureWS;
import com.zenvilin.proxima.webservices.users.MemoriserPublicationWS;
import com.zenvilin.proxima.webservices.users.SuggestUserNameAroundWS;
import com.google.android.flexbox.FlexboxLayout;
import com.jama.carouselview.CarouselView;
import com.jama.carouselview.CarouselViewListener;
import com.jama.carouselview.enums.IndicatorAnimationType;
import com.jama.carouselview.enums.OffsetType;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gère la liste des commentaires d'une pub
 * 
 */
public class CommentairesPublicationActivity extends ProxActivity implements WSCallback {

	/**
	 * Player shown inside layoutYoutube when a link in the post text yields a YouTube video id; it
	 * only cues the video and does not start it.
	 */
	YouTubePlayerView youTubePlayer;
	RecyclerView recyclerView;
	/**
	 * Comments in display order. Each page from the server is inserted at index 0 element by
	 * element, so older pages pile up at the top, and reloadComms empties the list before page 1
	 * is fetched again.
	 */
	ArrayList<Commentaire> rowsArrayList = new ArrayList<Commentaire>();
	ListeCommentairesAdapter recyclerViewAdapter;
	/**
	 * Set by the scroll listener just before loadMore and cleared by the delayed runnable in
	 * loadMore, so one upward scroll at the top of the list leaves at most one pending page
	 * request.
	 */
	boolean isLoading = false;
	/**
	 * Page number sent to GetCommentsOnPubWS. It starts at 1, is reset to 1 by onCreate and
	 * reloadComms, and is pre-incremented in loadMore.
	 */
	int currentPage = 1;
	/**
	 * Comment input. It also hosts the mention dropdown and holds the selected GIF, sticker or
	 * picture that goAjoutComm reads at send time.
	 */
	GifEditText textComm = null;
	VideoView video = null;
	ProgressBar loader = null;
	TextView pseudoSenderPub = null;
	ImageView imgSenderPub = null;
	TextView textePublication = null;
	/**
	 * Guard for populateData. It is cleared as soon as a request starts and set back to true only
	 * when the returned page has at least one element, so an empty page stops further paging until
	 * reloadComms sets it again.
	 */
	boolean hasMoreResult = true;
	TextView tvNoComm;
	/**
	 * Server description of the picture uploaded for the comment being sent. It is filled on the
	 * io thread in goAjoutComm, passed to PostCommentairePubWS, and reset after a successful send.
	 */
	UploadedPicture uploadedPicInfos = null;
	ImageView btnSendPic = null;
	HashMap<String,String> usersIdRepliedInComment = new HashMap<>();
	/**
	 * True when the intent carries a "want" extra; onCreate then calls expandPub at the end, so
	 * the post opens expanded with the comment list hidden.
	 */
	boolean masquerCommentaires = false;
	ImageView tvImagePub = null;
	CarouselView ivListePics = null;
	/**
	 * Set when a YouTube id was found in the post text. The content image view is kept hidden in
	 * that case, both in onCreate and in expandPub.
	 */
	boolean isYoutubeVideo = false;
	/**
	 * Keeps expandPub from loading the content image again with Glide each time the post is
	 * expanded.
	 */
	boolean imageContenuLoaded = false;
	/**
	 * isGif and isSticker describe what goAjoutComm found selected in textComm at the moment of
	 * the send. At most one of them is true, and a GIF wins over a sticker.
	 */
	boolean isGif = false;
	boolean isSticker = false;
	Publication pub = null;
	FlexboxLayout layoutTags = null;
	LinearLayout layoutYoutube;
	RelativeLayout barreAjoutComm = null;
	MediaController mediaControls = null;
	FrameLayout mShareLayout;
	FrameLayout mSignalerCommentLayout;
	FrameLayout mSignalerLayout;
	TextView infosGroupes = null;
	TextView hasBeenModerated;
	TextView nbComms = null;
	RelativeLayout partieCommentaires;
	TextView btnExpand;
	TextView btnCollapse;
	ImageView mModeration;

	/**
	 * Backs the mention dropdown of textComm. Its data is replaced by each suggestion result, or
	 * cleared when the word before the cursor is not a mention.
	 */
	AutoSuggestAdapter autoSuggestAdapter;
	/**
	 * Receives the TRIGGER_AUTO_COMPLETE messages posted by the TextWatcher. Pending messages are
	 * removed on every change, so only the last one inside AUTO_COMPLETE_DELAY runs.
	 */
	Handler autoSuggestHandler;
	/**
	 * Rescaled bitmap of the last picture chosen or taken, re-encoded to JPEG in onActivityResult.
	 */
	Bitmap photo;

	/**
	 * Message code used to debounce the suggestion lookup.
	 */
	private static final int TRIGGER_AUTO_COMPLETE = 100;
	/**
	 * Debounce delay in milliseconds. With keystrokes 100 ms apart, each one cancels the previous
	 * pending message, and the lookup runs 300 ms after the last one.
	 */
	private static final long AUTO_COMPLETE_DELAY = 300;

	//Récupère l'url vidéo et va la jouer.
	protected void playVideo() {

		// Does nothing when the post has no video. The image and the carousel are hidden because
		// the video takes their place.
		if (pub.hasVideo) {
			ivListePics.setVisibility(View.GONE);
			tvImagePub.setVisibility(View.GONE);
			loader.setVisibility(View.VISIBLE);
			// Full URL made of the shared pictures base URL plus a path derived from the post id
			// and its video extension.
			String urlVideo = ProxApplication.baseUrlPics + Publication.getUrlVideoWithExtension(pub.pubId,pub.extensionVideo);

			// The controller is created on the first call only and reused on later expands.
			if (mediaControls == null) {
				// Prépare les controles si nécessaire
				mediaControls = new MediaController(this);
				mediaControls.setAnchorView(video);
			}

			// layout params pour que le MediaPlayer ne soit pas anormallement grand pendant le chargement.
			LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 1);
			video.setLayoutParams(par);

			// When the player is prepared, the view gets its natural height back and the spinner
			// is hidden; until then the 1-pixel height set above holds.
			video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					video.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
					loader.setVisibility(View.GONE);
				}

			});

			video.setMediaController(mediaControls);
			video.setVideoURI(Uri.parse(urlVideo));
			video.setVisibility(View.VISIBLE);
			video.requestFocus();
			video.start();
		}
	}

	/**
	 * Click handler from the layout. It behaves like the back key, including the moderation and
	 * overlay handling of onBackPressed.
	 */
	public void goback(View v){
		onBackPressed();
	}

	/**
	 * Word found before the cursor. start is the index of the preceding space (or 0), end is the
	 * cursor index, len is their difference, and mot is the trimmed text between them. The -1
	 * defaults mean that no word was found.
	 */
	private class PosMot {
		public String mot = "";
		public int start = -1;
		public int end = -1;
		public int len = -1;
	}

	private PosMot getDernierMotAvantCurseurDansEditText(){
		PosMot retour = new PosMot();
		try {
			int posCurseur = textComm.getSelectionEnd();
			String text = textComm.getText().toString();
			// getSelectionEnd returns -1 when the field has no selection; the defaults are then
			// kept.
			if (posCurseur >= 0) {
				//Coupe la partie avant le curseur
				String avantCurseur = text.substring(0, posCurseur);
				//Recherche depuis la fin le dernier espace
				int posPrecedentEspace = avantCurseur.lastIndexOf(" ");

				// start keeps the index of the space itself, not of the char after it. The trim
				// below drops the space from mot, and the item click listener adds 1 when it
				// replaces the word.
				if (posPrecedentEspace != -1) {
					retour.start = posPrecedentEspace;
				} else {
					retour.start = 0;
				}

				retour.len = posCurseur - retour.start;

				retour.end = posCurseur;

				retour.mot = avantCurseur.substring(retour.start).trim();
			}
		}catch(Exception ex){
			Log.d("sug",ex.getMessage());
		}
		return retour;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commentaires_publication);
		UserProfile userBuff = UserProfile.getInstance();
		// Without a logged-in profile the activity redirects to login and sets up nothing else.
		if (userBuff.getLoggedUserProfile() == null) {
			redirectLogin();
		}else {

			mSignalerCommentLayout = findViewById(R.id.signaleCommentaireFragment);


			// The publication is not read from the intent but from the CurrentPublication
			// singleton, which must be filled before this activity starts.
			CurrentPublication pubBuffer = CurrentPublication.getInstance();

			pub = pubBuffer.getPub();

			if (pub == null) {
				Toast.makeText(this, R.string.une_erreur_est_survenue,
						Toast.LENGTH_LONG).show();
				// Calls the parent back handling directly, which skips the override further down
				// that reads pub and the overlays.
				super.onBackPressed();
			} else {

				//Sauvegarde property pour analytics que l'intéressé a vu des détails de pub
				try {
					mFirebaseAnalytics.setUserProperty("a_vu_detail_pub","1");
				}catch(Exception ex){
					Log.d("anytics","exception lors enregistrement user property");
				}

				// Only the presence of the extra matters, not its value.
				if (getIntent().hasExtra("want"))
					masquerCommentaires = true;

				textComm = (GifEditText)findViewById(R.id.texte_commentaire);
				recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
				// The adapter gets the input box so comment rows can act on it, the admin flag of
				// the logged user, and the report-comment overlay.
				recyclerViewAdapter = new ListeCommentairesAdapter(this, textComm, userBuff.getLoggedUserProfile() == null ? false : userBuff.getLoggedUserProfile().admin, mSignalerCommentLayout);
				recyclerView.setAdapter(recyclerViewAdapter);
				initScrollListener();
				// Reply state is reset so that mentions or a pending reply target left from an
				// earlier publication are not carried into this one.
				usersIdRepliedInComment.clear();
				CurrentPublication.getInstance().setProchainCommReponseAUser(null);
				pseudoSenderPub = (TextView) findViewById(R.id.pseudo_sender_pub);
				imgSenderPub = (ImageView) findViewById(R.id.picture_sender_pub);
				textePublication = (TextView) findViewById(R.id.texte_pub);
				hasBeenModerated = findViewById(R.id.moderated);


				autoSuggestAdapter = new AutoSuggestAdapter(this, android.R.layout.simple_spinner_dropdown_item, this );

				autoSuggestHandler = new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						// The lookup runs only when the trimmed text is longer than 3 chars and
						// contains an @. The word before the cursor must also start with @ and be
						// longer than 3 chars: "@jea" searches for "jea", while "@je" clears the
						// dropdown.
						if (msg.what == TRIGGER_AUTO_COMPLETE) {
							if (!TextUtils.isEmpty(textComm.getText())
								&& textComm.getText().toString().trim().length() > 3
								&& textComm.getText().toString().contains("@")) {
								PosMot dernierMot = getDernierMotAvantCurseurDansEditText();

								Log.d("sug","dernier mot : ["+dernierMot.mot+"]");
								if (dernierMot.mot != null && dernierMot.mot.startsWith("@") && dernierMot.mot.length() > 3){
									// replace strips every @ in the word, not only the leading
									// one.
									appelleWsSuggestion(dernierMot.mot.replace("@",""));
								}else{
									//sinon vide la liste et cache la dropdown
									autoSuggestAdapter.setData(new ArrayList<User>());
									textComm.dismissDropDown();
								}
							}
						}
						// Returning false lets the Handler's own handleMessage run as well, which
						// is not overridden here.
						return false;
					}
				});
				// The widget's own filtering needs at least 4 typed chars before it shows the
				// dropdown.
				textComm.setThreshold(4);
				textComm.setAdapter(autoSuggestAdapter);
				textComm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						try {

							PosMot dernierMot = getDernierMotAvantCurseurDansEditText();
							User selected = (User) parent.getItemAtPosition(position);
							// The key is the user id and the value the lowercase "@pseudo" that
							// goAjoutComm later looks for in the lowercased comment text.
							usersIdRepliedInComment.put(selected.id, "@" + selected.getPseudo(CommentairesPublicationActivity.this).toLowerCase());
							autoSuggestAdapter.setData(new ArrayList<User>());
							autoSuggestAdapter.notifyDataSetChanged();

							String monMot = "@"+selected.getPseudo(null);
							// Example: for "salut @jea" start is 5 (the space), so the replacement
							// begins at 6 and keeps the space; a word at index 0 has no space to
							// skip.
							int start = dernierMot.start == 0 ? 0 :  dernierMot.start + 1;
							textComm.getText().replace(start, dernierMot.end, monMot, 0, monMot.length());

							// The space is appended at the end of the whole text, not at the
							// cursor.
							textComm.append(" ");
							// Dismiss the drop down menu
							textComm.dismissDropDown();
						}catch(Exception ex){
							Log.d("replace",ex.getMessage());
						}
					}
				});

				textComm.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(final CharSequence s, int start, int before,
											  int count) {
						// Debounce: each change cancels the pending lookup and schedules a new one
						// AUTO_COMPLETE_DELAY later.
						autoSuggestHandler.removeMessages(TRIGGER_AUTO_COMPLETE);
						autoSuggestHandler.sendEmptyMessageDelayed(TRIGGER_AUTO_COMPLETE, AUTO_COMPLETE_DELAY);
					}

					@Override
					public void afterTextChanged(Editable s) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
												  int after) {
					}
				});

				tvNoComm = (TextView) findViewById(R.id.noresult);
				loader = (ProgressBar) findViewById(R.id.progress_bar_loading_comms);
				btnSendPic = (ImageView) findViewById(R.id.select_picture_com);
				video = (VideoView) findViewById(R.id.video);
				video.setVisibility(View.GONE);
				infosGroupes = findViewById(R.id.groupe);
				if (pub.groupe != null) {
					// The group title replaces the _GROUPE_ placeholder of the localized string.
					infosGroupes.setText(getString(R.string.dans_le_groupe_groupe).replace("_GROUPE_", pub.groupe.titre));
					infosGroupes.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							//Affiche les détails du groupe
							Intent intent = new Intent(CommentairesPublicationActivity.this, GroupeDetailActivity.class);
							intent.putExtra("groupeid", pub.groupe.groupeId);
							startActivity(intent);
							// finish removes this screen, so going back from the group page does
							// not return here.
							finish();
						}
					});
					infosGroupes.setVisibility(View.VISIBLE);
				}else{
					infosGroupes.setVisibility(View.GONE);
				}
				mShareLayout = findViewById(R.id.shareFragment);
				partieCommentaires = findViewById(R.id.partiecommentaires);
				barreAjoutComm = findViewById(R.id.barre_ajout_comm);
				mSignalerLayout = findViewById(R.id.signaleFragment);
				btnExpand = findViewById(R.id.btn_expand);
				btnCollapse = findViewById(R.id.btn_collapse);

				textePublication.setText(pub.contenuCourt);

				layoutTags = findViewById(R.id.layout_tags);

				//Ici initialiser player carousel + youtubeplayer
				ivListePics = findViewById(R.id.carrousel_pub);
				youTubePlayer = findViewById(R.id.youtube_player_view);
				layoutYoutube = findViewById(R.id.layoutYoutube);
				layoutYoutube.setVisibility(View.GONE);

				// The expand button is offered only when expanding would reveal something: longer
				// text, a content image, carousel pictures or a video.
				if (pub.contenu.equals(pub.contenuCourt)
					&& pub.urlImageContenu == null
					&& pub.nbImagesDansCarrousel <= 0
					&& !pub.hasVideo){
					btnExpand.setVisibility(View.GONE);
				}else{
					btnExpand.setVisibility(View.VISIBLE);
				}

				//Vérfie si l'utilisateur actuel est administrateur ou modo : dans ce cas autorise la modération
				mModeration = findViewById(R.id.admin);

				//Si ce post a été modéré par un autre, afficher tout de suite l'information
				if (pub.delByModo){
					hasBeenModerated.setVisibility(View.VISIBLE);
				}else{
					hasBeenModerated.setVisibility(View.GONE);
				}


				currentPage = 1;

				// The moderation icon is shown only to admins.
				if (UserProfile.getInstance().getLoggedUserProfile().admin) {
					mModeration.setVisibility(View.VISIBLE);
				}else {
					mModeration.setVisibility(View.GONE);
				}

				// The date is shown as day/month/year under the bold pseudo. Newlines are turned
				// into <br/> because Html.fromHtml treats raw line breaks as plain whitespace.
				String formattedDate = new SimpleDateFormat(
						"dd/MM/yyyy").format(pub.date);
				String pseudo = pub.sender.getPseudo(this);
				pseudoSenderPub.setText(Html.fromHtml(
						("<b>" + pseudo + "</b>, <br/>" + formattedDate).replace("\n", "<br/>")),
						TextView.BufferType.SPANNABLE);

				// The third argument is true when the sender is the logged user. The Glide
				// signature below is whole days since the epoch, for example 1,000,000,000,000 ms
				// / 86,400,000 = 11574, so the cache key changes every 24 hours.
				String urlImageProfil = User.getFullUrlImageWithExtension(pub.sender.id, false,pub.sender.id.equals(ConfigFactory.getInstance().getUid()));
				// la signature change une fois par jour pour invalider le cache de la photo de profil
				Glide
						.with(this)
						.load(urlImageProfil)
						.signature(new IntegerVersionSignature(new Long(System.currentTimeMillis()/ 86400000L).intValue()))
						.apply(ProxApplication.optionsGlide)
						.placeholder(R.drawable.icon_edit_profile_1)
						.apply(RequestOptions.circleCropTransform())
						.into(imgSenderPub);


				// The first page of comments is requested before the media views are set up; its
				// result is applied later on the main thread.
				populateData(pub.pubId, currentPage);

				tvImagePub = (ImageView) findViewById(R.id.picture_pub);

				// Any exception while scanning the links falls back to the non-YouTube path below.
				try{
					//Reconnait un lien vidéo youtube !
					ArrayList<String> liensReconnus = Misc.pullLinks(pub.contenu);
					if (liensReconnus != null && liensReconnus.size() >= 1){
						// Only the first link with a recognised video id is used; the loop stops
						// there.
						for (String lien : liensReconnus){

							String idVideo = Misc.getIdVideoFromUrl(lien);
							if (idVideo != null){
								layoutYoutube.setVisibility(View.VISIBLE);
								tvImagePub.setVisibility(View.GONE);
								isYoutubeVideo = true;

								// cueVideo loads the video at 0 seconds without starting playback.
								youTubePlayer.getYouTubePlayerWhenReady(player -> {
                                    player.cueVideo(idVideo, 0f);
                                });
                                tvImagePub.setVisibility(View.GONE);
								ivListePics.setVisibility(View.GONE);
								break;
							}
						}
					}
				}catch(Exception ex){
					isYoutubeVideo = false;
					layoutYoutube.setVisibility(View.GONE);
				}

				// The content image itself is loaded only in expandPub; here only the zoom on
				// click is wired, or the carousel is prepared.
				if (!isYoutubeVideo) {

					layoutYoutube.setVisibility(View.GONE);

					//S'il y a une image on l'affiche
					if (pub.urlImageContenu != null) {

						//au clic on l'affiche en plus gros...
						tvImagePub.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The zoom dialog inflates image_layout and loads the same URL as
								// a bitmap into a TouchImageView.
								final Dialog nagDialog = new Dialog(CommentairesPublicationActivity.this);
								nagDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
								LayoutInflater inflater = getLayoutInflater();
								View view1 = inflater.inflate(R.layout.image_layout,
										(ViewGroup) findViewById(R.id.rootLayout), false);
								nagDialog.setContentView(view1);
								TouchImageView imageView = (TouchImageView) view1.findViewById(R.id.your_image);


								Glide
										.with(CommentairesPublicationActivity.this)
										.asBitmap()
										.apply(ProxApplication.optionsGlide)
										.load(pub.urlImageContenu)
										.into(imageView);

								nagDialog.show();
							}

						});
					} else {

						//Sinon l'image est masquée
						tvImagePub.setVisibility(View.GONE);

						//Sauf s'il y a un carousel
						if (pub.nbImagesDansCarrousel > 0) {
							// The carousel size equals the picture count; each picture is fetched
							// only when its page is bound.
							ivListePics.hideIndicator(false);
							ivListePics.setSize(pub.nbImagesDansCarrousel);
							ivListePics.setResource(R.layout.center_carousel_item);
							ivListePics.setAutoPlay(false);
							ivListePics.setIndicatorAnimationType(IndicatorAnimationType.SLIDE);
							ivListePics.setCarouselOffset(OffsetType.START);
							ivListePics.setCarouselViewListener(new CarouselViewListener() {
								@Override
								public void onBindView(View view, int position) {

									ImageView imageView = view.findViewById(R.id.imageView);

									// Carousel positions start at 0, while picture indexes in the
									// URL start at 1, so position 0 loads picture 1.
									String urlPhoto = ProxApplication.baseUrlPics
											+ Publication.getUrlImagePourCarrouselWithExtension(position + 1,pub.pubId);

									Glide.with(imageView.getContext())
											.load(urlPhoto).apply(ProxApplication.optionsGlide)
											.into(imageView);
								}
							});
							ivListePics.show();
						}
					}
				}

				// The send-picture button doubles as the preview of the selected picture.
				textComm.setImageViewer(btnSendPic);
				// appuyer sur le bouton action du clavier envoie le commentaire
				textComm.setImeOptions(EditorInfo.IME_ACTION_DONE);
				textComm.setSingleLine(false);
				// The Done action of the keyboard sends the comment through goAjoutComm, as the
				// send button does.
				textComm.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
												  KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							goAjoutComm(null);
							return true;
						}
						return false;
					}
				});

				// Tags are built even though they stay hidden until expandPub shows them.
				peuplerTags();
			}
			// Runs last, so all views used by expandPub are already bound.
			if (masquerCommentaires)
				expandPub(null);
		}
	}


	//Appelle le web service de suggestions de nom
	private void appelleWsSuggestion(String recherche){
		// The search string is trimmed and lowercased once. The same value filters the followed
		// users locally below.
		final String str1 = recherche.trim().toLowerCase();

		Observable.fromCallable(() -> {

			Log.d("sug","appel sur recherche ["+ str1 +"]");

			// The server search is limited to the user's preferred distance.
			SuggestUserNameAroundWS wsSuggestion = new SuggestUserNameAroundWS(null, ConfigFactory.getInstance().getDistancePreferee().floatValue(), str1);
			wsSuggestion.call();
			return wsSuggestion;
		})
		.subscribeOn(Schedulers.io())
		.observeOn(AndroidSchedulers.mainThread())
		.subscribe(wsSuggestion -> {

			//insére à partir d'un set pour éviter les doublons
			ArrayList<User> resultats = new ArrayList<>();
			HashSet<String> idUsers = new HashSet<>();
			// On any other failure the list still gets the matching followed users below.
			if (wsSuggestion.wsHasSucceeded() && wsSuggestion.getRetourJson().has("res")) {

				JSONArray unites = wsSuggestion.getRetourJson().getJSONArray("res");
				for (int i = 0; i < unites.length(); i++) {
					User user = new User(unites.getJSONObject(i));
					// The logged user is never suggested.
					if (!user.id.equals(ConfigFactory.getInstance().getUid())) {
						resultats.add(user);
						idUsers.add(user.id);
					}
				}
			}else if (!wsSuggestion.wsHasSucceeded() && wsSuggestion.getReasonForFailure() == BaseWS.NOT_LOGGED_IN){
				// session expirée
				redirectLogin();
			}

			//Enrichit avec les abonnements ceux qui pourraient se trouver à distance > distance preferee
			for (User a : ListeAbonnements.getInstance().getAbonnements()){
				// A followed user whose pseudo starts with the search ("jea" matches "Jeanne") is
				// added unless the server already returned them; the id set prevents duplicates.
				if (a.getPseudo(null).toLowerCase().startsWith(str1.toLowerCase()) && !idUsers.contains(a.id)) {
					resultats.add(a);
					idUsers.add(a.id);
				}
			}

			// The dropdown is refreshed even when the result is empty.
			autoSuggestAdapter.setData(resultats);
			autoSuggestAdapter.notifyDataSetChanged();
			//Appelle showDropDown, Android va s'arranger pour saisir la suggestion dans le menu kivabien
			textComm.showDropDown();

		}, error -> {
		});
	}

	/**
	 * Example: " #Paris Jazz$ " becomes "parisjazz". A null input returns null.
	 */
	private String normaliseTag(String s){
		if (s == null)
			return null;

		return s.trim().replace(" ", "")
				.replace("\t","")
				.replace("#","")
				.replace("$","")
				.toLowerCase();
	}

	/**
	 * Builds one rounded chip per tag of the publication. Chips for tags that are not yet
	 * favourites are clickable and ask for confirmation before following the tag.
	 */
	public void peuplerTags(){
		//Récupére les tags de mes favoris
		HashSet<String> tagsFavoris  = new HashSet<>();
		if (UserProfile.getInstance().getLoggedUserProfile() != null){
			// The profile's own set is used, not a copy, so tags added by ajouterTagAuxFavoris are
			// seen on later calls.
			tagsFavoris = UserProfile.getInstance().getLoggedUserProfile().tags;
		}

		Typeface typeface = Typeface.create("amily_smiles", Typeface.NORMAL);

		if (pub.tags != null){
			// Old chips are cleared so that calling this again does not duplicate them.
			layoutTags.removeAllViews();

			for (String tag : pub.tags){

				String tagNormalise = normaliseTag(tag);

				TextView tv = new TextView(this);
				tv.setTypeface(typeface);
				tv.setText(tagNormalise);
				tv.setTextSize(12);
				LinearLayout layout = new LinearLayout(this);
				LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				layout.setLayoutParams(par);
				layout.setBackgroundResource(R.drawable.rounded_corners);

				// mutate gives this chip its own drawable state, so setting its colour does not
				// affect other views that use the same rounded_corners resource.
				GradientDrawable drawable = (GradientDrawable)layout.getBackground().mutate();

				// The same params object is set on the container and then on the text view, so
				// both get the 1 px margins.
				par.setMargins(1,1,1,1);
				tv.setLayoutParams(par);

				layout.addView(tv);
				// The normalised name travels with the view so the click listener can read it
				// back.
				layout.setTag(R.string.tagname, tagNormalise);

				// Membership is tested with the normalised name, so favourites only match when
				// they are stored in the same form.
				if (!tagsFavoris.contains(tagNormalise)) {
					//Positionne la couleur en non selctionee et ouvre une boite de dialogue pour avoir confirmation
					drawable.setColor(getResources().getColor(R.color.FondTagNonSelectionnee));

					layout.setClickable(true);
					layout.setOnClickListener(view -> {

						final String nomTag=(String)view.getTag(R.string.tagname);

						AlertDialog.Builder builder = new AlertDialog.Builder(CommentairesPublicationActivity.this);
						builder.setMessage(getString(R.string.ajouter_ce_tag_au_favoris));
						builder.setCancelable(true);
						builder.setPositiveButton(
								R.string.oui,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// The chip colour changes right away, before the server
										// answers.
										drawable.setColor(getResources().getColor(R.color.FondTagSelectionne));
										//Dis au serveur de rajouter le tag
										ajouterTagAuxFavoris(nomTag);
										dialog.cancel();
									}
								});
						builder.setNegativeButton(
								R.string.non,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});

						AlertDialog alert = builder.create();
						alert.show();
					});
				}else{
					drawable.setColor(getResources().getColor(R.color.FondTagSelectionne));
				}

				// Each chip is inserted at index 0, so the chips appear in reverse order of
				// pub.tags.
				layoutTags.addView(layout,0);
			}
		}
	}

	/**
	 * Asks the server to follow the tag in the background. Call errors are swallowed, and the chip
	 * keeps the colour it was given.
	 */
	public void ajouterTagAuxFavoris(String tag){
		Observable.fromCallable(
				() -> {
					FollowTagWS followTagWS = new FollowTagWS(null,tag);
					followTagWS.call();
					return followTagWS;
				})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						followTagWS->{
							// The local favourites set is updated once the call returns, unless
							// warningMotGrossier is set.
							if (UserProfile.getInstance().getLoggedUserProfile() != null && !followTagWS.warningMotGrossier) {
								UserProfile.getInstance().getLoggedUserProfile().tags.add(tag);
							}
						},error->{

				});
	}


	public void displayBoxDesactivationPublication(View view){
		// Delegates to Admin, passing the root layout id and the clicked view.
		Admin.displayBoxDesactivationPublication(this, R.id.rootLayout, view);
	}

	// Confirmation si suppression
	public void displayBoxSuppression() {

		// The publication is read from the singleton when the box opens, and that is the one
		// deleted on confirmation.
		final Publication publication = CurrentPublication.getInstance().getPub();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.supprimer_votre_publication_interro);
		builder.setMessage(R.string.confirm_suppression_pub);
		builder.setPositiveButton(
				R.string.oui,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The deletion runs in the background; the dialog closes right away.
						supprimerPublication(publication);
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(
				R.string.non, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
										int which) {// je m'arrete
						dialog.cancel();
					}
				});
		AlertDialog leDialog = builder.create();
		leDialog.show();
	}


	//Affiche un intent Google Maps vers cette spot
	public void displayIntentItineraire(){
		final Publication pub = CurrentPublication.getInstance().getPub();

		if (pub != null) {
			// Builds a navigation URI of the form "google.navigation:q=lat,lng", for example
			// "google.navigation:q=48.85,2.35", and restricts the intent to the Google Maps
			// package.
			Uri gmmIntentUri = Uri.parse("google.navigation:q=" + String.valueOf(pub.loc.getLatitude()) + "," + String.valueOf(pub.loc.getLongitude()));
			Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
			mapIntent.setPackage("com.google.android.apps.maps");
			startActivity(mapIntent);
		}
	}

	//Quand on revient, on nettoie la notification concernant la publication actuelle... sinon on ne va jamais pouvoir l'effacer !
	@Override
	protected void onResume(){
		super.onResume();
		// Both notification kinds for this publication, "com" and "pub", are removed.
		LastNotifications.getInstance().removeNotif("com",pub.pubId);
		LastNotifications.getInstance().removeNotif("pub",pub.pubId);
	}

	public void showContextualMenu(View view) {

		final Publication c = CurrentPublication.getInstance().getPub();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		CharSequence []menu;

		// The owner gets four base entries (share, save, report, delete); other users get the
		// first three.
		menu = new CharSequence[]{getString(R.string.partager_cette_publication)
				,getString(R.string.enregistrer_cette_publication)
				,getString(R.string.signaler_cette_publication)
				,getString(R.string.supprimer_ma_publication)};


		CharSequence []menuReseau = new CharSequence[]{getString(R.string.partager_cette_publication)
				,getString(R.string.enregistrer_cette_publication)
				,getString(R.string.signaler_cette_publication)};

		CharSequence []menuBase = c.isMyPublication() ? menu : menuReseau;

		CharSequence []menuItineraire= null;

		// Example: a non-owner on an exact spot gets 4 entries, so the route is at index 3; an
		// owner gets 5 entries and the route is at index 4.
		if (c.exactLoc == 1){
			menuItineraire = new CharSequence[menuBase.length+1];

			int i = 0, j = 0;

			for (i = 0, j= 0; i < menuBase.length; i++,j++){
				menuItineraire[j] = menuBase[i];
			}
			menuItineraire[j] = getString(R.string.itineraire_vers_pub);
		}else{
			menuItineraire = new CharSequence[menuBase.length];
			int i = 0, j = 0;

			for (i = 0, j= 0; i < menuBase.length; i++,j++){
				menuItineraire[j] = menuBase[i];
			}
		}
		builder.setItems(menuItineraire,new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which == 0){
					showShare(null);
				}
				else if (which == 1)
					ajouterAuxFavorites(c);
				else if(which == 2)
					mSignalerLayout.setVisibility(View.VISIBLE);
				else if (which == 3){
					// Index 3 means delete for the owner and route otherwise, so ownership is
					// checked again here.
					if (c.isMyPublication()) {
						displayBoxSuppression();
					}else{
						displayIntentItineraire();
					}
				}
				else if (which == 4){
					displayIntentItineraire();
				}
			}
		});
		builder.show();
	}


	public void showShare(View view) {

		Publication pub = CurrentPublication.getInstance().getPub();

		// Sharing one's own publication is refused with a toast.
		if (pub.sender.id.equals(ConfigFactory.getInstance().getUid())){
			Toast.makeText(this, R.string.vous_ne_pouvez_pas_partager_votre_publi,
					Toast.LENGTH_LONG).show();
		}else{
			mShareLayout.setVisibility(View.VISIBLE);

			TextView zoneTextePartage = (TextView)mShareLayout.findViewById(R.id.tvzonepartage);
			ScrollView zoneContenuPub = mShareLayout.findViewById(R.id.contenupub);
			TextView zoneTextePub = mShareLayout.findViewById(R.id.texte_pub);

			// The post text block is shown only when the text is not blank.
			if (pub != null && pub.contenu != null && pub.contenu.trim().length() > 0){
				zoneTextePub.setText(pub.contenu);
				zoneContenuPub.setVisibility(View.VISIBLE);
			}else{
				zoneContenuPub.setVisibility(View.GONE);
			}

			StringBuilder infos = new StringBuilder();

			// Example: 3 shares and 0 likes pick the shares-only sentence; with both counters at
			// zero or null, the first-sharer sentence is used instead.
			if ((pub.nbShares != null && pub.nbShares.intValue() != 0) || (pub.nbLikes != null && pub.nbLikes.intValue() != 0)) {
				if (pub.nbShares != null && pub.nbShares.intValue() > 0 && pub.nbLikes != null && pub.nbLikes.intValue() > 0) {
					infos.append(getString(R.string.la_pub_a_ete_partagee_et_likee_n_fois)
							.replace("_NSHARES_", "<b>" + pub.nbShares + "</b>")
							.replace("_NLIKES_", "<b>" + pub.nbLikes + "</b>"));
				} else if (pub.nbShares != null && pub.nbShares.intValue() > 0) {
					infos.append(getString(R.string.la_pub_a_ete_partagee_n_fois)
							.replace("_NSHARES_", "<b>" + pub.nbShares + "</b>"));
				} else if (pub.nbLikes != null && pub.nbLikes.intValue() > 0) {
					infos.append(getString(R.string.la_pub_a_ete_likee_n_fois)
							.replace("_NLIKES_", "<b>" + pub.nbLikes + "</b>"));
				}

				// The distance is turned into kilometres by integer division, so 2500 becomes 2.
				Integer distanceKm = pub.maxDistanceParcourue.intValue()/1000;
				infos.append(" ");
				infos.append(getString(R.string.elle_sera_partagee_dans_un_rayon_de).replace("_DISTANCE_", "<span style=\"color:#00AA00;\">"
						+ distanceKm.toString() + "</span>"));

			}else{
				infos.append(getString(R.string.vous_etes_premier_a_partager).replace("_DISTANCE_","<span style=\"color:#00AA00;\">"+String.valueOf(pub.maxDistanceParcourue.intValue() / 1000)+"</span>"));

			}

			// The built HTML holds bold counters and a green distance; newlines become <br/>
			// before parsing.
			zoneTextePartage.setText(Html.fromHtml(infos.toString().replace("\n", "<br/>")), TextView.BufferType.SPANNABLE);
		}
	}


	/**
	 * A toast is shown on success only, and the activity stays open.
	 */
	private void supprimerPublication(Publication c){

		Observable.fromCallable(
				() -> {
					SupprimerPublicationWS wsupppub = new SupprimerPublicationWS(null, c.pubId);
					wsupppub.call();
					return wsupppub;
				})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(wsupppub -> {

					if (wsupppub.wsHasSucceeded()) {
						Toast.makeText(this, R.string.publication_supprimee,
								Toast.LENGTH_LONG).show();
					}else if (wsupppub.getReasonForFailure() == BaseWS.NOT_LOGGED_IN){
						redirectLogin();
					}
				}, error -> {});
	}

	@Override
	public void onBackPressed() {


		// Leaving in comment moderation mode marks the publication as seen and turns the mode off
		// before anything else happens.
		if (CurrentPublication.getInstance().modeModerationCommentaire){
			Admin.moderationMarquerPublicationVue(pub,this,null,true);
			CurrentPublication.getInstance().modeModerationCommentaire = false;
		}
		if (mShareLayout != null && mSignalerLayout != null) {
			// Back first closes the share and report overlays; the activity closes only when
			// neither of them is visible.
			if (mShareLayout.getVisibility() == View.VISIBLE || mSignalerLayout.getVisibility() == View.VISIBLE){
				mShareLayout.setVisibility(View.GONE);
				mSignalerLayout.setVisibility(View.GONE);
			}else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Ajoute cette pub aux favorites de l'utilisateur.
	 *
	 *
	 */
	private void ajouterAuxFavorites(Publication p) {
		// Saves the publication in the background. A toast confirms success, and an expired
		// session leads to the login screen.
		Observable.fromCallable(
				() -> {
					MemoriserPublicationWS wsmem = new MemoriserPublicationWS(null, p.pubId);
					wsmem.call();
					return wsmem;
				})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(wsmem -> {

					if (wsmem.wsHasSucceeded()) {
						Toast.makeText(this, R.string.pub_enregistree,
								Toast.LENGTH_LONG).show();
					}else if (wsmem.getReasonForFailure() == BaseWS.NOT_LOGGED_IN){
						redirectLogin();
					}
				}, error -> {});
	}


	//Charge les données en attente
	private void populateData(String idPub, int page) {
		// hasMoreResult is cleared before the request, so a second call made before the answer
		// arrives is ignored.
		if (hasMoreResult) {
			hasMoreResult = false;


			Observable.fromCallable(
					() -> {
						// The moderation flag of the singleton is passed along with the page
						// number.
						GetCommentsOnPubWS getCommentsOnPub = new GetCommentsOnPubWS(this, idPub, page, CurrentPublication.getInstance().modeModerationCommentaire);
						getCommentsOnPub.call();
						return getCommentsOnPub;
					})
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(getCommentsOnPub -> {

						if (getCommentsOnPub.wsHasSucceeded()) {


							final JSONArray comms = (JSONArray) getCommentsOnPub
									.getRetourJson().get("comments");

							// hasMoreResult is set back to true for each element, so it ends true
							// only when the page was not empty. For a page [A,B,C] the list starts
							// with C,B,A, followed by what it already held.
							for (int i = 0; i < comms.length(); i++) {
								hasMoreResult = true;
								if (comms.get(i) instanceof JSONObject) {
									rowsArrayList.add(0, new Commentaire(
											(JSONObject) comms.get(i)));
								}
							}
							recyclerViewAdapter.updateList(rowsArrayList);

							if (rowsArrayList.size() > 0) {
								tvNoComm.setVisibility(View.GONE);
							} else {
								tvNoComm.setVisibility(View.VISIBLE);
							}

							// Stack-from-end keeps the newest comments at the bottom in view. The
							// jump to the last row is posted 500 ms later, after this update
							// returns.
							if (page == 1) {
								// scroll to end to display latest comments
								((LinearLayoutManager) recyclerView.getLayoutManager()).setStackFromEnd(true);
								// then jump to the last item after a short delay
								Handler handl = new Handler();
								Runnable r = new Runnable() {
									public void run() {
										recyclerView.getLayoutManager().scrollToPosition(recyclerViewAdapter.getItemCount() - 1);
									}
								};
								handl.postDelayed(r, 500);
							}

							textComm.requestFocus();

						} else {
							// An expired session leads to login; any other failure shows a generic
							// toast.
							if (getCommentsOnPub.getReasonForFailure() == BaseWS.NOT_LOGGED_IN){
								redirectLogin();
							}else {
								Toast.makeText(this, R.string.une_erreur_est_survenue,
										Toast.LENGTH_LONG).show();
							}
						}

					}, error -> {});
		}
	}

	/**
	 * Set by any scroll state change and cleared when a page load is triggered, so another load
	 * needs a new scroll gesture first.
	 */
	private boolean hasScrollChangedState = false;


	//Le mecanisme pour identifier que la liste a suffisamment scrollé pour charger de nouveau eléments
	//On utilise l'événement onScrollStateChanged car sinon une fois chargés les messages repassent trop vite
	//et deux recharements de données sont effectués
	private void initScrollListener() {
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				hasScrollChangedState = true;
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				// Loads the next, older page when the list cannot scroll further up, the movement
				// is upward (dy < 0), and a scroll state change happened since the last load.
				if (!recyclerView.canScrollVertically(-1)
					&& !isLoading && dy < 0
					&& hasScrollChangedState) {
					hasScrollChangedState = false;
					isLoading = true;
					loadMore();
				}
			}
		});
	}

	//custom dialog pour choisir d'où on sélectionne la photo
	public void showTakePicMenu(View view) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.inserer_image_depuis);
		builder.setItems(
				new CharSequence[] {
						getString(R.string.lappareil_photo) ,
						getString(R.string.votre_galerie) },
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Index 0 opens the camera path and index 1 the gallery chooser.
						if (which == 0)
							launchTakePhoto();
						else if (which == 1)
							launchDialogPictureChooser();
					}
				});
		builder.show();
	}


	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {

			// A refused camera permission shows a toast and leaves the activity through
			// onBackPressed.
			case ProxApplication.MY_PERMISSIONS_REQUEST_CAMERA: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					launchTakePhoto();
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.permission_camera, Toast.LENGTH_LONG)
							.show();
					onBackPressed();
				}
				return;
			}
			case ProxApplication.MY_PERMISSIONS_REQUEST_READ_STORAGE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted, yay!
					launchDialogPictureChooser();

				} else {
					Toast.makeText(getApplicationContext(),
							R.string.permission_read_storage, Toast.LENGTH_LONG)
							.show();
					onBackPressed();
				}
				return;
			}
			// A granted write permission leads back to launchTakePhoto, which then checks the
			// camera permission.
			case ProxApplication.MY_PERMISSIONS_REQUEST_WRITE_STORAGE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					launchTakePhoto();
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.permission_write_storage, Toast.LENGTH_LONG)
							.show();
					onBackPressed();
				}
				return;
			}
		}
	}

	@Override
	public void launchTakePhoto() {
		// The write storage permission is checked first and the camera second. The request codes
		// passed here are the ones handled in onRequestPermissionsResult.
		boolean acces_granted = ProxApplication.checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,ProxApplication.MY_PERMISSIONS_REQUEST_WRITE_STORAGE,R.string.permission_write_storage,this);
		if (acces_granted) {
			boolean camera_access_granted = ProxApplication.checkPermissions(Manifest.permission.CAMERA, ProxApplication.MY_PERMISSIONS_REQUEST_CAMERA,R.string.permission_camera, this);
			if (camera_access_granted){
				dispatchTakePictureIntent();
			}else{
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.permission_camera),
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					getApplicationContext(),
					getResources().getString(R.string.permission_write_storage),
					Toast.LENGTH_LONG).show();
		}
	}

	public void selectCommentPic(View view) {
		showTakePicMenu(view);
	}

	public void launchDialogPictureChooser() {
		boolean acces_granted = ProxApplication.checkPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,ProxApplication.MY_PERMISSIONS_REQUEST_READ_STORAGE,R.string.permission_read_storage,this);
		if (acces_granted) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			// Request code 2 marks a gallery pick in onActivityResult.
			startActivityForResult(intent, 2);
		}
		else
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_read_storage),
					Toast.LENGTH_LONG).show();
	}


	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
									final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 2 : choix dans la galerie, 1 : photo prise avec l'appareil
		if (requestCode == 2
				|| requestCode == REQUEST_IMAGE_CAPTURE) {
			if (resultCode == Activity.RESULT_OK) {


				// Only a gallery pick copies the content into mCurrentPhoto; for a camera result,
				// mCurrentPhoto is used as it stands.
				if (requestCode == 2) {
					if (data == null) {
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.aucune_photo_prise),
								Toast.LENGTH_LONG).show();
						mCurrentPhoto = null;
						return;
					} else {
						try {
							// The picked content is copied in 1 KB chunks into a temp file in the
							// cache dir, because the rest of the flow works on a File path.
							try (InputStream inputStream=getContentResolver().openInputStream(data.getData())) {

							mCurrentPhoto = File.createTempFile("PROXphoto",".jpg", getCacheDir());

							try (FileOutputStream fileOutputStream=new FileOutputStream(mCurrentPhoto)) {
							byte[] buf = new byte[1024];
							int n;
							while (-1 != (n = inputStream.read(buf)))
								fileOutputStream.write(buf, 0, n);

							fileOutputStream.flush();
							}
							}

						} catch (Exception e) {
							mCurrentPhoto = null;
							Toast.makeText(
									getApplicationContext(),
									getResources()
											.getString(
													R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo),
									Toast.LENGTH_LONG).show();
							Log.d("dcpa", "oups");
						}
					}
				}

				try {
					//Compresse
					photo = rescaleBitmap(BitmapFactory.decodeFile(mCurrentPhoto.getAbsolutePath()));

					try {
						File f = File.createTempFile("PROXphoto_compressed", ".jpg", getCacheDir());
						try (FileOutputStream fos = new FileOutputStream(f)) {
							photo.compress(Bitmap.CompressFormat.JPEG, 80, fos);
							fos.flush();
						}

						//réécrit les données exif
						copyExif(mCurrentPhoto.getAbsolutePath(), f.getAbsolutePath());

						mCurrentPhoto = f;
					}catch(Exception ex){
						mCurrentPhoto = null;
						Toast.makeText(
								getApplicationContext(),
								getResources()
										.getString(
												R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo),
								Toast.LENGTH_LONG).show();
					}

					// The preview button is shown and any GIF or sticker previously selected in
					// textComm is cleared, so only the photo remains selected.
					btnSendPic.setVisibility(View.VISIBLE);
					textComm.eraseSelectedPicture(false);

					Glide.with(this).load(mCurrentPhoto.getAbsolutePath()).apply(ProxApplication.optionsGlide).into(btnSendPic);

				} catch (Exception e) {
					mCurrentPhoto = null;
					Toast.makeText(
							getApplicationContext(),
							getResources()
									.getString(
											R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo),
							Toast.LENGTH_LONG).show();
				}

			}else{
				// A cancelled or failed result drops the current photo.
				mCurrentPhoto = null;
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_manquante),
						Toast.LENGTH_LONG).show();
			}
		}
	}


	//Appelée quand on veut ajouter un commentaire
	public void goAjoutComm(View view) {

		try {
			isGif = isSticker = false; // each send looks at what is selected now
			if (textComm.getUriSelectedGif() != null) {
				isGif = true;
			}else if (textComm.getUriSelectedSticker() != null){
				isSticker = true;
			}

			// A GIF or a sticker replaces any picked photo; the two are never sent together.
			if (isSticker || isGif){
				mCurrentPhoto = null;
			}

			// Sends when the text has at least 2 chars, or when a GIF, sticker or photo is
			// selected. Example: "ok" is sent, while "k" alone gets the toast below.
			if (textComm.getText().length() >= 2 || isGif || isSticker || mCurrentPhoto != null) {

				String contenu = textComm.getText().toString().trim();

				//S'il y avait une réponse en attente et que le nom n'y est pas retrouvé, alors il est supprimé
				//Et s'il y été en attente et que le nom y est trouvé, on le rajoute dans le set
				//il faudrait probablement améliorer cette mécanique
				if (!contenu.contains("@")
					&& CurrentPublication.getInstance().prochainCommSeraEnReponseAUser != null) {
					CurrentPublication.getInstance().setProchainCommReponseAUser(null);
				}

				User nouveauOuAReporter = CurrentPublication.getInstance().prochainCommSeraEnReponseAUser;
				if (nouveauOuAReporter != null){
					usersIdRepliedInComment.put(nouveauOuAReporter.id, "@" + nouveauOuAReporter.getPseudo(this).toLowerCase());
				}

				HashSet<String> idsToutesReponses = new HashSet<>();

				//Parcourt les utilisateurs présents dans le texte du message pour détecter des réponses
				Iterator it = usersIdRepliedInComment.entrySet().iterator();

				// Each remembered mention whose "@pseudo" appears in the lowercased text adds its
				// id. Every entry is removed either way, so the map is empty after each send
				// attempt.
				while (it.hasNext()){
					Map.Entry<String,String> pair = (Map.Entry)it.next();
					//Si dans le texte il y a un objet commencant en @
					if (textComm.getText().toString().toLowerCase().contains(pair.getValue())){
						idsToutesReponses.add(pair.getKey());
					}
					it.remove();
				}

				// The copies freeze the selection for the background lambda, since isGif and
				// isSticker are fields that a later send may change.
				boolean gifbis = isGif;
				boolean stickerbis = isSticker;

				loader.setVisibility(View.VISIBLE);

				Observable.fromCallable(
						() -> {
                            // Runs on the io thread. The picked photo is uploaded first, and a
                            // missing upload result throws, so the comment is never posted without
                            // its picture and the error callback shows a toast.
                            if (!gifbis && !stickerbis) {
								if (mCurrentPhoto != null) {
									//Si une image est sélectionnée...
									UploadPictureWS u = new UploadPictureWS(null, mCurrentPhoto, null,"comm");
									u.call();
									uploadedPicInfos = u.getUploadedPicInfos();
									if (uploadedPicInfos == null) throw new Exception("upload");
								}
							}else{
								uploadedPicInfos = null;
							}

							Uri uriImg = null;

                            if (gifbis){
                                uriImg = textComm.getUriSelectedGif();
                            }else if (stickerbis){
								uriImg = textComm.getUriSelectedSticker();
							}

							PostCommentairePubWS wscomm;
							// The reply ids, the uploaded picture info and the GIF or sticker URI
							// all go in one request.
							wscomm = new PostCommentairePubWS(
									null, CurrentPublication.getInstance()
									.getPub().pubId, contenu, uploadedPicInfos, idsToutesReponses, gifbis,stickerbis,uriImg);
							wscomm.call();
							return wscomm;
						})
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(wscomm -> {

							// INVISIBLE hides the spinner but keeps its layout space.
							loader.setVisibility(View.INVISIBLE);

							if (wscomm.wsHasSucceeded()) {

								// The selected media is cleared only after a successful send, so a
								// failed send keeps it for a retry.
								textComm.eraseSelectedPicture(false);


								Toast.makeText(this,
										R.string.commentaire_envoye,
										Toast.LENGTH_LONG).show();

								//Sauvegarde property pour analytics que l'intéressé a commenté
								try {
									mFirebaseAnalytics.setUserProperty("a_commente","1");
								}catch(Exception ex){
									Log.d("anytics","exception lors enregistrement user property");
								}


								mCurrentPhoto = null;

								uploadedPicInfos = null;
								// The send-picture button gets its default icon back.
								Glide
										.with(this)
										.load(getResources().getDrawable(R.drawable.select_picture))
										.apply(ProxApplication.optionsGlide)
										.apply(RequestOptions.circleCropTransform())
										.into(btnSendPic);

								textComm.setText("");
								hideSoftKeyboard(textComm);


                                //recharge les commentaires après 2 secondes
                                Handler loadComms = new Handler();
                                // After 2 seconds reloadComms runs; it hides the spinner shown
                                // here as its first step.
                                Runnable r1 = new Runnable() {
                                    public void run() {
                                        loader.setVisibility(View.VISIBLE);
                                        reloadComms();
                                    }
                                };
                                loadComms.postDelayed(r1, 2000);

							} else {
								// An expired session leads to login without clearing the reply
								// state.
								if (wscomm.getReasonForFailure() == BaseWS.NOT_LOGGED_IN){
									redirectLogin();
								}else {

									//dans tous les cas, on vide le prochain commentaire en réponse à...
									CurrentPublication.getInstance().setProchainCommReponseAUser(null);
									usersIdRepliedInComment.clear();

									// BLOCKED is the one failure that closes the screen.
									if (wscomm.getReasonForFailure() == BaseWS.BLOCKED){
										Toast.makeText(this, R.string.le_createur_de_la_publi_vous_bloque, Toast.LENGTH_LONG).show();
										onBackPressed();
									}else {
										Toast.makeText(this,
												R.string.desole_ilyaeuunsouci_reessayez,
												Toast.LENGTH_LONG).show();
									}
								}
							}
						}, error -> {
							loader.setVisibility(View.INVISIBLE);
							Toast.makeText(this, R.string.desole_ilyaeuunsouci_reessayez, Toast.LENGTH_LONG).show();
						});
			} else {
				Toast.makeText(this,
						R.string.saisissez_commentaire_dabord,
						Toast.LENGTH_LONG).show();
			}
		}catch(Exception ex){}
	}


	/**
	 * Empties the list and the adapter, resets paging, and fetches page 1 again. hasMoreResult
	 * must be true first, or populateData would do nothing.
	 */
	public void reloadComms() {
		loader.setVisibility(View.GONE);
		hasMoreResult = true;
		rowsArrayList.clear();
		recyclerViewAdapter.updateList(rowsArrayList);

		ViewGroup vg = (ViewGroup) findViewById(R.id.rootLayout);
		vg.invalidate();


		currentPage = 1;
		populateData(CurrentPublication.getInstance().getPub().pubId,
				currentPage);
	}



	private void loadMore() {
		// charge la page suivante après un court délai
		Handler handler = new Handler();
		// The next page is requested after 500 ms. currentPage is incremented only when the guard
		// lets the request through.
		Runnable r = new Runnable() {
			public void run() {
				int start = rowsArrayList.size();
				if (hasMoreResult)
					populateData(CurrentPublication.getInstance().getPub().pubId, ++currentPage);
                // isLoading is cleared whatever the guard decided, so the next upward scroll can
                // try again.
                isLoading = false;
			}
		};
		handler.postDelayed(r, 500);

	}

	/**
	 * Shows the full post in place of the comments: long text, tags, carousel, content image and
	 * video. The comment list and the input bar are hidden.
	 */
	public void expandPub(View view){

		partieCommentaires.setVisibility(View.GONE);
		btnExpand.setVisibility(View.GONE);
		btnCollapse.setVisibility(View.VISIBLE);
		textePublication.setText(pub.contenu);
		barreAjoutComm.setVisibility(View.GONE);

		if (pub != null && pub.tags !=null){
			layoutTags.setVisibility(View.VISIBLE);
		}

		if (pub.nbImagesDansCarrousel > 0) {
			ivListePics.setVisibility(View.VISIBLE);
		}else{
			ivListePics.setVisibility(View.GONE);
		}

		// The content image is loaded once with Glide, with the disk cache on all sources, and
		// only shown again on later expands. A YouTube post keeps it hidden.
		if (!imageContenuLoaded
				&& pub.urlImageContenu != null) {
			//S'il y a une image on la charge
			if (!isYoutubeVideo) {
				tvImagePub.setVisibility(View.VISIBLE);
			}

			Glide
				.with(this)
				.load(pub.urlImageContenu)
				.apply(ProxApplication.optionsGlide)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
				.into(tvImagePub);
			imageContenuLoaded = true;
		}else{
			//Pas d'image, l'objet est masqué
			if (pub.urlImageContenu == null){
				tvImagePub.setVisibility(View.GONE);
			} else{
				//Image déjà chargée : on la réaffiche
				if (!isYoutubeVideo)
					tvImagePub.setVisibility(View.VISIBLE);

			}
		}

		// Each expand of a post with a video calls playVideo, which sets the URI and starts
		// playback again.
		if (pub.hasVideo){
			video.setVisibility(View.VISIBLE);
			playVideo();
		}else{
			video.setVisibility(View.GONE);
		}

	}


	/**
	 * Reverses expandPub: the short text, comment list, input bar and expand button come back, and
	 * tags, image, video and carousel are hidden.
	 */
	public void collapsePub(View view){

		partieCommentaires.setVisibility(View.VISIBLE);

		layoutTags.setVisibility(View.GONE);
		textePublication.setText(pub.contenuCourt);
		barreAjoutComm.setVisibility(View.VISIBLE);
		btnExpand.setVisibility(View.VISIBLE);
		tvImagePub.setVisibility(View.GONE);
		video.setVisibility(View.GONE);
		ivListePics.setVisibility(View.GONE);
		btnCollapse.setVisibility(View.GONE);
	}
}
