/*
 * Draws a vertical gradient through the COLORS stops and turns touches on it into a colour.
 * onSizeChanged fits the bar inside the view, inset by the marker stroke width, builds the
 * gradient shader and renders it into an off-screen bitmap. onTouchEvent reads the touched pixel
 * from that bitmap instead of working out the gradient, then stores the position and colour, tells
 * the listener and redraws. onDraw paints the bar with the same shader, plus a marker band at the
 * stored position.
 */
package com.coins.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical colour bar (white, the hues, black from top to bottom). Touching or sliding along it
 * picks the colour under the finger and reports it to the OnColorChangeListener.
 */
public class VerticalSlideColorPicker extends View {

    public interface OnColorChangeListener {
        void onColorChange(int selectedColor);
    }

    /**
     * No stop positions are passed to LinearGradient, so these stops are spread evenly; red sits
     * at both ends of the hue run.
     */
    public static final int[] COLORS = {Color.WHITE, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.RED, Color.BLACK};

    public final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF barRect = new RectF();
    public Bitmap barBitmap;
    public OnColorChangeListener onColorChangeListener;
    /**
     * Black until the first touch; a selectedY of -1 means no marker has been drawn yet.
     */
    public int selectedColor = Color.BLACK;
    public float selectedY = -1;

    public VerticalSlideColorPicker(Context context) {
        this(context, null);
    }

    public VerticalSlideColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setColor(Color.DKGRAY);
        // The stroke is 2dp in pixels; it also sets the bar inset and half the marker band height
        // (two stroke widths).
        markerPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        onColorChangeListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bitmap.createBitmap throws on a zero size, so the bitmap stays null here and
        // onTouchEvent ignores touches until a real size arrives.
        if (w <= 0 || h <= 0) {
            return;
        }
        float inset = markerPaint.getStrokeWidth();
        barRect.set(inset, inset, w - inset, h - inset);
        barPaint.setShader(new LinearGradient(0, barRect.top, 0, barRect.bottom, COLORS, null, Shader.TileMode.CLAMP));
        // The bitmap matches the full view size, so touch coordinates index it directly.
        barBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(barBitmap).drawRect(barRect, barPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(barRect, barPaint);
        if (selectedY >= 0) {
            canvas.drawRect(barRect.left, selectedY - markerPaint.getStrokeWidth() * 2,
                    barRect.right, selectedY + markerPaint.getStrokeWidth() * 2, markerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (barBitmap == null) {
            return false;
        }
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            // y is clamped to [top, bottom - 1] so the pixel read stays inside the painted bar; a
            // drag above the view picks the top row, which is white.
            float y = Math.max(barRect.top, Math.min(barRect.bottom - 1, event.getY()));
            selectedY = y;
            // The cast truncates the row, so y 120.7 reads row 120 of the middle column.
            selectedColor = barBitmap.getPixel(barBitmap.getWidth() / 2, (int) y);
            if (onColorChangeListener != null) {
                onColorChangeListener.onColorChange(selectedColor);
            }
            invalidate();
            return true;
        }
        // Other actions, such as ACTION_CANCEL, get View's default handling.
        return super.onTouchEvent(event);
    }
}
