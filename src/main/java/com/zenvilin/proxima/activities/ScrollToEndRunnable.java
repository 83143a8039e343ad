/*
 * Scrolls the activity's message list to its last item; the chatbox posts it half a second after
 * new recent messages arrive.
 */
package com.zenvilin.proxima.activities;

class ScrollToEndRunnable implements Runnable {
    final ChatboxPaysActivity activity;

    ScrollToEndRunnable(final ChatboxPaysActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.recyclerView.getLayoutManager().scrollToPosition(activity.recyclerViewAdapter.getItemCount() - 1);
    }
}
