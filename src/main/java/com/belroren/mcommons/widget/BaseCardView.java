/*
 * Draws a status strip, icon and label on top of a CardView after its children, so they sit over
 * the content. The setters store a value and call invalidate, and dispatchDraw lays the three out
 * from the card's right edge leftward using density-scaled sizes; setStatusColor colours both the
 * strip and the label.
 */
package com.belroren.mcommons.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

/**
 * Card with a status: a coloured strip along its left edge, and an optional status label and
 * status icon in its top right corner, drawn over the card's content.
 */
public class BaseCardView extends CardView {
    public int statusColor = Color.TRANSPARENT;
    public CharSequence statusLabel;
    public Drawable statusIcon;
    public final Paint stripPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Until setStatusColor is called this paint keeps Paint's default black, so a label set first
     * is drawn black; setting Color.TRANSPARENT hides the label as well as the strip.
     */
    public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float density;

    public BaseCardView(Context context) {
        this(context, null);
    }

    public BaseCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        labelPaint.setTextSize(12 * density);
        labelPaint.setTextAlign(Paint.Align.RIGHT);
        setWillNotDraw(false);
    }

    public void setStatusColor(int color) {
        statusColor = color;
        stripPaint.setColor(color);
        labelPaint.setColor(color);
        invalidate();
    }

    /**
     * Resource id 0 clears the label, since 0 is never a valid resource id; the icon setter below
     * follows the same rule.
     */
    public void setStatusLabel(int labelRes) {
        setStatusLabel(labelRes == 0 ? null : getContext().getString(labelRes));
    }

    public void setStatusLabel(CharSequence label) {
        statusLabel = label;
        invalidate();
    }

    public void setStatusIcon(int iconRes) {
        setStatusIcon(iconRes == 0 ? null : ContextCompat.getDrawable(getContext(), iconRes));
    }

    public void setStatusIcon(Drawable icon) {
        statusIcon = icon;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int width = getWidth();
        // With density 2, margin is 16 px, the strip is 8 px wide and the icon is 32 px square,
        // its right edge 16 px from the card's right edge.
        float margin = 8 * density;
        if (statusColor != Color.TRANSPARENT) {
            canvas.drawRect(0, 0, 4 * density, getHeight(), stripPaint);
        }
        float right = width - margin;
        if (statusIcon != null) {
            int size = (int) (16 * density);
            int left = (int) (right - size);
            statusIcon.setBounds(left, (int) margin, left + size, (int) margin + size);
            statusIcon.draw(canvas);
            // The label then ends half a margin left of the icon (8 px at density 2); without an
            // icon it ends one margin from the edge.
            right = left - margin / 2;
        }
        if (statusLabel != null && statusLabel.length() > 0) {
            // ascent is negative, so a baseline at margin minus ascent puts the top of the text at
            // margin, level with the icon's top.
            canvas.drawText(statusLabel.toString(), right, margin - labelPaint.ascent(), labelPaint);
        }
    }
}
