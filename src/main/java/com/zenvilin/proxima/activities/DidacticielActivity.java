/*
 * Shows a tutorial screen using the shared Didacticiel instance. If its resource is loaded, the
 * screen fills in the title and content text that are present and picks an animation by the
 * tutorial's prefix. After the tutorial's duration it then opens the tutorial's destination
 * intent. If the resource is not loaded, the screen leaves at once through the back action. The
 * delayed launch is queued on a Handler field, and onDestroy clears that Handler's queue.
 */
package com.zenvilin.proxima.activities;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenvilin.proxima.R;
import com.zenvilin.proxima.buffers.Didacticiel;

public class DidacticielActivity extends ProxActivity {

    TextView contenu;
    TextView titre;
    ImageView gif;
    /**
     * Holds the delayed launch of the destination, so onDestroy can drop it from this same
     * instance.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_didacticiel);
        titre = (TextView) findViewById(R.id.titre);
        contenu = (TextView) findViewById(R.id.contenu);
        gif = (ImageView) findViewById(R.id.gif);

        final Didacticiel didacticiel = Didacticiel.getInstance();
        // The title and content are each set only when non-null, so a missing one leaves the
        // layout's default text.
        if (didacticiel.isRessourceChargee()) {
            if (didacticiel.getTitre() != null) {
                titre.setText(didacticiel.getTitre());
            }
            if (didacticiel.getContenu() != null) {
                contenu.setText(didacticiel.getContenu());
            }
            // The prefix is compared with four known keys, and any other prefix falls back to the
            // loading animation, which "tuto_tops" also uses.
            if(didacticiel.getPrefixe().equals("tuto_search_feed"))
                 Glide.with(this).load(R.drawable.map_anim).into(gif);
            else if(didacticiel.getPrefixe().equals("tuto_tops"))
                Glide.with(this).load(R.drawable.gif_loading).into(gif);
            else if(didacticiel.getPrefixe().equals("tuto_tops_influenceurs"))
                Glide.with(this).load(R.drawable.tops_influenceurs_anim).into(gif);
            else if(didacticiel.getPrefixe().equals("tuto_mp"))
                Glide.with(this).load(R.drawable.mp_anim).into(gif);
            else  Glide.with(this).load(R.drawable.gif_loading).into(gif);
            // Bound to the main looper and cancelled in onDestroy: the destination opens after
            // getDureeMillis() unless this activity has been destroyed first, and this activity
            // stays in the back stack.
            handler.postDelayed(new Runnable()
                                      {
                                          @Override
                                          public void run() {
                                              startActivity(didacticiel.getDestinationIntent());
                                          }
                                      }
                    , didacticiel.getDureeMillis());
        } else {
            // Without a loaded resource nothing is shown or scheduled, and the back action leaves
            // the screen.
            super.onBackPressed();
        }

    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback and message, including the delayed
        // destination launch.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
