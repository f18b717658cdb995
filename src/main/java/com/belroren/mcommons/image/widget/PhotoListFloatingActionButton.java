/*
 * Extends the speed-dial button with inflated content that holds an inner FloatingActionButton.
 * The inner button's background tint can be set from the view's styleable attributes, and show and
 * hide toggle the whole view's visibility.
 */
package com.belroren.mcommons.image.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import app.commons.lib.photores.PhotoLayoutIds;
import app.commons.lib.photores.PhotoStyleableIds;
import app.commons.lib.photores.PhotoViewIds;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belroren.mcommons.widget.FabWithSpeedDial;

public class PhotoListFloatingActionButton extends FabWithSpeedDial {

    public PhotoListFloatingActionButton(final Context context) {
        super(context);
        // Passes a null attribute set, so no per-view XML value is available for the tint.
        applyAttributes(context, null, 0);
    }

    public PhotoListFloatingActionButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs, 0);
    }

    public PhotoListFloatingActionButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs, defStyleAttr);
    }

    /**
     * Each call inflates another copy of the content into this view, so it runs once per
     * constructor.
     */
    public final void applyAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
        LayoutInflater.from(context).inflate(PhotoLayoutIds.mcm_photo_list_fab_content, this, true);
        // Reads the styleable values from the XML set and defStyle; the TypedArray must be
        // recycled after use, as done below.
        final TypedArray attributes = context.obtainStyledAttributes(attrs, PhotoStyleableIds.PhotoListFloatingActionButton, defStyle, 0);
        // The inner button keeps its own default tint unless the attribute is present.
        if (attributes.hasValue(PhotoStyleableIds.PhotoListFloatingActionButton_backgroundTint)) {
            ColorStateList backgroundTint = attributes.getColorStateList(PhotoStyleableIds.PhotoListFloatingActionButton_backgroundTint);
            final FloatingActionButton fab = findViewById(PhotoViewIds.mcm_photo_fab);
            fab.setBackgroundTintList(backgroundTint);
        }
        attributes.recycle();
    }

    /** Shows the photo button. */
    public void show() {
        setVisibility(VISIBLE);
    }

    /** Hides the photo button. */
    public void hide() {
        // GONE also drops the view from layout, unlike INVISIBLE.
        setVisibility(GONE);
    }
}
