/*
 * Wraps a CreerStoryActivity so that its onBackPressed can be posted as a delayed Runnable,
 * closing the screen later.
 */
package com.zenvilin.proxima.activities;

class BackPressedRunnable implements Runnable {

    public BackPressedRunnable(final CreerStoryActivity activity) {
        this.activity = activity;
    }

    final CreerStoryActivity activity;

    @Override
    public void run() {
        activity.onBackPressed();
    }
}
