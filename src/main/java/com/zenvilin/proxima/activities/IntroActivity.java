/*
 * Welcome carousel of four parts, each made of an image, a title and a description shown through
 * fading switchers, plus four dots marking the current part. Swiping left or right moves between
 * parts and wraps around at both ends. Two buttons lead to login or to the terms of use before
 * sign-up, and both close this screen.
 */
package com.zenvilin.proxima.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenvilin.proxima.R;
import com.zenvilin.proxima.factories.ProxApplication;

public class IntroActivity extends ProxActivity  {

    ImageSwitcher mPic;
    TextSwitcher mTitle;
    TextSwitcher mDesc;
    int[] mIdTitles;
    int[] mIdDesc;
    int[] mIdImgs;
    int[] mIdDots;
    /**
     * Index of the shown part, kept within 0–3 by the swipe handlers and used for the parallel
     * resource arrays and dot ids.
     */
    int mCurrentPart = 0;
    LinearLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        layout = (LinearLayout) findViewById(R.id.profilegloballayout);
        // The listener goes on the root layout, so a swipe anywhere on it that the children do not
        // consume changes the part.
        findViewById(R.id.profilegloballayout).setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeLeft() {
                mCurrentPart++;
                // Swiping left from the last part (3) wraps to the first (0).
                if(mCurrentPart > 3) mCurrentPart = 0;
                affichePartie(mCurrentPart);
            }
            @Override
            public void onSwipeRight() {
                mCurrentPart--;
                // Swiping right from the first part (0) wraps to the last (3).
                if(mCurrentPart < 0) mCurrentPart = 3;
                affichePartie(mCurrentPart);
            }

        });

        mPic = (ImageSwitcher)findViewById(R.id.image_intro);
        mTitle = (TextSwitcher)findViewById(R.id.text_intro_titre);
        mDesc = (TextSwitcher)findViewById(R.id.text_intro_desc);

        // The four arrays must stay the same length, matching the hard-coded 4 in affichePartie
        // and the wrap limits above.
        mIdTitles = new int[] { R.string.titre_intro_1, R.string.titre_intro_2, R.string.titre_intro_3, R.string.titre_intro_4, };
        mIdDesc = new int[] { R.string.texte_intro_1, R.string.texte_intro_2, R.string.texte_intro_3, R.string.texte_intro_4, };
        mIdImgs = new int[] {R.drawable.sprite_accueil_1,R.drawable.sprite_accueil_2,R.drawable.sprite_accueil_3,R.drawable.sprite_accueil_4 };

        mIdDots = new int[] { R.id.dot1, R.id.dot2, R.id.dot3, R.id.dot4 };

        final Context context = this;

        // A switcher needs its factory set before the first setText or setImageResource, and that
        // first call happens at the end of onCreate.
        mTitle.setFactory(() -> {
            TextView textView = new TextView(context);
            textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            // The dimension is already in pixels, so the size is applied as pixels to avoid
            // scaling it twice.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_intro_titre));
            textView.setTextColor(getResources().getColor(R.color.black));
            return textView;
        });
        mTitle.setInAnimation(AnimationUtils.loadAnimation(this,
                android.R.anim.fade_in));
        mTitle.setOutAnimation(AnimationUtils.loadAnimation(this,
                android.R.anim.fade_out));

        mDesc.setFactory(() -> {
            TextView textView = new TextView(context);
            textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            textView.setTextColor(getResources().getColor(R.color.black));
            return textView;
        });
        mDesc.setInAnimation(AnimationUtils.loadAnimation(this,
                android.R.anim.fade_in));
        mDesc.setOutAnimation(AnimationUtils.loadAnimation(this,
                android.R.anim.fade_out));

        mPic.setFactory(() -> {
            ImageView imageView = new ImageView(context);
            return imageView;
        });
        mPic.setInAnimation(AnimationUtils.loadAnimation(this,
                android.R.anim.fade_in));
        mPic.setOutAnimation(AnimationUtils.loadAnimation(this,
                android.R.anim.fade_out));

        // Shows part 0 with its dot filled on first display.
        affichePartie(mCurrentPart);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Finishing here means Back from login does not come back to the carousel.
     */
    public void onConnectPressed(View view) {
       Intent intent = new Intent(this, LoginActivity.class);
       startActivity(intent);
       finish();
    }

    public void onInscriptionPressed(View view) {
        Intent intent = new Intent(this, TermsOfUseActivity.class);
        // Tells the terms screen to continue into sign-up once the terms are accepted.
        intent.putExtra("redirect","inscription");
        startActivity(intent);
        finish();
    }

    void affichePartie(int part) {
        // Each pass sets all four dots: the one at the part index is filled and the others are
        // cleared.
        for(int i =0; i< 4; i++) {
            ImageView iv = ((ImageView)findViewById(mIdDots[i]));
            // The old drawable is removed before Glide loads the new one.
            iv.setImageDrawable(null);
            Glide.with(this).load((part==i)?R.drawable.dotfull:R.drawable.dotclear).apply(ProxApplication.optionsGlide).into(iv);

        }
        // A switcher fades out the old content and fades in the new content on each call.
        mPic.setImageResource(mIdImgs[part]);
        mTitle.setText(getResources().getString(mIdTitles[part]));
        mDesc.setText(getResources().getString(mIdDesc[part]));

    }
}
