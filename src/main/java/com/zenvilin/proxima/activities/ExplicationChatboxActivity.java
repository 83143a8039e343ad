/*
 * Explains the chatbox with a fixed image, records that the explanation was seen, and its Next
 * handler opens the country chatbox screen.
 */
package com.zenvilin.proxima.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zenvilin.proxima.R;
import com.zenvilin.proxima.factories.ConfigFactory;

public class ExplicationChatboxActivity  extends ProxActivity {


    private ImageView imageActivite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explication_chatbox);
        imageActivite = (ImageView) findViewById(R.id.image_activite);
        Glide.with(this).load(R.drawable.chatbox_popup).into(imageActivite);
        // The seen flag is stored on creation, whether or not the user goes on.
        ConfigFactory.getInstance().setExplicationChatboxVue();

    }

    public void gotoSuivant(View view) {
        // This screen stays in the back stack under the chatbox screen.
        Intent intent = new Intent(this, ChatboxPaysActivity.class);
        startActivity(intent);
    }
}
