/*
 * Callback for a Publication row: executer handles a tap on view v, and share handles sharing it.
 */
package com.zenvilin.proxima.adapters;

import android.view.View;

import com.zenvilin.proxima.entities.Publication;

public interface ClickListenerPublication {
    void executer(Publication p,View v);
    void share(Publication p, android.view.View view);
}
