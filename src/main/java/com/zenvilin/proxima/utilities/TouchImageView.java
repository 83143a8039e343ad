/*
 * Shows a drawable through an image matrix that a pinch scales between 1 and ZOOM_MAX around the
 * fingers' focus point, and that one finger pans once zoomed in. ajusteAuCadre resets the matrix
 * and zoom to a centred fit each time the drawable or the view size changes. Every pinch or pan
 * step changes matrice, then calls borne to pull the image back into place, then setImageMatrix to
 * apply it. The touch handler and the scale listener share zoom and matrice: zoom is the scale on
 * top of the fitted one, and above 1 it allows panning and keeps the parent from taking the
 * gesture.
 */
package com.zenvilin.proxima.utilities;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image plein écran qu'on agrandit en pinçant (jusqu'à ZOOM_MAX fois) et qu'on déplace d'un doigt
 * une fois agrandie. L'image est d'abord ajustée et centrée dans la vue, et n'en sort jamais.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float ZOOM_MAX = 4f;

    /** Non final : setImageDrawable peut être appelé par le constructeur parent avant son init. */
    private Matrix matrice;
    /**
     * Scale relative to the fitted image: 1 means fitted, and panning and the parent lock only
     * apply above 1.
     */
    private float zoom = 1f;
    private ScaleGestureDetector detecteurZoom;
    private final PointF dernierPoint = new PointF();
    private final PointF pointDepart = new PointF();
    /**
     * True while dernierPoint holds a usable previous position for a one-finger pan. It is cleared
     * when a finger is added or lifted, so the next move starts from where the finger is.
     */
    private boolean glisse = false;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        matrice = new Matrix();
        detecteurZoom = new ScaleGestureDetector(context, new EcouteurZoom());
        // With the MATRIX scale type the view draws with whatever matrix setImageMatrix gives it.
        // At this point the view usually has no size yet, so ajusteAuCadre returns at once and
        // onSizeChanged makes the first real fit.
        setScaleType(ScaleType.MATRIX);
        ajusteAuCadre();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        ajusteAuCadre();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        ajusteAuCadre();
    }

    /** Image entière, centrée, zoom remis à 1. */
    private void ajusteAuCadre() {
        // Returns early while the parent constructor is still running; a later call does the fit.
        if (matrice == null)
            return;
        Drawable d = getDrawable();
        int largeurVue = getWidth(), hauteurVue = getHeight();
        // A drawable without intrinsic size, or a view not yet laid out, leaves nothing to fit, so
        // the current matrix is kept.
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || largeurVue == 0 || hauteurVue == 0)
            return;
        // Takes the smaller ratio so the whole image fits. A 2000x1000 image in a 1000x1000 view
        // gives 0.5, so it is drawn at 1000x500 and then moved down (1000 - 500) / 2 = 250.
        float echelle = Math.min((float) largeurVue / d.getIntrinsicWidth(), (float) hauteurVue / d.getIntrinsicHeight());
        zoom = 1f;
        matrice.setScale(echelle, echelle);
        matrice.postTranslate((largeurVue - d.getIntrinsicWidth() * echelle) / 2f, (hauteurVue - d.getIntrinsicHeight() * echelle) / 2f);
        setImageMatrix(matrice);
    }

    /** Recentre ce qui est plus petit que la vue et colle aux bords ce qui la dépasse. */
    private void borne() {
        Drawable d = getDrawable();
        if (d == null)
            return;
        // Maps the drawable's own bounds through the current matrix to find where the image now
        // lies on screen.
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrice.mapRect(r);
        matrice.postTranslate(decalage(r.left, r.right, getWidth()), decalage(r.top, r.bottom, getHeight()));
    }

    /**
     * Shift along one axis for an image spanning debut..fin in a view taille pixels long. If the
     * image fits, the shift centres it. If it overflows, the shift closes any gap at the start or
     * the end. Example: span 100..300 in 1000 gives 400 - 100 = 300, so the image ends at
     * 400..600. Span 50..1550 in 1000 gives -50, so it starts flush at 0.
     */
    private static float decalage(float debut, float fin, int taille) {
        if (fin - debut <= taille)
            return (taille - (fin - debut)) / 2f - debut;
        if (debut > 0)
            return -debut;
        if (fin < taille)
            return taille - fin;
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so isInProgress is up to date for the move branch
        // below.
        detecteurZoom.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dernierPoint.set(event.getX(), event.getY());
                pointDepart.set(event.getX(), event.getY());
                glisse = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning happens only with one finger and no pinch in progress. During a pinch
                // the scale listener moves the image instead.
                if (event.getPointerCount() == 1 && !detecteurZoom.isInProgress()) {
                    // Après un pincement, le doigt restant repart d'ici sans saut.
                    if (!glisse) {
                        dernierPoint.set(event.getX(), event.getY());
                        glisse = true;
                    }
                    if (zoom > 1f) {
                        matrice.postTranslate(event.getX() - dernierPoint.x, event.getY() - dernierPoint.y);
                        borne();
                        setImageMatrix(matrice);
                    }
                    dernierPoint.set(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // Adding or lifting a finger can change which pointer getX reports. Clearing
                // glisse makes the next single-finger move reset dernierPoint instead of jumping.
                glisse = false;
                break;
            case MotionEvent.ACTION_UP:
                glisse = false;
                // Counts as a tap only if the finger ended less than 10 px from where it went down
                // on both axes; a pan of 10 px or more is no click.
                if (Math.abs(event.getX() - pointDepart.x) < 10 && Math.abs(event.getY() - pointDepart.y) < 10)
                    performClick();
                break;
            case MotionEvent.ACTION_CANCEL:
                glisse = false;
                break;
            default:
                break;
        }
        // Agrandie, l'image garde ses gestes au lieu de les laisser au parent.
        if (zoom > 1f && getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        // The event is always consumed, so the view keeps getting the rest of the gesture even at
        // zoom 1.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private class EcouteurZoom extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Clamps the product to the range 1 to ZOOM_MAX. At zoom 3.5 a factor of 1.5 gives 4,
            // so the matrix is scaled by only 4 / 3.5. At zoom 1 a pinch-in gives a factor of 1
            // and leaves the image as it is.
            float nouveauZoom = Math.max(1f, Math.min(ZOOM_MAX, zoom * detector.getScaleFactor()));
            float facteur = nouveauZoom / zoom;
            zoom = nouveauZoom;
            matrice.postScale(facteur, facteur, detector.getFocusX(), detector.getFocusY());
            borne();
            setImageMatrix(matrice);
            return true;
        }
    }
}
