/*
 * Shows a user profile in one of three modes chosen in onCreate: stepping through a shared
 * influencer list by swiping, the logged-in user's own profile, or another user named by an intent
 * extra. The data comes from shared singletons such as UserProfile, ListeInfluenceurs and
 * ListeAbonnements, or from web-service calls that RxJava runs on the io scheduler and delivers on
 * the main thread. Each path sets mUser and ends in updateUI, which fills and shows or hides every
 * part of the screen from that one user. The follow, block, report and ban actions read
 * UserProfile's last-viewed user, so each mode also stores the user it shows there. A
 * not-logged-in failure from any call redirects to login, and several outcomes end in
 * onBackPressed, which can send the user to the feed instead.
 */
package com.zenvilin.proxima.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zenvilin.proxima.R;
import com.zenvilin.proxima.buffers.CurrentConversationPrivee;
import com.zenvilin.proxima.buffers.CurrentPublication;
import com.zenvilin.proxima.buffers.LastNotifications;
import com.zenvilin.proxima.buffers.LastPubList;
import com.zenvilin.proxima.buffers.ListeAbonnements;
import com.zenvilin.proxima.buffers.ListeInfluenceurs;
import com.zenvilin.proxima.buffers.UserProfile;
import com.zenvilin.proxima.entities.ConversationPrivee;
import com.zenvilin.proxima.entities.Publication;
import com.zenvilin.proxima.entities.Story;
import com.zenvilin.proxima.entities.User;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.utilities.IntegerVersionSignature;
import com.zenvilin.proxima.utilities.Misc;
import com.zenvilin.proxima.utilities.TouchImageView;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.messages_prives.DelConversationWS;
import com.zenvilin.proxima.webservices.moderation.BannirUserWS;
import com.zenvilin.proxima.webservices.publications.GetDetailPublicationWS;
import com.zenvilin.proxima.webservices.publications.LikerPublicationWS;
import com.zenvilin.proxima.webservices.relations.AddAbonnementWS;
import com.zenvilin.proxima.webservices.relations.BlockUserWS;
import com.zenvilin.proxima.webservices.relations.DelAbonnementWS;
import com.zenvilin.proxima.webservices.users.GetProfileWS;
import com.zenvilin.proxima.webservices.users.SignalerUserWS;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class ProfileActivity extends BaseProfileActivity {

	/**
	 * Boolean intent extra. When it is true, or when the intent has no extras at all, the screen
	 * shows the logged-in user's own profile; otherwise a "userid" string extra names the user to
	 * show.
	 */
	public static final String EXTRA_SHOW_MY_PROFILE = "myprofile";

	/**
	 * The inflated publication card, created the first time updateUI has a publication and then
	 * reused, so repeated calls (for example while swiping between influencers) fill the same
	 * views instead of stacking new cards.
	 */
	View mViewPubliMoment = null;
    ImageView certifie = null;
    ImageView ivIconEdit;
	ImageView btnChangeBanner;
    ImageView bioPrefixe = null;
    ImageView mAdmin;
	ImageView mSignaler;

	FrameLayout mPubliMomentLayout;
    LinearLayout root;
	LinearLayout panelCompletezProfil;
	LinearLayout mTitreInfluenceurs;
	LinearLayout topInfluenceursPanel;
	LinearLayout contextMenu;
	TextView btnValiderChangements;

    Toolbar toolbar = null;
    TextView tvIsAbonne = null;
	ImageView mPinOrigin;
    ProgressBar pb = null;
    ScrollView pubMoment;
	TextView mTextBio;
    TextView mTextFrom;
    TextView mPseudo;
    TextView mPubliTitre;
    TextView viewStory = null;
	View viewsousscroll;
	CardView cardEnglobante = null;

	/**
	 * True while viewing someone else's profile. updateUI reads it to decide whether to show the
	 * distance line, so the own-profile path must clear it before updateUI runs.
	 */
	boolean enVisite = true;

    boolean modeListingInfluenceur = false;
	/**
	 * The user on screen. Every branch of onCreate and both influencer navigation methods set it
	 * before calling updateUI, which does nothing while it is null.
	 */
	User mUser = null;
	/**
	 * Tracks only the fetch made by updateUIForSpecificUserId, so that onDestroy can dispose it
	 * before its callback touches the views.
	 */
	private final CompositeDisposable profileDisposables = new CompositeDisposable();
	/**
	 * Binds the views and then picks a mode. Without a logged-in profile in UserProfile it goes to
	 * login. In influencer-list mode it shows ListeInfluenceurs' current entry with swipe
	 * navigation. Otherwise the extras choose between the own profile and a visited user.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        mProfilePic = (ImageView) findViewById(R.id.image_profile_picture);
        mProfileBanner = (ImageView) findViewById(R.id.image_profile_banner);
        mTextFrom= (TextView) findViewById(R.id.text_origin);
        pb =(ProgressBar) findViewById(R.id.progress_bar);
		contextMenu = (LinearLayout) findViewById(R.id.contextmenu);
		btnValiderChangements = (TextView) findViewById(R.id.btnValiderChangements);
        root = (LinearLayout) findViewById(R.id.profilegloballayout);
		mTextBio = (TextView) findViewById(R.id.text_bio);
		viewStory = (TextView) findViewById(R.id.story);
		viewStory.setVisibility(View.GONE);
		viewsousscroll = findViewById(R.id.viewsousscroll);
		cardEnglobante = (CardView) findViewById(R.id.cardenglobante);
		bioPrefixe = (ImageView) findViewById(R.id.bioprefix);
		mPseudo = (TextView) findViewById(R.id.text_pseudo);
		mPubliTitre = (TextView) findViewById(R.id.titre_publi_moment);
		mTitreInfluenceurs = (LinearLayout) findViewById(R.id.titre_influenceurs);
		topInfluenceursPanel = (LinearLayout) findViewById(R.id.top_influenceurs_panel);
        panelCompletezProfil = (LinearLayout) findViewById(R.id.panel_completez_profil);
        certifie = (ImageView) findViewById(R.id.certifie);
        ivIconEdit = (ImageView) findViewById(R.id.ivIconEdit);
        pubMoment = (ScrollView) findViewById(R.id.scrollview_pub_moment);
        mPubliMomentLayout = (FrameLayout) findViewById(R.id.frame_publi_moment);

		pb = (ProgressBar) findViewById(R.id.progressbar);
        tvIsAbonne = (TextView) findViewById(R.id.isabonne);
        mAdmin = (ImageView) findViewById(R.id.admin);
		mSignaler = (ImageView) findViewById (R.id.signaler_user);
		btnChangeBanner = (ImageView) findViewById(R.id.btnChangeBanner);

		pb.setVisibility(View.GONE);

        if (UserProfile.getInstance() == null ||
			UserProfile.getInstance().getLoggedUserProfile() == null){
			redirectLogin();
		}else {

			if (UserProfile.getInstance().getLoggedUserProfile() == null) {
				Toast.makeText(this, R.string.cet_utilisateur_nest_plus_dispo, Toast.LENGTH_LONG).show();
				super.onBackPressed();
			} else {
				if (ListeInfluenceurs.getInstance().isModeListeInfluenceurs()) {
					// applyDimension turns 20 dp into pixels for the screen density, for example
					// 40 px at a density of 2.0. That value sets both elevation and corner radius,
					// and the margin is half of it after truncation to int, so 20 px in that
					// example.
					float dpi = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
					cardEnglobante.setCardElevation(dpi);
					cardEnglobante.setRadius(dpi);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
					int marge = (Float.valueOf(dpi)).intValue() / 2;
					params.setMargins(marge, marge, marge, marge);
					cardEnglobante.setLayoutParams(params);

					modeListingInfluenceur = true;
					topInfluenceursPanel.setVisibility(View.VISIBLE);
					mTitreInfluenceurs.setVisibility(View.VISIBLE);
                    panelCompletezProfil.setVisibility(View.GONE);
					// A right swipe moves to the next influencer and a left swipe to the previous
					// one. Both pass a null view, which the navigation methods do not read.
					findViewById(R.id.profilegloballayout).setOnTouchListener(new OnSwipeTouchListener(ProfileActivity.this) {
						public void onSwipeRight() {
							influenceurSuivant(null);
						}

						public void onSwipeLeft() {
							influenceurPrecedent(null);
						}
					});
					mUser = ListeInfluenceurs.getInstance().getInfluenceur();
					// Stored as last viewed so that the follow, block, report and ban dialogs,
					// which read that shared value, act on the influencer on screen.
					UserProfile.getInstance().setLastUserProfileViewed(mUser);
					if (mUser == null) {
						Toast.makeText(this, R.string.une_erreur_est_survenue, Toast.LENGTH_LONG).show();
						onBackPressed();
					} else
						updateUI();
				} else {
					topInfluenceursPanel.setVisibility(View.GONE);
					mTitreInfluenceurs.setVisibility(View.GONE);
					Bundle extras = getIntent().getExtras();
					// Bundle.getBoolean returns false when the key is absent, so extras that lack
					// this flag fall through to the visited-user branch.
					if (extras == null || extras.getBoolean(EXTRA_SHOW_MY_PROFILE)) {
						ivIconEdit.setVisibility(View.VISIBLE);
						// Cleared before updateUIMyProfile because updateUI hides the distance
						// text only when this is false.
						enVisite = false;
						updateUIMyProfile();
					} else {
						ivIconEdit.setVisibility(View.GONE);
						// enVisite already starts out true, so setting it after this call still
						// lets a cached user's updateUI see true.
						updateUIForSpecificUserId(extras.getString("userid"));
						enVisite = true;
					}
				}
			}
		}
	}

    /**
     * Opens the profile editor and finishes this activity, so the profile does not stay on the
     * back stack behind the editor.
     */
    public void onEditProfile(View view){
        Intent i = new Intent(this, ProfilEditeActivity.class);
        startActivity(i);
        finish();
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Disposing the tracked fetch here stops its success or error callback from running
		// against a destroyed activity.
		profileDisposables.clear();
		super.onDestroy();
	}

	/**
	 * Shows the user with the given id. It reuses UserProfile's last-viewed user when the ids
	 * match and otherwise fetches the user with GetProfileWS. On success the result becomes both
	 * mUser and the last-viewed user. A not-logged-in failure goes to login, any other failure
	 * shows a not-found toast and goes back, and a thrown error only hides the progress bar.
	 */
	void updateUIForSpecificUserId(String userId){

        // Si le user visionné est deja en mémoire, ne pas recharger les données
		if(UserProfile.getInstance().getLastUserProfileViewed() != null &&
				UserProfile.getInstance().getLastUserProfileViewed().id.equals(userId)){
			mUser = UserProfile.getInstance().getLastUserProfileViewed();
			updateUI();
		}else {

			pb.setVisibility(View.VISIBLE);
			profileDisposables.add(Observable.fromCallable(() -> {
				GetProfileWS ws = new GetProfileWS(null, userId);
				ws.call();
				return ws;
			})
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(
							ws -> {
								pb.setVisibility(View.GONE);
								if (ws.wsHasSucceeded()) {
									mUser = ws.getUser();
									UserProfile.getInstance().setLastUserProfileViewed(mUser);
									updateUI();
								} else {
									if (!ws.wsHasSucceeded() && ws.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
										redirectLogin();
									} else {
										Toast.makeText(getApplicationContext(), R.string.profil_introuvable, Toast.LENGTH_LONG).show();
										onBackPressed();
									}
								}
							},
							throwable -> pb.setVisibility(View.GONE)
					));
		}
	}

    /**
     * Uses the cached logged-in profile when there is one. Otherwise it fetches the profile with a
     * GetProfileWS built without a user id, on the io scheduler. A failure other than
     * not-logged-in leaves the screen unchanged, and a thrown error only hides the progress bar.
     */
    void updateUIMyProfile(){
        if(UserProfile.getInstance().getLoggedUserProfile()!=null){
            mUser = UserProfile.getInstance().getLoggedUserProfile();
            updateUI();
        }
        else{
            pb.setVisibility(View.VISIBLE);
            Observable.fromCallable(() -> {
                GetProfileWS ws = new GetProfileWS(null);
                ws.call();
                return ws;
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            ws -> {
                                pb.setVisibility(View.GONE);
                                if (ws.wsHasSucceeded()) {
									mUser = ws.getUser();
									// Saved as the logged-in profile, so the next call takes the
									// cached branch above.
									UserProfile.getInstance().setLoggedUserProfile(ws.getUser());
									updateUI();
                                } else {
                                    if( !ws.wsHasSucceeded() && ws.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
                                        redirectLogin();
                                    }
                                }
                            },
                            throwable -> pb.setVisibility(View.GONE)
                    );
        }
    }

	/**
	 * Renders mUser into the screen. Own-profile tests compare mUser.id with ConfigFactory's uid.
	 * Most views get an explicit visibility in both branches, so a later call for a different
	 * user, as in influencer swiping, overwrites what the previous user left.
	 */
	void updateUI(){

		if(mUser != null){

			// The report icon is offered only on other users' profiles.
			if(mUser.id.equals(ConfigFactory.getInstance().getUid())){
				mSignaler.setVisibility(View.GONE);
			} else {
				mSignaler.setVisibility(View.VISIBLE);
			}
			// The ban icon is an admin entry: only the "adm" key of the own profile shows it.
			mAdmin.setVisibility(UserProfile.getInstance().getLoggedUserProfile() != null && UserProfile.getInstance().getLoggedUserProfile().admin ? View.VISIBLE : View.GONE);
			if(mUser.estCertifie){
				certifie.setVisibility(View.VISIBLE);
			}else {
				certifie.setVisibility(View.GONE);
			}

			// The story link appears only when LastPubList holds a story for this user id.
			if(LastPubList.getInstance().hasUserIdAStory(mUser.id)){
				viewStory.setVisibility(View.VISIBLE);
			}else{
				viewStory.setVisibility(View.GONE);
			}

			// The validate button is shown for every displayed user; validerChangements hides it
			// again once a save starts.
			btnValiderChangements.setVisibility(View.VISIBLE);
			pb.setVisibility(View.GONE);
            // Hidden first and shown again only in the own-profile branch with no cover below, so
            // another user's screen never keeps the change-banner button.
            btnChangeBanner.setVisibility(View.GONE);

            // The complete-your-profile panel needs all three conditions: own profile, no custom
            // picture, and no dismissal flag set in UserProfile for this session.
            if(mUser.id.equals(ConfigFactory.getInstance().getUid())
		            && !mUser.hasCustomProfilePic
		            && !UserProfile.getInstance().stopWarningPhotoProfileCetteSession){
                panelCompletezProfil.setVisibility(View.VISIBLE);
            }else{
	            panelCompletezProfil.setVisibility(View.GONE);
            }

			// Fake users and the own profile get neither the action menu nor the follow label. For
			// others the label offers unfollow when ListeAbonnements already lists the id, and
			// follow otherwise.
			if( (mUser.id).equals(ConfigFactory.getInstance().getUid()) || mUser.isFake ) {
				contextMenu.setVisibility(View.GONE);
				tvIsAbonne.setVisibility(View.GONE);
			}else {
                contextMenu.setVisibility(View.VISIBLE);
                final ListeAbonnements listeAbonnements = ListeAbonnements.getInstance();
                tvIsAbonne.setVisibility(View.VISIBLE);
                if (listeAbonnements.isAbonne(mUser.id))
                    tvIsAbonne.setText(R.string.me_desabonner);
                else
                    tvIsAbonne.setText(R.string.sabonner_a_cette_personne);
            }

            // A bio made only of whitespace counts as empty. The empty case makes the text
            // INVISIBLE rather than GONE, so it keeps its space in the layout, while the prefix
            // icon is removed.
            if( mUser.bio!=null && mUser.bio.trim().length()>0){
                bioPrefixe.setVisibility(View.VISIBLE);
                mTextBio.setText(mUser.bio);
                mTextBio.setVisibility(View.VISIBLE);
            }else{
                bioPrefixe.setVisibility(View.GONE);
                mTextBio.setVisibility(View.INVISIBLE);
                mTextBio.setText("");
            }

            mPseudo.setText(mUser.getPseudo(this));

			// A URL ending in "default.png" is handled like a missing one: no custom picture is
			// loaded.
			String url = User.getFullUrlImageWithExtension(mUser.id,false, false);
            if(url!=null && !url.endsWith("default.png")) {
				// The signature is the number of whole days since the epoch (milliseconds divided
				// by 86,400,000). Glide therefore reuses its cached copy within a UTC day and
				// loads again after the day changes; for example, 172,800,000 ms gives 2.
				Glide.with(ProfileActivity.this)
						.load(url)
						.signature(new IntegerVersionSignature(new Long(System.currentTimeMillis() / 86400000L).intValue()))
						.apply(ProxApplication.optionsGlide)
						.apply(RequestOptions.circleCropTransform())
						.placeholder(R.drawable.icon_edit_profile_1)
						.into(mProfilePic);

				// A tap opens a dialog with no title that loads the same URL at full size, without
				// the circle crop, into the zoomable image view.
				mProfilePic.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								final Dialog dialog = new Dialog(ProfileActivity.this);
								// requestFeature has to be called before setContentView; Android
								// throws if content is already set.
								dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
								View pictureView = getLayoutInflater().inflate(R.layout.image_layout, (LinearLayout) findViewById(R.id.profilegloballayout), false);

								dialog.setContentView(pictureView);
								TouchImageView image = (TouchImageView) pictureView.findViewById(R.id.your_image);

								Glide.with(ProfileActivity.this)
										.asBitmap()
										.signature(new IntegerVersionSignature(new Long(System.currentTimeMillis() / 86400000L).intValue()))
										.apply(ProxApplication.optionsGlide)
										.load(url)
										.placeholder(R.drawable.icon_edit_profile_1)
										.into(image);

								dialog.show();
							}


						}
				);
			}else{
                // Clearing first cancels any earlier load into this view, so a slow request for a
                // previous user cannot overwrite the image chosen here.
                Glide.with(ProfileActivity.this)
                        .clear(mProfilePic);
				// On the own profile the add-picture image also acts as a button for the inherited
				// onPhotoClicked.
				if (mUser.id.equals(ConfigFactory.getInstance().getUid())) {
					Glide.with(ProfileActivity.this).load(R.drawable.add_pic)
							.signature(new IntegerVersionSignature(new Long(System.currentTimeMillis() / 86400000L).intValue()))
							.apply(ProxApplication.optionsGlide)
							.apply(RequestOptions.circleCropTransform())
							.into(mProfilePic);
					mProfilePic.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							onPhotoClicked(null);
						}
					});
				}
				else{
					Glide.with(ProfileActivity.this).load(R.drawable.icon_edit_profile_1)
							.signature(new IntegerVersionSignature(new Long(System.currentTimeMillis() / 86400000L).intValue()))
							.apply(ProxApplication.optionsGlide)
							.apply(RequestOptions.circleCropTransform()).into(mProfilePic);
				}
			}


			// The third argument to the cover URL builder is true only when the cover belongs to
			// the logged-in user.
			if(mUser.hasCustomCovPic){
				Glide.with(ProfileActivity.this)
						.load(User.getFullCovUrlImageWithExtension(mUser.id,false, mUser.id.equals(ConfigFactory.getInstance().getUid())))
						.signature(new IntegerVersionSignature(new Long(System.currentTimeMillis() / 86400000L).intValue()))
						.apply(ProxApplication.optionsGlide)
						.placeholder(R.color.BleuProxLight)
						.into(mProfileBanner);
			}else{
                // With no custom cover, the banner is emptied so a previous user's cover does not
                // remain. Only the own profile gets the change-banner button, which calls
                // onBannerChange.
                Glide.with(ProfileActivity.this)
                        .clear(mProfileBanner);
				mProfileBanner.setImageDrawable(null);
                if (mUser.id.equals(ConfigFactory.getInstance().getUid())) {
	                btnChangeBanner.setVisibility(View.VISIBLE);
                    btnChangeBanner.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onBannerChange(null);
                        }
                    });
                }
			}

			// Hidden on the own profile and when the user has no distance; INVISIBLE keeps the
			// line's height.
			if(!enVisite || mUser.distance == null)
				mTextFrom.setVisibility(View.INVISIBLE);
			else {
				// The cast truncates toward zero, so 999 m gives 0 and shows the under-1-km
				// text, 1,999 m shows about 1 km and 2,500 m about 2 km.
				int kms = (int) (mUser.distance / 1000.0);

				if (kms < 1)
					mTextFrom.setText(R.string.a_moins_de_1_km);
				else
					mTextFrom.setText(getString(R.string.a_environ) + " " + String.valueOf(kms) + " " + getString(R.string.km) + ".");
				mTextFrom.setVisibility(View.VISIBLE);
			}

			// The user's latest publication, shown as a single card. Without one, the title, frame
			// and scroll view are all hidden.
			final Publication pub = mUser.lastPub;

			if(pub != null) {

				pubMoment.setVisibility(View.VISIBLE);
				mPubliTitre.setVisibility(View.VISIBLE);
				mPubliMomentLayout.setVisibility(View.VISIBLE);
				if (mViewPubliMoment == null) {
					// With attachToRoot true, inflate returns the frame itself rather than the
					// item, so the lookups below search inside the frame. Inflating only once
					// keeps a single card in it.
					mViewPubliMoment = LayoutInflater.from(this).inflate(R.layout.item_publication, mPubliMomentLayout, true);
				}

				final TextView tvContenu = (TextView) mViewPubliMoment.findViewById(R.id.texte_pub);
				ImageView pictureSender = (ImageView) mViewPubliMoment.findViewById(R.id.picture_sender);
				TextView pseudo = (TextView) mViewPubliMoment.findViewById(R.id.pseudo);
				ImageView picturePub = (ImageView) mViewPubliMoment.findViewById(R.id.picture_pub);
				TextView texteCom = (TextView) mViewPubliMoment.findViewById(R.id.texte_com);
				final TextView pseudoCom = (TextView) mViewPubliMoment.findViewById(R.id.pseudo_com);
				ImageView pictureSenderCom = (ImageView) mViewPubliMoment.findViewById(R.id.picture_sender_com);
				// Same id as pictureSender, so this is the same view, already hidden above.
				ImageView voirProfil = (ImageView) mViewPubliMoment.findViewById(R.id.picture_sender);
				voirProfil.setVisibility(View.GONE);
				final TextView nbComms = (TextView) mViewPubliMoment.findViewById(R.id.nb_comms);
				final TextView nbLikes = (TextView) mViewPubliMoment.findViewById(R.id.nb_likes);
				final ImageView btnCom = (ImageView) mViewPubliMoment.findViewById(R.id.buttonComm);
				final ImageView btnLike = (ImageView) mViewPubliMoment.findViewById(R.id.buttonlike);
				final ImageView btnLiked = (ImageView) mViewPubliMoment.findViewById(R.id.buttonliked);
				final TextView distance = (TextView) mViewPubliMoment.findViewById(R.id.distance);
				final TextView tvVoirPlus = (TextView) mViewPubliMoment.findViewById(R.id.voirplus);
				final TextView infosUpdate = (TextView) mViewPubliMoment.findViewById(R.id.infosup);
				infosUpdate.setVisibility(View.GONE);
				final ImageView contextMenuPub = (ImageView) mViewPubliMoment.findViewById(R.id.contextmenu);

				btnLiked.setVisibility(View.GONE);
				mViewPubliMoment.findViewById(R.id.layoutactions).setVisibility(View.GONE);

				// The short text is shown first. The full text with tags is built now but rendered
				// only when "see more" is tapped.
				tvContenu.setText(pub.contenuCourt);
				final StringBuilder sbFullContent = new StringBuilder();
				sbFullContent.append(pub.contenu);
				// The tags follow a line break, each in bold with a leading non-breaking space and
				// a hash sign. For tags a and b the tail is "<br/>&nbsp;<b>#a</b>&nbsp;<b>#b</b>".
				if(pub.tags!=null) {
					sbFullContent.append("<br/>");
					for (String tag : pub.tags) {
						sbFullContent.append("&nbsp;<b>#").append(tag).append("</b>");
					}
				}

				tvVoirPlus.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Newlines become <br/> because HTML rendering collapses plain line
						// breaks. The button then hides itself, since the full text is showing.
						tvContenu.setText(Html.fromHtml(sbFullContent.toString().replace("\n", "<br/>")), TextView.BufferType.SPANNABLE);
						tvVoirPlus.setVisibility(View.GONE);
					}
				});

				contextMenuPub.setVisibility(View.GONE);

				pseudo.setVisibility(View.GONE);
				distance.setVisibility(View.GONE);
				pictureSender.setVisibility(View.GONE);
				// Si la publication a une image
				if (pub.urlImageContenu != null) {
					picturePub.setVisibility(View.VISIBLE);
					Glide.with(picturePub.getContext())
							.load(pub.urlImageContenu).apply(ProxApplication.optionsGlide)
							.into(picturePub);
				} else if (pub.nbImagesDansCarrousel > 0) {
					// A carousel post with no single image URL shows its first image, built from
					// baseUrlPics and index 1.
					picturePub.setVisibility(View.VISIBLE);
					Glide.with(picturePub.getContext())
							.load(ProxApplication.baseUrlPics + Publication.getUrlImagePourCarrouselWithExtension(1, pub.pubId)).apply(ProxApplication.optionsGlide)
							.into(picturePub);
				} else {
					picturePub.setVisibility(View.GONE);
				}

				// A null or zero count shows the call to comment. A count of exactly 1 picks the
				// singular template, and the number replaces "__N__", so 3 comments fill the
				// plural template with "3".
				if (pub.nbComments != null && pub.nbComments > 0) {
					String s = (pub.nbComments == 1 ? getString(R.string.n_comm) : getString(R.string.n_comms)).replace("__N__", pub.nbComments.toString());
					nbComms.setText(s);

				}
				else
					nbComms.setText(getString(R.string.commenter));

				nbComms.setVisibility(View.VISIBLE);


				// Likes follow the same rule, showing the support text when there are none.
				if (pub.nbLikes != null && pub.nbLikes > 0) {
					String s = (pub.nbLikes == 1 ? getString(R.string.n_like) : getString(R.string.n_likes)).replace("__N__", pub.nbLikes.toString());
					nbLikes.setText(s);
				}
				else
					nbLikes.setText(getString(R.string.soutenir));

				pictureSenderCom.setVisibility(View.GONE);
				texteCom.setVisibility(View.GONE);
				pseudoCom.setVisibility(View.GONE);

				// One listener serves the comment button, count, text, title and picture. It loads
				// the full publication, stores it in CurrentPublication, opens the comments screen
				// in detail mode and finishes. A not-logged-in failure goes to login, any other
				// failure opens the feed and finishes, and a thrown error only hides the progress
				// bar.
				View.OnClickListener clickListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						if (pub != null) {

							pb.setVisibility(View.VISIBLE);

							Observable.fromCallable(() -> {
								GetDetailPublicationWS ws = new GetDetailPublicationWS(null, pub.pubId);
								ws.call();
								return ws;
							})
									.subscribeOn(Schedulers.io())
									.observeOn(AndroidSchedulers.mainThread())
									.subscribe(
											ws -> {
												pb.setVisibility(View.GONE);
												if (ws.wsHasSucceeded()) {

													CurrentPublication.getInstance().updateMemory(ws.getPublication());
													Intent i = new Intent(ProfileActivity.this, CommentairesPublicationActivity.class);
													i.putExtra("pubId", pub.pubId);
													i.putExtra("want", "detail");
													startActivity(i);
													finish();
												} else {

													if (!ws.wsHasSucceeded() && ws.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
														redirectLogin();
													} else {
														Intent i = new Intent(ProfileActivity.this, FilPublicationsActivity.class);
														startActivity(i);
														finish();

													}
												}
											},
											throwable -> pb.setVisibility(View.GONE)
									);
						}
					}
				};
				btnCom.setOnClickListener(clickListener);
				nbComms.setOnClickListener(clickListener);
				tvContenu.setOnClickListener(clickListener);
				mPubliTitre.setOnClickListener(clickListener);
				picturePub.setOnClickListener(clickListener);

				// An already liked publication shows the liked icon and gets no like listener.
				// Otherwise a successful LikerPublicationWS call swaps the two icons; other
				// failures and thrown errors leave them as they are.
				if (pub.isLiked()) {
					btnLike.setVisibility(View.GONE);
					btnLiked.setVisibility(View.VISIBLE);

				} else {
					btnLike.setVisibility(View.VISIBLE);
					btnLiked.setVisibility(View.GONE);
					View.OnClickListener likeClickListener = view -> {

						Observable.fromCallable(() -> {
							LikerPublicationWS ws = new LikerPublicationWS(null, pub.pubId);
							ws.call();
							return ws;
						})
								.subscribeOn(Schedulers.io())
								.observeOn(AndroidSchedulers.mainThread())
								.subscribe(
										ws -> {
											if (ws.wsHasSucceeded()) {
												btnLike.setVisibility(View.GONE);
												btnLiked.setVisibility(View.VISIBLE);
											} else {
												if (!ws.wsHasSucceeded() && ws.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
													redirectLogin();
												}
											}
										},
										throwable -> {
										}
								);

					};
					btnLike.setOnClickListener(likeClickListener);
					nbLikes.setOnClickListener(likeClickListener);
				}
				// The scroll to the bottom of the publication area runs 500 ms later on the main
				// thread, not during this call.
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// This method will be executed once the timer is over
						pubMoment.fullScroll(View.FOCUS_DOWN);

					}
				}, 500);
			}else{
				mPubliTitre.setVisibility(View.GONE);
				mPubliMomentLayout.setVisibility(View.GONE);
				pubMoment.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Asks for confirmation, then follows the last-viewed user; does nothing if there is none. The
	 * title is the subscription label followed by that user's pseudo.
	 */
	public void clickAbo(View view){
		if(UserProfile.getInstance().getLastUserProfileViewed()==null) return;
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.abonnement) +" "+ UserProfile.getInstance().getLastUserProfileViewed().getPseudo(this));
		alertDialogBuilder.setMessage(R.string.en_vous_abonnant_vous_notifie_chaque_pub);
		alertDialogBuilder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						sabonnerAUtilisateur(UserProfile.getInstance().getLastUserProfileViewed().id);
						dialog.dismiss();
					}
				});

		alertDialogBuilder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Same flow for unfollowing. The title template's "_PSEUDO_" placeholder is replaced with the
	 * user's pseudo.
	 */
	public void clickDesabo(View view){
		if(UserProfile.getInstance().getLastUserProfileViewed()==null) return;
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.desabonnement_de__pseudo__).replace("_PSEUDO_",UserProfile.getInstance().getLastUserProfileViewed().getPseudo( this)));
		alertDialogBuilder.setMessage(R.string.en_vous_desabonnant_explanation);
		alertDialogBuilder.setPositiveButton(R.string.oui,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						desabonnerAUtilisateur(UserProfile.getInstance().getLastUserProfileViewed().id);
						dialog.dismiss();
					}
				});

		alertDialogBuilder.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Clears the shared current conversation, opens the private conversation screen with no extras
	 * in the intent, and finishes this activity.
	 */
	public void alertEnvoiMp(View view){
		if(UserProfile.getInstance().getLastUserProfileViewed()==null) return;
		CurrentConversationPrivee.getInstance().setConversation(null);
		Intent i = new Intent(this, DetailConversationPriveeActivity.class);
		startActivity(i);
		finish();
	}

	/**
	 * Asks for confirmation, titled with the last-viewed user's pseudo, before calling
	 * bloquerUtilisateur with that user's id.
	 */
	public void alertBlocage(View view){

		if(UserProfile.getInstance().getLastUserProfileViewed()==null) return;

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(UserProfile.getInstance().getLastUserProfileViewed().getPseudo(this));
		alertDialogBuilder.setMessage(R.string.confirm_bloc_mp_delete_all_convs);
		alertDialogBuilder.setPositiveButton(R.string.oui,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						bloquerUtilisateur(UserProfile.getInstance().getLastUserProfileViewed().id);
						dialog.dismiss();
					}
				});

		alertDialogBuilder.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * forceProchaineResynchro is called on the subscription list before the request, whatever its
	 * outcome. On success the id is also added locally and the label switches to unfollow. Thrown
	 * errors are ignored.
	 */
	private void sabonnerAUtilisateur(final String userId){
		final ListeAbonnements listeAbonnements = ListeAbonnements.getInstance();
		listeAbonnements.forceProchaineResynchro();
		Observable.fromCallable(() -> {
			AddAbonnementWS ws = new AddAbonnementWS(null, userId);
			ws.call();
			return ws;
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						ws -> {
							if (ws.wsHasSucceeded()) {
								tvIsAbonne.setText(R.string.me_desabonner);
								listeAbonnements.addAbonnement(userId);
							} else {
								if( !ws.wsHasSucceeded() && ws.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
									redirectLogin();
								}
							}
						},
						throwable -> {
						}
				);
	}

	/**
	 * Mirrors the follow path, but flags both the subscription list and LastNotifications before
	 * the request. On success it removes the id and restores the follow label.
	 */
	private void desabonnerAUtilisateur(final String userId){

		final ListeAbonnements listeAbonnements = ListeAbonnements.getInstance();
		listeAbonnements.forceProchaineResynchro();
        LastNotifications.getInstance().forceProchaineSynchro();

		Observable.fromCallable(() -> {
			DelAbonnementWS ws = new DelAbonnementWS(null, userId);
			ws.call();
			return ws;
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						ws -> {
							if (ws.wsHasSucceeded()) {
								listeAbonnements.removeAbonnement(userId);
								tvIsAbonne.setText(R.string.sabonner_a_cette_personne);
							} else {
								if( !ws.wsHasSucceeded() && ws.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
									redirectLogin();
								}
							}
						},
						throwable -> {
						}
				);
	}

	/**
	 * Blocks through BlockUserWS. Success and thrown errors each show a toast, a not-logged-in
	 * failure goes to login, and other failures show nothing.
	 */
	private void bloquerUtilisateur(final String userId){
		Observable.fromCallable(() -> {
			BlockUserWS ws = new BlockUserWS(null, userId);
			ws.call();
			return ws;
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						ws -> {
							if (ws.wsHasSucceeded()) {
								Toast.makeText(ProfileActivity.this, R.string.cest_fait, Toast.LENGTH_LONG).show();
							} else {
								if( !ws.wsHasSucceeded()&& ws.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
									redirectLogin();
								}
							}
						},
						throwable -> {
							Toast.makeText(ProfileActivity.this, R.string.une_erreur_est_survenue, Toast.LENGTH_LONG).show();
						}
				);
	}

	/**
	 * Deletes the given conversation through DelConversationWS and shows a toast on success. conv
	 * must be non-null, since its id is read inside the callable.
	 */
	private void sendMP(ConversationPrivee conv){
		Observable.fromCallable(() -> {
			DelConversationWS ws = new DelConversationWS(null, conv.id);
			ws.call();
			return ws;
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						ws -> {
							if (ws.wsHasSucceeded()) {
								Toast.makeText(ProfileActivity.this, R.string.conversation_supprimeee, Toast.LENGTH_LONG).show();
							} else {
								if( !ws.wsHasSucceeded() && ws.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
									redirectLogin();
								}
							}
						},
						throwable -> {
						}
				);
	}

    /**
     * When the A/B flag equals 1 and registration is incomplete, back opens the publication feed
     * without finishing this activity. The ban, report and error paths that call onBackPressed
     * follow the same rule.
     */
    @Override
    public void onBackPressed(){
	    if(ConfigFactory.getInstance().getForcerMessagePresentationABTest()==1L
			    && !ConfigFactory.getInstance().isInscriptionComplete())
	        startActivity(new Intent(this, FilPublicationsActivity.class));
	    else
		    super.onBackPressed();
	}

	/**
	 * Bans the last-viewed user with the given reason. That user's id is read inside the callable,
	 * so a null last-viewed user makes the call fail there and show the error toast.
	 */
	private void moderationBannirUtilisateur(final String raisonSignalement){

        Observable.fromCallable(() -> {
            BannirUserWS ws = new BannirUserWS(null, UserProfile.getInstance().getLastUserProfileViewed().id, raisonSignalement, "3");
            ws.call();
            return ws;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        ws -> {
                            if (ws.wsHasSucceeded()) {
								Toast.makeText(ProfileActivity.this, R.string.utilisateur_banni, Toast.LENGTH_LONG).show();
								onBackPressed();
                            }
                            else{
                                if( !ws.wsHasSucceeded() && ws.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
                                    redirectLogin();
                                }
                            }
                        },
                        throwable -> {
                            Toast.makeText(ProfileActivity.this, R.string.une_erreur_est_survenue, Toast.LENGTH_LONG).show();
                        }
                );
	}

	/**
	 * Opens a text dialog for the ban reason. The keyboard Done action and the OK button both
	 * require at least 5 characters after trimming, so "spam  " (4 after trimming) is rejected
	 * with a toast and the dialog stays open.
	 */
	public void displayModeration(View view){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.bannir_l_utilisateur);
        View viewInflated = LayoutInflater.from(this).inflate(R.layout.text_input_alert, (ViewGroup) findViewById(R.id.profilegloballayout), false);
        final EditText input = (EditText) viewInflated.findViewById(R.id.input);
        // A one-element array lets the listeners reach the dialog, which exists only once
        // builder.show() returns, while the variable stays effectively final.
        final AlertDialog[] dialogBan = new AlertDialog[1];
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setSingleLine(true);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    // Returning false hands the editor action back to the default handling instead
                    // of consuming it.
                    if(input.getText().toString().trim().length()<5) {
						Toast.makeText(ProfileActivity.this, R.string.vous_devez_saisir_raison_moderation, Toast.LENGTH_LONG).show();
                        return false;
                    }
                    else{
                        if (dialogBan[0] != null) dialogBan[0].dismiss();
                        moderationBannirUtilisateur(input.getText().toString().trim());
                        return true;
                    }
                }
                return false;
            }
        });
        builder.setView(viewInflated);
        final DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(input.getText().toString().trim().length()<5) {
					Toast.makeText(ProfileActivity.this, R.string.vous_devez_saisir_raison_moderation, Toast.LENGTH_LONG).show();
                }
                else{
                    dialog.dismiss();
                    moderationBannirUtilisateur(input.getText().toString().trim());
                }
            }
        };
        builder.setPositiveButton(android.R.string.ok, ok);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // getButton returns the button only once the dialog is shown, so the override has to come
        // after show().
        dialogBan[0] = builder.show();
        // Rebound so that a too-short reason keeps the dialog open.
        dialogBan[0].getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(b -> ok.onClick(dialogBan[0], DialogInterface.BUTTON_POSITIVE));
	}

	/**
	 * Picks unfollow when ListeAbonnements lists mUser, and follow otherwise, including when mUser
	 * is null.
	 */
	public void followunfollow(View view){
        if(mUser!=null && ListeAbonnements.getInstance().isAbonne(mUser.id))
            clickDesabo(view);
        else
            clickAbo(view);
    }

    /**
     * Moves to the previous influencer and updates the last-viewed user too. If the list returns
     * null, updateUI keeps the old user on screen, but the action dialogs then return early.
     */
    public void influenceurPrecedent(View view){

	    mUser = ListeInfluenceurs.getInstance().getInfluenceurPrecedent();
	    UserProfile.getInstance().setLastUserProfileViewed(mUser);
		updateUI();
    }

	/**
	 * Moves to the next influencer, with the same null behaviour as influencerPrecedent.
	 */
	public void influenceurSuivant(View view){

	    mUser = ListeInfluenceurs.getInstance().getInfluenceurSuivant();
	    UserProfile.getInstance().setLastUserProfileViewed(mUser);
		updateUI();
	}

	/**
	 * Saves the displayed pseudo and bio through sauvegardeModifications, passing the progress
	 * bar. The button and panel are hidden first, so the button cannot start a second save.
	 */
	public void validerChangements(View view){
		if(mUser!=null){
			btnValiderChangements.setVisibility(View.GONE);
            panelCompletezProfil.setVisibility(View.GONE);
			sauvegardeModifications(pb, mUser.getPseudo(this), mUser.bio);
		}
	}

	/**
	 * Does nothing until mUser is set. Its id and pseudo are passed to the publication list.
	 */
	public void listePubUser(View view){
		if(mUser==null) return;
		Intent intent = new Intent(ProfileActivity.this, PublicationsUserActivity.class);
		intent.putExtra("user_id", mUser.id);
		intent.putExtra("user_pseudo", mUser.getPseudo(ProfileActivity.this));
		startActivity(intent);
	}

	public void goback(View view){
		onBackPressed();
	}

	/**
	 * Shows the certified-account explanation through Misc.openInfoMessage, attached to the root
	 * layout.
	 */
	public void explicationCertifie(View view){
        Misc.openInfoMessage(this, getString(R.string.compte_officiel), getString(R.string.what_is_certified_account), root);
    }

	/**
	 * Opens the story viewer at the story LastPubList advances to for this user, passing its pubId
	 * as "id". Nothing happens without a user or a story.
	 */
	public void voir_story(View view) {

		if(mUser!=null) {
			Story story = LastPubList.getInstance().advanceToStoryByUserId(mUser.id);
			if (story != null) {
				Intent pubViewIntent = new Intent(ProfileActivity.this, StoryViewActivity.class);
				final String pubIdToView = story.pubId;
				pubViewIntent.putExtra("id", pubIdToView);
				startActivity(pubViewIntent);
			}
		}
	}

	/**
	 * Reports the last-viewed user with the given reason. As with a ban, success shows a toast and
	 * goes back, and a thrown error shows the error toast.
	 */
	public void moderationSignalerUtilisateur(final String raisonSignalement){

		Observable.fromCallable(() -> {
			SignalerUserWS ws = new SignalerUserWS(null, UserProfile.getInstance().getLastUserProfileViewed().id, raisonSignalement);
			ws.call();
			return ws;
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						ws -> {
							if (ws.wsHasSucceeded()) {
								Toast.makeText(ProfileActivity.this, R.string.signalement_enregistre, Toast.LENGTH_LONG).show();
								onBackPressed();
							}
							else{
								if( !ws.wsHasSucceeded() && ws.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
									redirectLogin();
								}
							}
						},
						throwable -> {
							Toast.makeText(ProfileActivity.this, R.string.une_erreur_est_survenue, Toast.LENGTH_LONG).show();
						}
				);
	}

	/**
	 * Asks for confirmation before opening the report reason dialog, passing the clicked view
	 * through.
	 */
	public void displayBoxSignalement(View view){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(R.string.signaler_cet_utilisateur);
		alertDialogBuilder.setPositiveButton(R.string.oui,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						displayModerationUser(view);
						dialog.dismiss();
					}
				});

		alertDialogBuilder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Follows the same 5-character rule as the ban dialog but has no title and sends a report
	 * through moderationSignalerUtilisateur.
	 */
	public void displayModerationUser(View view){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View viewInflated = LayoutInflater.from(this).inflate(R.layout.text_input_alert, (ViewGroup) findViewById(R.id.profilegloballayout), false);
		final EditText input = (EditText) viewInflated.findViewById(R.id.input);
		final AlertDialog[] dialogReport = new AlertDialog[1];
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		input.setSingleLine(true);
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_DONE){
					if(input.getText().toString().trim().length()<5) {
						Toast.makeText(ProfileActivity.this, R.string.vous_devez_saisir_raison_moderation, Toast.LENGTH_LONG).show();
						return false;
					}
					else{
						if (dialogReport[0] != null) dialogReport[0].dismiss();
						moderationSignalerUtilisateur(input.getText().toString().trim());
						return true;
					}
				}
				return false;
			}
		});
		builder.setView(viewInflated);
		final DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(input.getText().toString().trim().length()<5) {
					Toast.makeText(ProfileActivity.this, R.string.vous_devez_saisir_raison_moderation, Toast.LENGTH_LONG).show();
				}
				else{
					dialog.dismiss();
					moderationSignalerUtilisateur(input.getText().toString().trim());
				}
			}
		};
		builder.setPositiveButton(android.R.string.ok, ok);
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		// As in the ban dialog, the button is only available after show(), so the positive button
		// can be rebound only from here.
		dialogReport[0] = builder.show();
		// Rebound so that a too-short reason keeps the dialog open.
		dialogReport[0].getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(b -> ok.onClick(dialogReport[0], DialogInterface.BUTTON_POSITIVE));
	}

}
