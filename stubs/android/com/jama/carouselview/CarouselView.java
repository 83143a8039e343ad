/*
 * Stand-in for the CarouselView library (com.jama.carouselview), which no package registry
 * reachable here serves. It has only the members the app calls and does the real work: show()
 * inflates the item layout setResource names setSize times into a horizontal row that pages one
 * item at a time, calls the listener's onBindView(view, position) for each, shows a dot per item
 * and, with setAutoPlay(true), turns the pages every setAutoPlayDelay milliseconds.
 */
package com.jama.carouselview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.jama.carouselview.enums.IndicatorAnimationType;
import com.jama.carouselview.enums.OffsetType;

/**
 * Every page move, whether from a release, a fling or the autoplay timer, goes through
 * allerALaPage. It clamps the page into 0..size−1, scrolls to page × width and relights the dots.
 * The timer runs only while the view is attached and holds two or more items. After each turn it
 * reposts itself, wrapping from the last page back to the first.
 */
public class CarouselView extends FrameLayout {

    private static final int DELAI_DEFAUT_MS = 3500;
    private static final int COULEUR_POINT = Color.argb(0x80, 0xFF, 0xFF, 0xFF);
    private static final int COULEUR_POINT_COURANT = Color.WHITE;

    private final HorizontalScrollView defilement;
    private final LinearLayout rangee;
    private final LinearLayout indicateur;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private int taille = 0;
    private int ressource = 0;
    private boolean indicateurCache = false;
    private boolean autoPlay = false;
    private int autoPlayDelay = DELAI_DEFAUT_MS;
    private IndicatorAnimationType indicatorAnimationType = IndicatorAnimationType.SLIDE;
    private OffsetType offsetType = OffsetType.START;
    private CarouselViewListener listener;
    private int pageCourante = 0;

    private final Runnable pageSuivante = new Runnable() {
        @Override
        public void run() {
            if (taille > 1)
                allerALaPage((pageCourante + 1) % taille, true);
            planifieAutoPlay();
        }
    };

    public CarouselView(Context context) {
        this(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CarouselView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        defilement = new HorizontalScrollView(context) {
            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                boolean traite = super.onTouchEvent(ev);
                int action = ev.getActionMasked();
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    // Page la plus proche au lâcher.
                    int largeur = getWidth();
                    if (largeur > 0)
                        allerALaPage(Math.round((float) getScrollX() / largeur), true);
                }
                return traite;
            }

            @Override
            public void fling(int velocityX) {
                // Un lancer tourne d'une page, sans glisser au-delà.
                int largeur = getWidth();
                if (largeur > 0) {
                    int base = Math.round((float) getScrollX() / largeur);
                    allerALaPage(velocityX > 0 ? base + 1 : base - 1, true);
                }
            }
        };
        defilement.setHorizontalScrollBarEnabled(false);
        defilement.setOverScrollMode(OVER_SCROLL_NEVER);
        rangee = new LinearLayout(context);
        rangee.setOrientation(LinearLayout.HORIZONTAL);
        defilement.addView(rangee, new HorizontalScrollView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(defilement, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        indicateur = new LinearLayout(context);
        indicateur.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams lpIndicateur = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lpIndicateur.bottomMargin = dp(8);
        addView(indicateur, lpIndicateur);
    }

    public void setSize(int size) {
        this.taille = Math.max(0, size);
    }

    public void setResource(int layoutRes) {
        this.ressource = layoutRes;
    }

    public void hideIndicator(boolean hide) {
        this.indicateurCache = hide;
        indicateur.setVisibility(hide ? GONE : VISIBLE);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        planifieAutoPlay();
    }

    public void setAutoPlayDelay(int delayMs) {
        this.autoPlayDelay = delayMs;
        planifieAutoPlay();
    }

    /**
     * The type is stored but never read, so the dots always just light the current page, unlike
     * the library, where it chooses how the indicator animates.
     */
    public void setIndicatorAnimationType(IndicatorAnimationType type) {
        this.indicatorAnimationType = type;
    }

    public void setCarouselOffset(OffsetType offsetType) {
        // Only START is drawn here, with each item a full carousel width wide; a CENTER offset is
        // stored but ignored, unlike the library, which centres items with their neighbours partly
        // showing.
        this.offsetType = offsetType;
    }

    public void setCarouselViewListener(CarouselViewListener listener) {
        this.listener = listener;
    }

    /**
     * Inflates and binds every item, then shows the first page.
     */
    public void show() {
        rangee.removeAllViews();
        indicateur.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int position = 0; position < taille; position++) {
            View item = inflater.inflate(ressource, rangee, false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(largeurPage(), ViewGroup.LayoutParams.MATCH_PARENT);
            rangee.addView(item, lp);
            if (listener != null)
                listener.onBindView(item, position);

            View point = new View(getContext());
            GradientDrawable rond = new GradientDrawable();
            rond.setShape(GradientDrawable.OVAL);
            point.setBackground(rond);
            LinearLayout.LayoutParams lpPoint = new LinearLayout.LayoutParams(dp(8), dp(8));
            lpPoint.leftMargin = dp(3);
            lpPoint.rightMargin = dp(3);
            indicateur.addView(point, lpPoint);
        }
        indicateur.setVisibility(indicateurCache || taille < 2 ? GONE : VISIBLE);
        pageCourante = 0;
        defilement.scrollTo(0, 0);
        majIndicateur();
        planifieAutoPlay();
    }

    private int largeurPage() {
        // OffsetType.START : une page occupe toute la largeur du carrousel.
        return getWidth() > 0 ? getWidth() : ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw && w > 0) {
            // Les items ajoutés avant la mise en page prennent maintenant la largeur réelle.
            post(() -> {
                for (int i = 0; i < rangee.getChildCount(); i++) {
                    View item = rangee.getChildAt(i);
                    ViewGroup.LayoutParams lp = item.getLayoutParams();
                    lp.width = getWidth();
                    item.setLayoutParams(lp);
                }
                defilement.scrollTo(pageCourante * getWidth(), 0);
            });
        }
    }

    private void allerALaPage(int page, boolean anime) {
        if (taille == 0)
            return;
        pageCourante = Math.max(0, Math.min(taille - 1, page));
        int x = pageCourante * defilement.getWidth();
        if (anime)
            defilement.smoothScrollTo(x, 0);
        else
            defilement.scrollTo(x, 0);
        majIndicateur();
    }

    /** SLIDE : le point de la page montrée s'allume. */
    private void majIndicateur() {
        for (int i = 0; i < indicateur.getChildCount(); i++) {
            GradientDrawable rond = (GradientDrawable) indicateur.getChildAt(i).getBackground();
            rond.setColor(i == pageCourante ? COULEUR_POINT_COURANT : COULEUR_POINT);
        }
    }

    private void planifieAutoPlay() {
        handler.removeCallbacks(pageSuivante);
        if (autoPlay && taille > 1 && isAttachedToWindow())
            handler.postDelayed(pageSuivante, autoPlayDelay);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        planifieAutoPlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(pageSuivante);
        super.onDetachedFromWindow();
    }

    private int dp(int valeur) {
        return Math.round(valeur * getResources().getDisplayMetrics().density);
    }
}
