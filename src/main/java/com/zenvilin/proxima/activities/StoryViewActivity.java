/*
 * Full-screen viewer that plays stories one after another, starting from the story held in
 * CurrentPublication and asking LastPubList for the next one each time. loadCurrentStory fills the
 * sender, distance, text, likes and action buttons, then shows a carousel, a video or only text
 * and image. It ends by starting the timer, either directly or, for video, from playVideo's
 * prepared or error listener. The timer is an ObjectAnimator on the top progress bar, and when it
 * completes, onStoryEnd loads the next story or closes the screen. The fields pub and animation
 * are shared by every handler. The lifecycle methods cancel and restart the animator, and onStop
 * and onResume raise and clear the onBackPressed flag.
 */
package com.zenvilin.proxima.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zenvilin.proxima.R;
import com.zenvilin.proxima.buffers.CurrentConversationPrivee;
import com.zenvilin.proxima.buffers.CurrentPublication;
import com.zenvilin.proxima.buffers.LastNotifications;
import com.zenvilin.proxima.buffers.LastPubList;
import com.zenvilin.proxima.buffers.UserProfile;
import com.zenvilin.proxima.entities.Story;
import com.zenvilin.proxima.entities.User;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.utilities.IntegerVersionSignature;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;
import com.zenvilin.proxima.webservices.stories.LikerStoryWS;
import com.zenvilin.proxima.webservices.stories.SupprimerStoryWS;
import com.jama.carouselview.CarouselView;
import com.jama.carouselview.CarouselViewListener;
import com.jama.carouselview.enums.IndicatorAnimationType;
import com.jama.carouselview.enums.OffsetType;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

@SuppressLint("SetTextI18n")
public class StoryViewActivity extends ProxActivity
        implements WSCallback  {

    /**
     * The story on screen. onCreate takes it from CurrentPublication, onStoryEnd replaces it, and
     * displayBoxSuppression reassigns it before deleting. Every button handler reads it.
     */
    Story pub ;

    boolean isLoading = false;
    VideoView video = null;
    ProgressBar loader = null;
    TextView pseudoSenderPub = null;
    ImageView imgSenderPub = null;
    TextView textePublication = null;
    TextView texteDistance = null;
    ImageView btnSupprimer = null;

    protected FrameLayout mSignalerLayout;

    boolean onBackPressed = false;
    ImageView tvImagePub = null;
    ProgressBar timerProgressBar = null;
    CarouselView ivListePics = null;
    ImageView btnComment = null;
    ImageView btnLike = null;
    ImageView btnLiked = null;
    TextView soutiens = null;
    /**
     * Timer of the current story. Each startTimer call replaces it. goSuivante ends it,
     * onBackPressed and onStop cancel it, goSignaler pauses it and onRestart starts it again.
     */
    android.animation.ObjectAnimator animation = null;

    boolean imageContenuLoaded = false;

    MediaController mediaControls = null;

    /**
     * Does nothing unless the story has a video. Playback starts at once, but the timer is only
     * started by the prepared or error listener, so the bar follows the video's length rather than
     * the default.
     */
    protected void playVideo() {
        if(pub.hasVideo) {
            ivListePics.setVisibility(View.GONE);
            tvImagePub.setVisibility(View.GONE);
            loader.setVisibility(View.VISIBLE);
            // The URL is the picture base URL plus a path built from the story id and its video
            // extension.
            String urlVideo =ProxApplication.baseUrlPics + Story.getUrlVideoWithExtension(pub.pubId, pub.extensionVideo);

            // The view is reset to fill its parent before preparing. onPrepared then shrinks one
            // side to fit the video's proportions.
            video.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));


            video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    loader.setVisibility(View.GONE);


                    float videoWidth = mp.getVideoWidth();
                    float videoHeight = mp.getVideoHeight();

                    float x = videoWidth / videoHeight;

                    Point size = new Point();
                    int screenWidth, screenHeight;

                    getWindowManager().getDefaultDisplay().getSize(size);
                    screenWidth = size.x;
                    screenHeight = size.y;

                    float vw = (float) screenWidth;
                    float vh = (float) screenHeight;

                    // Fit the video to the screen while keeping its aspect ratio
                    ViewGroup.LayoutParams videoLayoutParams = video.getLayoutParams();
                    // For example, a 1920x1080 video gives x of about 1.78. On a 1080x2220 screen
                    // vw/vh is about 0.49, so the first branch is taken: width 1080 and height
                    // 1080 / 1.78, about 607.
                    if (x > vw / vh) {
                        videoLayoutParams.width = screenWidth;
                        videoLayoutParams.height = (int)((float) screenWidth / x);
                    } else {
                        videoLayoutParams.width = (int) (x * (float) screenHeight);
                        videoLayoutParams.height = screenHeight;
                    }

                    video.setLayoutParams(videoLayoutParams);

                    // getDuration is in milliseconds, which is what the animator expects, so the
                    // bar takes as long as the video.
                    StoryViewActivity.this.startTimer(mp.getDuration());

                }
            });

            // When the video fails, the story still advances on the default 15-second timer,
            // unless a timer is already running. Returning true tells the player the error has
            // been handled.
            video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    loader.setVisibility(View.GONE);
                    if (animation == null || !animation.isStarted())
                        StoryViewActivity.this.startTimer(null);
                    return true;
                }
            });

            video.setVideoURI(Uri.parse(urlVideo));

            video.setVisibility(View.VISIBLE);


            video.requestFocus();
            video.start();

        }
    }

    /**
     * Called from onCreate and again from onStoryEnd for each following story. It must therefore
     * set the visibility of every view explicitly instead of relying on what the previous story
     * left. Exactly one branch at the end starts the timer.
     */
    protected void loadCurrentStory() {


        pseudoSenderPub.setText(pub.sender.getPseudo(StoryViewActivity.this));
        {
            // The third argument is true only when the sender is the logged-in user, compared by
            // the uid stored in ConfigFactory.
            String urlAvatarSender = User.getFullUrlImageWithExtension(pub.sender.id,
                    false, (pub.sender.id.equals(ConfigFactory.getInstance().getUid())));

            // Signature changes once a day so the avatar is refreshed daily
            Glide.with(this).load(urlAvatarSender)

                    .signature(new IntegerVersionSignature(new Long((System.currentTimeMillis()/(1000*60*60*24))).intValue()))
                    .apply(ProxApplication.optionsGlide)
                    .placeholder (R.drawable.icon_edit_profile_1)
                    .apply(RequestOptions.circleCropTransform())
                    .into(imgSenderPub);

        }



        // The distance is truncated to whole kilometres, so anything under 1000 gives 0 and shows
        // the "less than 1 km" text. 2500 shows "about 2 km".
        int distanceInt = (int)(pub.distance/1000.0);

        if(distanceInt<1) {
            texteDistance.setText(R.string.a_moins_de_1_km);
        }else{

            texteDistance.setText(getString(R.string.a_environ)+" "+ distanceInt +" "+getString(R.string.km)+".");
        }



        // The text is always set, even when null or blank; the check below only decides whether it
        // is visible.
        textePublication.setText(pub.contenu);
        if(pub.contenu!=null && pub.contenu.trim().length()!=0) {
            textePublication.setVisibility(View.VISIBLE);
        }else {
            textePublication.setVisibility(View.GONE);
        }

        if(pub.nbLikes.intValue()>0) {
            // The localized string holds a _NB_ placeholder. With 3 likes, it is replaced by "3".
            soutiens.setText(getString(R.string.n_soutiens).replace("_NB_", pub.nbLikes.toString()));
            soutiens.setVisibility(View.VISIBLE);
        }else{
            soutiens.setVisibility(View.GONE);
        }


        // On one's own story only the delete button is shown. On anyone else's, the comment button
        // is shown, plus either the like or the liked button depending on pub.isLiked().
        if(pub!=null && UserProfile.getInstance().getLoggedUserProfile()!=null && UserProfile.getInstance().getLoggedUserProfile().id.equals(pub.sender.id)){
            btnSupprimer.setVisibility(View.VISIBLE);
            btnLiked.setVisibility(View.GONE);
            btnLike.setVisibility(View.GONE);
            btnComment.setVisibility(View.GONE);
        }else {
            btnSupprimer.setVisibility(View.GONE);
            btnComment.setVisibility ( View.VISIBLE );
            if(pub.isLiked()){
                btnLiked.setVisibility  ( View.VISIBLE );
                btnLike.setVisibility ( View.GONE );
            }else{
                btnLiked.setVisibility  ( View.GONE );
                btnLike.setVisibility ( View.VISIBLE );
            }
        }



        // The external image is shown whenever a URL exists. For a video story, playVideo hides it
        // again.
        if(pub.externalUrl!=null){
            tvImagePub.setVisibility(View.VISIBLE);

            Glide.with(this)
                    .load(pub.externalUrl)
                    .into(tvImagePub);
        }else{
            tvImagePub.setVisibility(View.GONE);

        }


        // A video takes priority: the carousel is used only when there are images and no video.
        if(pub.nbImagesDansCarrousel >0 && !pub.hasVideo) {
            // Stops a video left over from the previous story. Any exception from the view's state
            // is ignored.
            try{
                if(video.isPlaying()) {
                    video.stopPlayback();
                }
            }catch(Exception ignored){
            }

            video.setVisibility(View.GONE);

            ivListePics.hideIndicator(false);
            // The count sets the number of pages. The binder asks for image position+1, so page 0
            // loads image 1.
            ivListePics.setSize(pub.nbImagesDansCarrousel);
            ivListePics.setResource(R.layout.carousel_story_item);
            ivListePics.setAutoPlay(false);
            ivListePics.setIndicatorAnimationType(IndicatorAnimationType.SLIDE);
            ivListePics.setCarouselOffset(OffsetType.START);


            ivListePics.setCarouselViewListener(new CarouselViewListener() {
                @Override
                public void onBindView(View view, int position) {
                    ImageView imageView = view.findViewById(R.id.imageView);
                    final String urlPic = ProxApplication.baseUrlPics + Story.getUrlImagePourCarrouselWithExtension(position+1, pub.pubId);

                    Glide.with(imageView.getContext())
                            .load(urlPic)
                            .apply(ProxApplication.optionsGlide)
                            .into(imageView);
                    // Tapping a carousel image skips to the next story straight away.
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            goSuivante(null);
                        }
                    });
                }
            });

            ivListePics.setVisibility(View.VISIBLE);

            ivListePics.show();

            // A carousel has no natural length, so the default 15-second timer is used.
            startTimer(null);

        }else{
            if(pub.hasVideo) {

                ivListePics.setVisibility(View.GONE);
                if(pub.hasVideo == true){
                    ivListePics.setVisibility(View.GONE);
                    video.setVisibility(View.VISIBLE);
                    playVideo();
                }else{
                    video.setVisibility(View.GONE);
                }
            }else if(pub!=null){
                // A story with only text or an external image also gets the 15-second timer.
                video.setVisibility(View.GONE);
                ivListePics.setVisibility(View.GONE);

                startTimer(null);

            }
        }



    }

    /**
     * Runs when a timer completes without being cancelled. It advances LastPubList and publishes
     * the new story in CurrentPublication, so that deletion and other screens see the same one.
     * When the list is used up it closes the screen through onBackPressed. Exceptions while
     * rendering are swallowed.
     */
    private void onStoryEnd(){

        pub = LastPubList.getInstance().nextStory();
        CurrentPublication.getInstance().setCurrentStory(pub);

        try{
            if(pub!=null) {
                // The bar is hidden until the next startTimer call makes it visible and restarts
                // it from 0.
                timerProgressBar.setVisibility(View.INVISIBLE);

                loadCurrentStory();
            }else{
                onBackPressed();
            }
        }catch(Exception ignored){

        }

    }

    /**
     * Builds a new animator each call, taking progress from 0 to 100 over duree milliseconds, or
     * 15000 when duree is null. The decelerate interpolator makes the bar move fast at first and
     * slow near the end. The previous animator is not cancelled here.
     */
    private void startTimer(final Integer duree){

        timerProgressBar.setVisibility(View.VISIBLE);
        animation = ObjectAnimator.ofInt(timerProgressBar, "progress", 0, 100);
        if (duree != null) {
            animation.setDuration(duree);
        } else {
            animation.setDuration(15000);
        }

        animation.setInterpolator(new DecelerateInterpolator());
        animation.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            boolean cancelled = false;

            @Override
            public void onAnimationEnd(Animator animation) {
                // Reached when the bar completes, including through end() from goSuivante.
                // After a cancel the story stays and the flag is cleared.
                if (!cancelled) {
                    onStoryEnd();
                }
                cancelled = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // cancel() fires onAnimationCancel before onAnimationEnd, so raising the flag here
                // is what keeps a cancelled timer from loading the next story.
                cancelled = true;
            }
        });
        animation.start();

    }



    /**
     * The timer is cancelled first so that closing cannot race with onStoryEnd. When the report
     * panel is open, back only hides it and does not leave the screen.
     */
    @Override
    public void onBackPressed()
    {
        if(animation!=null) {
            try {
                animation.cancel();
            }catch(Exception ignored){
            }
        }

        if(mSignalerLayout!=null && mSignalerLayout.getVisibility()==View.VISIBLE){
            mSignalerLayout.setVisibility(View.GONE);
            return;
        }

        // While the flag set by onStop is up (until the next onResume), back presses do not reach super.
        if(!onBackPressed) {
            super.onBackPressed();
        }
        return;
    }


    /**
     * Cancelling here keeps a hidden screen from moving through stories. The try covers the case
     * where no timer was ever started and animation is still null.
     */
    @Override
    protected void onStop() {
        super.onStop();
        onBackPressed = true;
        try{
        animation.cancel();
        }catch (Exception ignored){}
    }

    /**
     * start() on the cancelled animator runs it again from progress 0 with the same listener. The
     * cancelled flag was already cleared by the end callback that followed the cancel.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop cancelled the timer; a video story gets a new one from onPrepared.
        if (animation != null && pub != null && !pub.hasVideo)
            animation.start();
    }



    /**
     * Without a logged-in user it goes to login. Without a current story it shows an error toast
     * and leaves. Otherwise it binds every view before loadCurrentStory, which dereferences them
     * all.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_story_view);

        if(UserProfile.getInstance().getLoggedUserProfile()==null){
            redirectLogin();

        }
        else {

            pub = CurrentPublication.getInstance().getStory();
            if (pub == null) {
                Toast.makeText(StoryViewActivity.this, R.string.une_erreur_est_survenue, Toast.LENGTH_LONG).show();
                // Calls the superclass directly, bypassing this class's override and its timer
                // handling.
                super.onBackPressed();

            } else {

                pseudoSenderPub = findViewById(R.id.pseudo_sender_pub);
                imgSenderPub = findViewById(R.id.picture_sender_pub);
                textePublication = findViewById(R.id.texte_pub);
                loader = findViewById(R.id.progress_bar_loading_comms);
                video = (VideoView) findViewById(R.id.video);
                video.setVisibility(View.GONE);

                // The short text shows first; loadCurrentStory replaces it with the full contenu.
                textePublication.setText(pub.contenuCourt);
                texteDistance = findViewById(R.id.distance);

                ivListePics = (CarouselView) findViewById(R.id.carrousel_pub);
                mSignalerLayout = (FrameLayout) findViewById(R.id.signaleFragment);
                tvImagePub = findViewById(R.id.picture_pub);


                btnSupprimer = (ImageView) findViewById(R.id.btnSupprimer);
                btnSupprimer.setVisibility(View.GONE);

                timerProgressBar = (ProgressBar) findViewById(R.id.progressbartimer);

                btnComment = (ImageView) findViewById(R.id.btnComment);
                btnLike = (ImageView) findViewById(R.id.btnLike);
                btnLiked = (ImageView) findViewById(R.id.btnLiked);
                soutiens = (TextView) findViewById(R.id.soutiens);

                loadCurrentStory();
            }
        }
    }


    /**
     * The story is captured from CurrentPublication when the dialog opens. If the user confirms,
     * it is copied into pub before deleting, so the deletion targets the story that was on screen
     * when the box appeared.
     */
    public void displayBoxSuppression(View view) {
        Story _pub= CurrentPublication.getInstance().getStory();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(StoryViewActivity.this);
        alertDialogBuilder

                .setMessage(R.string.supprimer_story)
                .setPositiveButton(R.string.oui,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                pub = _pub;
                                StoryViewActivity.this.supprimerStory(null);
                                dialog.dismiss();

                            }
                        })
                .setNegativeButton(R.string.non,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();


        alertDialog.show();


    }

    /**
     * Clears the flag raised by onStop and removes any "story" notification for this story id.
     * With no story, or on any exception, it opens the publications feed and finishes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        onBackPressed = false;
        try {
            if (pub != null) {
                LastNotifications.getInstance().removeNotif("story", pub.pubId);
            } else {
                Intent profileIntent = new Intent(this, FilPublicationsActivity.class);
                startActivity(profileIntent);
                finish();
            }
        } catch ( Exception e ) {
            Intent profileIntent = new Intent ( this , FilPublicationsActivity.class );
            startActivity ( profileIntent );
            finish ();
        }
    }

    /**
     * Only the sender may delete. When that check fails, the callable returns null, which RxJava
     * reports as an error, so the empty error handler runs and nothing changes on screen.
     */
    public void supprimerStory(View view) {
        Observable<SupprimerStoryWS> supprimerStory = Observable.fromCallable(() -> {
            if(pub!=null && UserProfile.getInstance().getLoggedUserProfile()!=null && UserProfile.getInstance().getLoggedUserProfile().id.equals(pub.sender.id)){
                SupprimerStoryWS ws = new SupprimerStoryWS ( null ,pub.pubId );
                ws.call ();
                return ws;
            }
            return null;
        });

        supprimerStory.subscribeOn ( Schedulers.io ()).observeOn ( AndroidSchedulers.mainThread ()).subscribe ((ws) -> {
            if (ws != null) {
                if(ws.wsHasSucceeded()){
                    Toast.makeText(StoryViewActivity.this, R.string.story_supprimee, Toast.LENGTH_LONG).show();
                    // After a successful deletion the story is dropped from the local list and the
                    // next notification sync is forced, then the user lands on the feed.
                    LastPubList.getInstance().removeStory(pub.pubId);
                    LastNotifications.getInstance().forceProchaineSynchro();
                    Intent profileIntent = new Intent(this, FilPublicationsActivity.class);
                    startActivity(profileIntent);
                    finish();
                }else {
                    // A session that is no longer valid leads to login; any other failure just
                    // closes the viewer.
                    if(ws.getReasonForFailure() == BaseWS.NOT_LOGGED_IN){
                        redirectLogin();
                    }else{
                        onBackPressed();
                    }
                }

            }
        }, ( error ) -> {
        });

    }

    /**
     * Passes the sender id as the "userid" extra and finishes, so back from the profile does not
     * return to the story.
     */
    public void goProfile(View view) {
        if(pub !=null){
            Intent profileIntent = new Intent(this,ProfileActivity.class);
            profileIntent.putExtra("userid",pub.sender.id);
            this.startActivity(profileIntent);
            finish();
        }
    }
    /**
     * end() jumps the animator to 100 and fires onAnimationEnd without a cancel, so the next story
     * loads at once. Before a video is prepared there may be no timer, and the tap then does
     * nothing.
     */
    public void goSuivante(View view) { if (animation != null) { animation.end(); } }

    /**
     * Stores the sender as the last viewed profile and clears the current conversation, so that
     * the conversation screen opens for this sender. Exceptions are ignored.
     */
    public void goMP(View view) {
        try{
            UserProfile.getInstance().setLastUserProfileViewed(pub.sender);
            CurrentConversationPrivee.getInstance().setConversation(null);
            Intent _intent = new Intent(this,DetailConversationPriveeActivity.class);
            startActivity(_intent);
            finish();

        }catch(Exception E) {

        }
    }

    /**
     * Sends the story id, the sender id and the logged-in user's pseudo. On success it only swaps
     * the like button for the liked one.
     */
    public void likeStory (View view) {
        Observable<LikerStoryWS> likerStory = Observable.fromCallable(() -> {
            LikerStoryWS ws = new LikerStoryWS ( null , pub.pubId,pub.sender.id ,UserProfile.getInstance ().getLoggedUserProfile ().getPseudo (this ));
            ws.call ();
            return ws;
        });

        likerStory.subscribeOn ( Schedulers.io ()).observeOn ( AndroidSchedulers.mainThread ()).subscribe ( (ws ) -> {
            if ( ws.wsHasSucceeded ()) {
                btnLike.setVisibility ( View.GONE );
                btnLiked.setVisibility ( View.VISIBLE );
            } else if ( !ws.wsHasSucceeded () && ws.getReasonForFailure () == BaseWS.NOT_LOGGED_IN ) {
                redirectLogin ();
            }
        }, (error) -> {

        });

    }

    /**
     * The timer is paused rather than cancelled while the report panel is open; a missing timer is
     * ignored.
     */
    public void goSignaler(View view) {
        try {
            animation.pause();
        }catch(Exception E) {

        }
        mSignalerLayout.setVisibility(View.VISIBLE);
    }
}
