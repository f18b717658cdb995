/*
 * Recolours the four compound drawables, in start, top, end, bottom order, and sets them back so
 * the button shows the tint.
 */
package com.belroren.mcommons.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Button whose compound drawables (icons beside the text) can be tinted with one colour.
 */
public class TintableCompoundDrawablesButton extends AppCompatButton {
    public TintableCompoundDrawablesButton(Context context) {
        super(context);
    }

    public TintableCompoundDrawablesButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintableCompoundDrawablesButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCompoundDrawableTint(int color) {
        Drawable[] drawables = getCompoundDrawablesRelative();
        for (int i = 0; i < drawables.length; i++) {
            if (drawables[i] != null) {
                // mutate gives this button its own drawable state, so the filter does not recolour
                // other views using the same resource.
                drawables[i] = drawables[i].mutate();
                // SRC_IN keeps each icon's shape and alpha and replaces its colours with the given
                // one.
                drawables[i].setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            }
        }
        setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
    }
}
