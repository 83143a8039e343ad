/*
 * Moderation actions for publications, stories, groups and users all follow the same steps. A
 * moderation web service object is built and called on the IO scheduler, a toast is shown on the
 * main thread only when wsHasSucceeded reports success, and any error is dropped by an empty
 * consumer. Marking an item as seen is public and acts on the item passed in. Deactivation is
 * private and is reached only through the displayBox dialogs, which require a reason of at least
 * five characters after trimming. These dialogs take the target from shared singletons at
 * confirmation time rather than from a parameter.
 */
package com.zenvilin.proxima.utilities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvilin.proxima.R;
import com.zenvilin.proxima.activities.ProxActivity;
import com.zenvilin.proxima.buffers.CurrentPublication;
import com.zenvilin.proxima.buffers.GroupesBuffer;
import com.zenvilin.proxima.buffers.UserProfile;
import com.zenvilin.proxima.entities.Groupe;
import com.zenvilin.proxima.entities.Publication;
import com.zenvilin.proxima.entities.Story;
import com.zenvilin.proxima.entities.User;
import com.zenvilin.proxima.webservices.moderation.ModererGroupeWS;
import com.zenvilin.proxima.webservices.moderation.ModererPubWS;
import com.zenvilin.proxima.webservices.moderation.ModererStoryWS;
import com.zenvilin.proxima.webservices.moderation.ModererUserWS;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Has only static methods and no fields; the shared state it reads and writes lives in
 * CurrentPublication, GroupesBuffer and UserProfile.
 */
public class Admin {

    /**
     * Sends the reason with the flags true then false, while the mark-as-seen calls pass a null
     * reason, false and the caller's garderSignalable. A failure shows nothing.
     */
    private static void moderationDesactiverPublication(Publication publication, String message, ProxActivity proxActivity) {
        // This method and the mark-as-seen actions for publications and users reset the comment
        // moderation flag as soon as they are called, before the request runs; the other actions
        // leave it as it is.
        CurrentPublication.getInstance().modeModerationCommentaire = false;

        Observable.fromCallable(() -> {
            ModererPubWS ws = new ModererPubWS(null, publication.pubId, message,true, false);
            ws.call();
            return ws;
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(ws -> {
            if (ws.wsHasSucceeded())
                Toast.makeText(proxActivity, R.string.pub_desactivee_point, Toast.LENGTH_LONG).show();
        }, throwable -> {});
    }

    /**
     * Keeps the publication. garderSignalable is passed through to the service, and buttonOrigine,
     * if not null, is hidden only after the server reports success, so a failed call leaves it
     * visible for another try.
     */
    public static void moderationMarquerPublicationVue(Publication publication, ProxActivity proxActivity, View buttonOrigine, boolean garderSignalable) {
        CurrentPublication.getInstance().modeModerationCommentaire = false;

        Observable.fromCallable(() -> {
            ModererPubWS ws = new ModererPubWS(null, publication.pubId,null, false, garderSignalable);
            ws.call();
            return ws;
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(ws -> {
            if (ws.wsHasSucceeded()) {
                Toast.makeText(proxActivity, R.string.publication_conservee, Toast.LENGTH_LONG).show();
                if (buttonOrigine != null)
                    buttonOrigine.setVisibility(View.INVISIBLE);
            }
        }, throwable -> {});
    }

    /**
     * Builds a dialog with a single-line text field for the deactivation reason of the publication
     * CurrentPublication holds. root is the id of a view in proxActivity; it serves only as the
     * parent for inflating the layout, which is not attached to it.
     */
    public static void displayBoxDesactivationPublication(ProxActivity proxActivity, int root, View boutonOrigine) {
        AlertDialog.Builder alert;
        // A one-element array lets the listeners, which are created before the dialog exists,
        // reach the dialog assigned after show. An inner class or lambda can capture only an
        // effectively final local.
        final AlertDialog[] dialogue = new AlertDialog[1];
        final EditText input;
        alert = new AlertDialog.Builder(proxActivity);
        alert.setTitle(R.string.desactivation_publication);

        View viewInflated = LayoutInflater.from(proxActivity).inflate(R.layout.text_input_alert, (ViewGroup) proxActivity.findViewById(root), false);
        input = (EditText) viewInflated.findViewById(R.id.input);
        input.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setSingleLine(true);
        //Clic sur "Enter"
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // A trimmed length under five is rejected with a toast and the dialog stays
                    // open. For example, "  abc  " trims to "abc" (3) and is refused, while
                    // "spam!" (5) is accepted.
                    if (input.getText().toString().trim().length() < 5) {
                        Toast.makeText(proxActivity, R.string.vous_devez_saisir_raison_moderation, Toast.LENGTH_LONG).show();
                        return false;
                    }
                    else {
                        // dialogue[0] is set by show, which runs before the user can type, so it
                        // is filled here. The dialog closes before the request whatever its
                        // outcome, and the origin view is hidden at once rather than on success.
                        dialogue[0].dismiss();
                        moderationDesactiverPublication(CurrentPublication.getInstance().getPub(), input.getText().toString().trim(), proxActivity);
                        if (boutonOrigine != null)
                            boutonOrigine.setVisibility(View.INVISIBLE);
                        return true;
                    }
                }
                return false;
            }
        });
        alert.setView(viewInflated);
        // Kept in a variable so the same validation serves both the builder's positive button and
        // the override installed after show.
        final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (input.getText().toString().trim().length() < 5) {
                    Toast.makeText(proxActivity, R.string.vous_devez_saisir_raison_moderation, Toast.LENGTH_LONG).show();
                }
                else {
                    dialog.dismiss();
                    moderationDesactiverPublication(CurrentPublication.getInstance().getPub(), input.getText().toString().trim(), proxActivity);
                    if (boutonOrigine != null)
                        boutonOrigine.setVisibility(View.INVISIBLE);
                }
            }
        };
        alert.setPositiveButton(android.R.string.ok, okListener);
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();// Canceled.
            }
        });
        dialogue[0] = alert.show();
        // Replaces the positive button's click handling once show has created the button. The
        // builder's own handling closes the dialog after every click, so without this override a
        // too-short reason would still close it.
        dialogue[0].getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(b -> okListener.onClick(dialogue[0], DialogInterface.BUTTON_POSITIVE));
    }


    /**
     * Works like the publication version but goes through ModererStoryWS and leaves
     * modeModerationCommentaire unchanged; the success toast reuses the publication string.
     */
    public static void moderationMarquerStoryVue(Story story, ProxActivity proxActivity, View buttonOrigine, boolean garderSignalable) {
        Observable.fromCallable(() -> {
            ModererStoryWS ws = new ModererStoryWS(null, story.pubId,null, false, garderSignalable);
            ws.call();
            return ws;
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(ws -> {
            if (ws.wsHasSucceeded()) {
                Toast.makeText(proxActivity, R.string.publication_conservee, Toast.LENGTH_LONG).show();
                if (buttonOrigine != null)
                    buttonOrigine.setVisibility(View.INVISIBLE);
            }
        }, throwable -> {});
    }

    /**
     * Deactivates the story with the given reason; it is called only from
     * displayBoxDesactivationStory.
     */
    private static void moderationDesactiverStory(Story story, String message, ProxActivity proxActivity) {
        Observable.fromCallable(() -> {
            ModererStoryWS ws = new ModererStoryWS(null, story.pubId, message, true, false);
            ws.call();
            return ws;
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(ws -> {
            if (ws.wsHasSucceeded())
                Toast.makeText(proxActivity, R.string.pub_desactivee_point, Toast.LENGTH_LONG).show();
        }, throwable -> {});
    }

    /**
     * Follows the same dialog flow as displayBoxDesactivationPublication, except that the target
     * is the story held by CurrentPublication.
     */
    public static void displayBoxDesactivationStory(ProxActivity proxActivity, int root, View boutonOrigine) {
        AlertDialog.Builder alert;
        final AlertDialog[] dialogue = new AlertDialog[1];
        final EditText input;
        alert = new AlertDialog.Builder(proxActivity);
        alert.setTitle(R.string.desactivation_publication);

        View viewInflated = LayoutInflater.from(proxActivity).inflate(R.layout.text_input_alert, (ViewGroup) proxActivity.findViewById(root), false);
        input = (EditText) viewInflated.findViewById(R.id.input);
        input.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setSingleLine(true);

        //Clic sur "Enter"
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (input.getText().toString().trim().length() < 5) {
                        Toast.makeText(proxActivity, R.string.vous_devez_saisir_raison_moderation, Toast.LENGTH_LONG).show();
                        return false;
                    }
                    else {
                        dialogue[0].dismiss();
                        // The story is read from CurrentPublication when the reason is confirmed,
                        // so it must still be the one the dialog was opened for.
                        moderationDesactiverStory(CurrentPublication.getInstance().getStory(), input.getText().toString().trim(), proxActivity);
                        if (boutonOrigine != null)
                            boutonOrigine.setVisibility(View.INVISIBLE);
                        return true;
                    }
                }
                return false;
            }
        });
        alert.setView(viewInflated);
        final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (input.getText().toString().trim().length() < 5) {
                    Toast.makeText(proxActivity, R.string.vous_devez_saisir_raison_moderation, Toast.LENGTH_LONG).show();
                }
                else {
                    dialog.dismiss();
                    moderationDesactiverStory(CurrentPublication.getInstance().getStory(), input.getText().toString().trim(), proxActivity);
                    if (boutonOrigine != null)
                        boutonOrigine.setVisibility(View.INVISIBLE);
                }
            }
        };
        alert.setPositiveButton(android.R.string.ok, okListener);
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();// Canceled.
            }
        });
        dialogue[0] = alert.show();
        // The same override as in the publication dialog, which keeps this dialog open while the
        // reason is shorter than five characters.
        dialogue[0].getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(b -> okListener.onClick(dialogue[0], DialogInterface.BUTTON_POSITIVE));
    }


    /**
     * Keeps a group through ModererGroupeWS using its groupeId; the caller's view is hidden only
     * after the server reports success.
     */
    public static void moderationMarquerGroupeVue(Groupe groupe, ProxActivity proxActivity, View buttonOrigine, boolean garderSignalable) {
        Observable.fromCallable(() -> {
            ModererGroupeWS ws = new ModererGroupeWS(null, groupe.groupeId,null, false, garderSignalable);
            ws.call();
            return ws;
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(ws -> {
            if (ws.wsHasSucceeded()) {
                Toast.makeText(proxActivity, R.string.groupe_conserve, Toast.LENGTH_LONG).show();
                if (buttonOrigine != null)
                    buttonOrigine.setVisibility(View.INVISIBLE);
            }
        }, throwable -> {});
    }

    /**
     * On success the toast shows the generic ok string rather than a deactivation message.
     */
    private static void moderationDesactiverGroupe(Groupe groupe, String message, ProxActivity proxActivity) {
        Observable.fromCallable(() -> {
            ModererGroupeWS ws = new ModererGroupeWS(null, groupe.groupeId, message, true, false);
            ws.call();
            return ws;
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(ws -> {
            if (ws.wsHasSucceeded())
                Toast.makeText(proxActivity, R.string.ok, Toast.LENGTH_LONG).show();
        }, throwable -> {});
    }

    /**
     * The group version of the deactivation dialog, titled for groups. The target is
     * GroupesBuffer's current group, fetched when the reason is confirmed.
     */
    public static void displayBoxDesactivationGroupe(ProxActivity proxActivity, int root, View boutonOrigine) {
        AlertDialog.Builder alert;
        final AlertDialog[] dialogue = new AlertDialog[1];
        final EditText input;
        alert = new AlertDialog.Builder(proxActivity);
        alert.setTitle(R.string.desactivation_groupe);

        View viewInflated = LayoutInflater.from(proxActivity).inflate(R.layout.text_input_alert, (ViewGroup) proxActivity.findViewById(root), false);
        input = (EditText) viewInflated.findViewById(R.id.input);
        input.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setSingleLine(true);

        //Clic sur "Enter"
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (input.getText().toString().trim().length() < 5) {
                        Toast.makeText(proxActivity, R.string.vous_devez_saisir_raison_moderation, Toast.LENGTH_LONG).show();
                        return false;
                    }
                    else {
                        dialogue[0].dismiss();
                        moderationDesactiverGroupe(GroupesBuffer.getInstance().getCurrentGroupe(), input.getText().toString().trim(), proxActivity);
                        if (boutonOrigine != null)
                            boutonOrigine.setVisibility(View.INVISIBLE);
                        return true;
                    }
                }
                return false;
            }
        });
        alert.setView(viewInflated);
        final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (input.getText().toString().trim().length() < 5) {
                    Toast.makeText(proxActivity, R.string.vous_devez_saisir_raison_moderation, Toast.LENGTH_LONG).show();
                }
                else {
                    dialog.dismiss();
                    // Both the Done path and the OK path read the current group at this point, so
                    // a change to GroupesBuffer while the dialog is open changes which group is
                    // deactivated.
                    moderationDesactiverGroupe(GroupesBuffer.getInstance().getCurrentGroupe(), input.getText().toString().trim(), proxActivity);
                    if (boutonOrigine != null)
                        boutonOrigine.setVisibility(View.INVISIBLE);
                }
            }
        };
        alert.setPositiveButton(android.R.string.ok, okListener);
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();// Canceled.
            }
        });
        dialogue[0] = alert.show();
        dialogue[0].getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(b -> okListener.onClick(dialogue[0], DialogInterface.BUTTON_POSITIVE));
    }


    /**
     * Keeps a user through ModererUserWS keyed by user.id; like the publication version, it resets
     * modeModerationCommentaire first.
     */
    public static void moderationMarquerUserVue(User user, ProxActivity proxActivity, View buttonOrigine, boolean garderSignalable) {
        CurrentPublication.getInstance().modeModerationCommentaire = false;

        Observable.fromCallable(() -> {
            ModererUserWS ws = new ModererUserWS(null, user.id, null, false, garderSignalable);
            ws.call();
            return ws;
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(ws -> {
            if (ws.wsHasSucceeded()) {
                Toast.makeText(proxActivity, R.string.utiliseur_conserve, Toast.LENGTH_LONG).show();
                if (buttonOrigine != null)
                    buttonOrigine.setVisibility(View.INVISIBLE);
            }
        }, throwable -> {});
    }

    /**
     * Deactivates the user with the given reason and is called only from
     * displayBoxDesactivationUser. Unlike moderationMarquerUserVue, it leaves
     * modeModerationCommentaire as it is.
     */
    private static void moderationDesactiverUser(User user, String message, ProxActivity proxActivity) {
        Observable.fromCallable(() -> {
            ModererUserWS ws = new ModererUserWS(null, user.id, message, true, false);
            ws.call();
            return ws;
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(ws -> {
            if (ws.wsHasSucceeded())
                Toast.makeText(proxActivity, R.string.ok, Toast.LENGTH_LONG).show();
        }, throwable -> {});
    }

    /**
     * Deactivation dialog for the user whose profile UserProfile last recorded as viewed. The
     * validation, dismissal and hiding of boutonOrigine match the publication dialog.
     */
    public static void displayBoxDesactivationUser(ProxActivity proxActivity, int root, View boutonOrigine) {
        AlertDialog.Builder alert;
        final AlertDialog[] dialogue = new AlertDialog[1];
        final EditText input;
        alert = new AlertDialog.Builder(proxActivity);
        alert.setTitle(R.string.bannir_l_utilisateur);

        View viewInflated = LayoutInflater.from(proxActivity).inflate(R.layout.text_input_alert, (ViewGroup) proxActivity.findViewById(root), false);
        input = (EditText) viewInflated.findViewById(R.id.input);
        input.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setSingleLine(true);

        //Clic sur "Enter"
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (input.getText().toString().trim().length() < 5) {
                        Toast.makeText(proxActivity, R.string.vous_devez_saisir_raison_moderation, Toast.LENGTH_LONG).show();
                        return false;
                    }
                    else {
                        dialogue[0].dismiss();
                        // The user is fetched from UserProfile only here, on confirmation, and not
                        // when the dialog opens.
                        moderationDesactiverUser(UserProfile.getInstance().getLastUserProfileViewed(), input.getText().toString().trim(), proxActivity);
                        if (boutonOrigine != null)
                            boutonOrigine.setVisibility(View.INVISIBLE);
                        return true;
                    }
                }
                return false;
            }
        });
        alert.setView(viewInflated);
        final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (input.getText().toString().trim().length() < 5) {
                    Toast.makeText(proxActivity, R.string.vous_devez_saisir_raison_moderation, Toast.LENGTH_LONG).show();
                }
                else {
                    dialog.dismiss();
                    moderationDesactiverUser(UserProfile.getInstance().getLastUserProfileViewed(), input.getText().toString().trim(), proxActivity);
                    if (boutonOrigine != null)
                        boutonOrigine.setVisibility(View.INVISIBLE);
                }
            }
        };
        alert.setPositiveButton(android.R.string.ok, okListener);
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();// Canceled.
            }
        });
        dialogue[0] = alert.show();
        // The same post-show override as in the other dialogs, needed so that a reason under five
        // characters does not close the dialog.
        dialogue[0].getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(b -> okListener.onClick(dialogue[0], DialogInterface.BUTTON_POSITIVE));
    }
}
