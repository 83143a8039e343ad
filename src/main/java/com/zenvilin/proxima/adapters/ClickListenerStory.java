/*
 * Callback that receives a tapped Story together with the tapped view.
 */
package com.zenvilin.proxima.adapters;

import android.view.View;

import com.zenvilin.proxima.entities.Story;

public interface ClickListenerStory {
    void executer(Story p, View view);
}
