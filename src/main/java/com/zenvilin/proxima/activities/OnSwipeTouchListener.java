/*
 * A GestureDetector is fed every touch through onTouch, and its inner listener turns a mainly
 * horizontal fling into a call to onSwipeRight or onSwipeLeft, empty hooks that screens override.
 */
package com.zenvilin.proxima.activities;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reconnaît un balayage horizontal et appelle onSwipeLeft / onSwipeRight, que les écrans
 * redéfinissent.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    /**
     * Both limits must be strictly exceeded: distance in pixels, fling speed in pixels per second.
     */
    private static final int SEUIL_DISTANCE = 100;
    private static final int SEUIL_VITESSE = 100;

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Sans true ici, le détecteur ne reçoit pas la suite du geste.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null || e2 == null)
                return false;
            float dx = e2.getX() - e1.getX();
            float dy = e2.getY() - e1.getY();
            // For dx = -150, dy = 40 and velocityX = -800, the move is mostly horizontal and beats
            // both limits, so onSwipeLeft runs; dx = 90, or a steeper dy = 160, is ignored.
            if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > SEUIL_DISTANCE && Math.abs(velocityX) > SEUIL_VITESSE) {
                if (dx > 0)
                    onSwipeRight();
                else
                    onSwipeLeft();
                // True consumes the fling; false lets it pass on.
                return true;
            }
            return false;
        }
    }
}
