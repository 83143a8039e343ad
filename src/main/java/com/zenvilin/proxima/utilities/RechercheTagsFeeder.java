/*
 * Fills a ViewGroup with clickable tag chips and tracks which tags the user has selected. Popular
 * tags are fetched once by GetPopularTagsWS on an IO thread and cached in a static array that
 * every instance shares. updateUI then rebuilds the chips from the logged-in user's tags and that
 * cache. Every chip goes through addTagToSelectablesOnes, which normalises the text, skips tags
 * already shown and records selections. Click listeners toggle both the colour and membership in
 * the selected set. Tags containing the filtered words are dropped from the popular and user
 * lists.
 */
package com.zenvilin.proxima.utilities;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvilin.proxima.R;
import com.zenvilin.proxima.activities.ProxActivity;
import com.zenvilin.proxima.buffers.UserProfile;
import com.zenvilin.proxima.webservices.tags.GetPopularTagsWS;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class RechercheTagsFeeder {

    /**
     * hashTagsPubs holds the selected tags and hashTagsCliquables every tag that has a chip; both
     * store normalised values.
     */
    public HashSet<String> hashTagsPubs = new HashSet<>();
    public HashSet<String> hashTagsCliquables = new HashSet<>();
    ViewGroup layoutTags = null;
    Typeface myTypeface = null;
    ProgressBar pb = null;
    View viewToDisplayOnClick = null;
    /**
     * Static, so once a fetch succeeds every instance reuses the list and no further fetch is
     * made.
     */
    static JSONArray listeTagsJson = null;
    private ProxActivity context;


    public RechercheTagsFeeder(ProxActivity p, ViewGroup l, Typeface t, ProgressBar pBar, View viewToDisplayOnClick) {
        this.context = p;
        this.layoutTags = l;
        this.myTypeface = t;
        this.pb = pBar;
        this.viewToDisplayOnClick = viewToDisplayOnClick;
    }

    /**
     * updateUI clears the shown-tag set and the views but not hashTagsPubs. User tags go in before
     * popular ones, so a duplicate keeps the user tag's selection state, and because each chip is
     * inserted at index 0, popular chips end up above user chips.
     */
    protected void updateUI(boolean add_tags_utilisateur, boolean preselect_tags_utilisateur, boolean show_confirmation_message) {
        hashTagsCliquables.clear();
        layoutTags.removeAllViews();

        if (add_tags_utilisateur) {
            peupleAvecMesTags(preselect_tags_utilisateur);
        }

        if (listeTagsJson != null) {

            JSONObject o = null;
            String tagcourant = null;
            try {
                for (int i = 0; i < listeTagsJson.length(); i++) {
                    o = listeTagsJson.getJSONObject(i);
                    // The value is unused, but an entry without "id" throws, which ends the loop
                    // and leaves the later entries out.
                    o.getString("id");
                    tagcourant = o.getString("tag").toLowerCase();
                    // A substring test, so a tag such as "essex" is dropped too.
                    if (!tagcourant.contains("porn") && !tagcourant.contains("sex") && !tagcourant.contains("p0rn")) {
                        addTagToSelectablesOnes(tagcourant, false, false, show_confirmation_message);
                    }
                }
            } catch (Exception e) {

                Log.d("rtf", "erreur lors peuplement populaires");
            }
        }


    }

    /**
     * mesTags is checked against the raw string before normalisation, so "#Sport" is preselected
     * only if mesTags holds exactly "#Sport".
     */
    public void peupleAvecListeTags(ArrayList<String> lTags, HashSet<String> mesTags) {


        if (lTags != null && lTags.size() > 0) {
            for (String s : lTags) {
                addTagToSelectablesOnes(s, (mesTags != null && mesTags.contains(s)), false, false);
            }
        }
    }

    public void peupleAvecTagsPopulaires(boolean add_tags_utilisateur, boolean preselect_tags_utilisateur) {
        if (listeTagsJson == null) {
            // The network call runs on an IO thread, and the result comes back on the main thread
            // before any view is touched.
            Observable.fromCallable(() -> {

                GetPopularTagsWS getPopularTagsWS = new GetPopularTagsWS(null);
                getPopularTagsWS.call();
                return getPopularTagsWS;
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            getPopularTagsWS -> {

                                if (pb != null) {
                                    pb.setVisibility(View.GONE);
                                }

                                // On failure nothing is cached, so the next call tries the fetch
                                // again. The error callback also hides the progress bar.
                                if (getPopularTagsWS.wsHasSucceeded()) {
                                    listeTagsJson = getPopularTagsWS.getRetourJson().getJSONArray("tags");
                                    updateUI(add_tags_utilisateur, preselect_tags_utilisateur, false);
                                }
                            },
                            throwable -> {
                                if (pb != null) {
                                    pb.setVisibility(View.GONE);
                                }
                                Log.d("rtf", "erreur lors chargement populaires", throwable);
                            }

                    );

        } else {
            if (pb != null) {
                pb.setVisibility(View.GONE);
            }
            // With a cached list the chips are built synchronously, without waiting on the
            // network.
            updateUI(add_tags_utilisateur, preselect_tags_utilisateur, false);
        }
    }

    private void peupleAvecMesTags(boolean preremplit) {


        // With no logged-in profile no user tags are added.
        if (UserProfile.getInstance().getLoggedUserProfile() == null)
            return;

        for (String s : UserProfile.getInstance().getLoggedUserProfile().tags) {

            s = s.toLowerCase();
            if (!s.contains("porn") && !s.contains("sex") && !s.contains("p0rn")) {
                addTagToSelectablesOnes(s, preremplit, false, false);
            }
        }
    }

    /**
     * Adds the tag as selected without a toast.
     */
    public void addTagBrut(String t) {
        if (pb != null) {
            pb.setVisibility(View.INVISIBLE);
        }
        addTagToSelectablesOnes(t, true, true, false);
    }

    public void addTagFromSearch(String t) {

        // The length check runs before normalisation, so "# a" passes (three characters after
        // trim) and becomes the one-letter tag "a".
        if (t != null && t.trim().length() >= 2) {
            addTagToSelectablesOnes(normaliseTag(t), true, true, true);
        }
    }


    private String normaliseTag(String t) {
        if (t == null) {
            return null;
        }
        // For example " #Java Script$ " becomes "javascript".
        return t.trim().replace(" ", "").replace("\t", "").replace("#", "").replace("$", "").toLowerCase();
    }

    private void addTagToSelectablesOnes(String valeurTag, boolean selectionne, boolean warn, boolean show_toaster) {

        // Deduplication uses the normalised value, so "#Java" and "java" share one chip.
        valeurTag = normaliseTag(valeurTag);

        if (!hashTagsCliquables.contains(valeurTag)) {
            hashTagsCliquables.add(valeurTag);
            TextView tagcourant = new TextView(context);
            tagcourant.setTypeface(myTypeface);
            tagcourant.setText(valeurTag);
            tagcourant.setTextSize(11f);

            LinearLayout l = new LinearLayout(context);
            // mêmes paramètres (et donc mêmes marges) pour le conteneur et le texte
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            l.setLayoutParams(layoutParams);
            l.setBackgroundResource(R.drawable.rounded_corners);
            // mutate gives this chip its own drawable, so setting its colour does not recolour
            // every chip built from the same resource.
            GradientDrawable drawable = (GradientDrawable) l.getBackground().mutate();
            layoutParams.setMargins(4, 4, 4, 4);
            tagcourant.setLayoutParams(layoutParams);
            l.addView(tagcourant);

            // The tag name is stored on the container so both the click listener and the
            // recolouring loop below can find which tag a view stands for.
            l.setTag(R.string.tagname, valeurTag);

            // valeurs à ajouter immédiatement
            if (!selectionne) {
                drawable.setColor(context.getResources().getColor(R.color.FondTagNonSelectionnee)); // déselectionné
            } else {
                drawable.setColor(context.getResources().getColor(R.color.FondTagSelectionne)); // selectionné
                hashTagsPubs.add(valeurTag);

                if (show_toaster) {
                    Toast.makeText(context, context.getString(R.string.tag_ajoute).replace("_TAG_", valeurTag), Toast.LENGTH_LONG).show();
                }
            }

            l.setClickable(true);
            // The listener keeps this chip's drawable. viewToDisplayOnClick appears when a tag is
            // selected and is hidden only when the last selected tag is removed.
            l.setOnClickListener(view -> {
                String tagname = (String) view.getTag(R.string.tagname);

                if (hashTagsPubs.contains(tagname)) {
                    drawable.setColor(context.getResources().getColor(R.color.FondTagNonSelectionnee)); // déselectionné

                    hashTagsPubs.remove(tagname);

                    if (viewToDisplayOnClick != null && hashTagsPubs.size() == 0) {
                        viewToDisplayOnClick.setVisibility(View.GONE);
                    }
                } else {
                    drawable.setColor(context.getResources().getColor(R.color.FondTagSelectionne)); // selectionné

                    if (viewToDisplayOnClick != null) {
                        viewToDisplayOnClick.setVisibility(View.VISIBLE);
                    }

                    hashTagsPubs.add(tagname);
                }
            });

            // Index 0 puts the newest chip first.
            layoutTags.addView(l, 0);
        } else {
            // An existing chip can only become selected here, never deselected. The toast is shown
            // only when show_toaster is set.
            if (selectionne) {
                hashTagsPubs.add(valeurTag);

                // colorier le tag existant
                for (int j = 0; j < this.layoutTags.getChildCount(); j++) {
                    // The cast requires every child of layoutTags to be a chip container built
                    // here, which holds because updateUI and this method are the only writers
                    // shown.
                    LinearLayout vueTagCourante = (LinearLayout) this.layoutTags.getChildAt(j);
                    if (vueTagCourante.getTag(R.string.tagname) != null && vueTagCourante.getTag(R.string.tagname).equals(valeurTag)) {
                        ((GradientDrawable) vueTagCourante.getBackground()).setColor(this.context.getResources().getColor(R.color.OrangeProx)); // selectionné
                    }
                }
                if (show_toaster) {
                    Toast.makeText(context, context.getString(R.string.tag_ajoute).replace("_TAG_", valeurTag), Toast.LENGTH_LONG).show();
                }

            }
        }
    }

}
