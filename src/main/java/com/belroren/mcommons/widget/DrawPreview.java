package com.belroren.mcommons.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Shows a saved signature image; a tap on it opens the signature pad.
 */
public class DrawPreview extends AppCompatImageView {
    public DrawPreview(Context context) {
        super(context);
    }

    public DrawPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
