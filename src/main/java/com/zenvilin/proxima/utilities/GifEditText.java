/*
 * An auto-complete text field that lets the keyboard commit GIF and PNG images, remembers the link
 * Uri of the latest one of each kind, and previews it with Glide in an optional ImageView supplied
 * through setImageViewer. Callers read the picks with the two getters and clear them with
 * eraseSelectedPicture. The rich-content support comes from wrapping the normal InputConnection so
 * that committed content reaches a callback that updates these fields. Choosing a dropdown
 * suggestion leaves the text untouched.
 */
package com.zenvilin.proxima.utilities;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;

import androidx.core.os.BuildCompat;
import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import com.bumptech.glide.Glide;

public class GifEditText extends AutoCompleteTextView {


    /**
     * Each commit sets only the field for its own type, so a GIF and a sticker can both be held
     * until eraseSelectedPicture clears them.
     */
    private Uri gifUriSelected = null;
    private Uri stickerUriSelected = null;

    private ImageView imageViewer = null;

    /**
     * Kept for Glide.with in the commit callback.
     */
    private Context context = null;

    public GifEditText(final Context context) {
        super(context);
        this.context = context;

    }

    public GifEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

    }

    public GifEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

    }

    public Uri getUriSelectedSticker() {
        return this.stickerUriSelected;
    }

    public Uri getUriSelectedGif() {
        return this.gifUriSelected;
    }

    /**
     * With forceMasquage false the Uris are cleared but the last preview stays on screen.
     */
    public void eraseSelectedPicture(boolean forceMasquage) {
        this.gifUriSelected = null;
        this.stickerUriSelected = null;
        if (forceMasquage && this.imageViewer != null) {
            this.imageViewer.setVisibility(View.INVISIBLE);
        }
    }

    public void setImageViewer(ImageView img) {
        this.imageViewer = img;
    }

    /**
     * Doing nothing here keeps the typed text when a suggestion is picked.
     */
    @Override
    protected void replaceText(final CharSequence text) {
        // noop
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        final InputConnection ic = super.onCreateInputConnection(editorInfo);
        // Tells the keyboard which mime types this field accepts; keyboards use this to decide
        // whether to offer images at all.
        EditorInfoCompat.setContentMimeTypes(editorInfo, new String[]{"image/gif", "image/png"});

        final InputConnectionCompat.OnCommitContentListener callback =
                new InputConnectionCompat.OnCommitContentListener() {
                    @Override
                    public boolean onCommitContent(InputContentInfoCompat inputContentInfo,
                                                   int flags, Bundle opts) {

                        // From API 25 a granted content Uri needs requestPermission before it can
                        // be read; if that fails the commit is refused by returning false.
                        if (BuildCompat.isAtLeastNMR1() && (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                            try {
                                inputContentInfo.requestPermission();
                            } catch (Exception e) {
                                return false;
                            }
                        }

                        // Only the first mime type of the description decides the kind; content of
                        // any other type is ignored, yet the method still returns true.
                        if (inputContentInfo != null && inputContentInfo.getDescription() != null && inputContentInfo.getDescription().getMimeTypeCount() > 0) {
                            if (inputContentInfo.getDescription().getMimeType(0).equals("image/gif")) {
                                gifUriSelected = inputContentInfo.getLinkUri();
                                if (imageViewer != null && context != null) {
                                    // Only the GIF path makes the viewer visible, so a sticker
                                    // shows only if the viewer is already visible.
                                    imageViewer.setVisibility(View.VISIBLE);
                                    Glide.with(context).load(gifUriSelected).into(imageViewer);
                                }
                            } else if (inputContentInfo.getDescription().getMimeType(0).equals("image/png")) {
                                stickerUriSelected = inputContentInfo.getLinkUri();
                                if (imageViewer != null && context != null) {
                                    Glide.with(context).load(stickerUriSelected).into(imageViewer);
                                }
                            }
                        }


                        return true;
                    }
                };

        // The wrapper routes commitContent calls from the keyboard to the callback and passes
        // every other call through to ic.
        return InputConnectionCompat.createWrapper(ic, editorInfo, callback);
    }
}
