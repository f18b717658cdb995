/*
 * Records finger strokes into an off-screen bitmap that onDraw copies to the screen. onSizeChanged
 * creates the bitmap and its canvas, scaling in any earlier drawing; setBitmap and loadBitmap
 * either paint into that canvas or park the image until it exists; onTouchEvent builds a smoothed
 * path and commits it to the bitmap when the finger lifts.
 */
package com.belroren.mcommons.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Finger drawing canvas for signatures, black strokes on white. The drawing lives in bitmap,
 * painted through canvas; modified is set by any stroke, blank is cleared by it.
 */
public class DrawView extends View {
    public Bitmap bitmap;
    public Canvas canvas;
    public boolean modified;
    public boolean blank = true;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.DITHER_FLAG);
    private final Path path = new Path();
    private Bitmap pendingBitmap;
    private float lastX, lastY;

    public DrawView(Context context) {
        this(context, null);
    }

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Shows a copy of the given drawing. Before the view has a size the copy is kept and drawn
     * once the canvas exists.
     */
    public void setBitmap(Bitmap source, boolean modified) {
        this.modified = modified;
        this.blank = source == null;
        if (canvas == null) {
            pendingBitmap = source;
        } else {
            canvas.drawColor(Color.WHITE);
            if (source != null) {
                // The source is stretched over the whole bitmap, so an image with another aspect
                // ratio is distorted.
                canvas.drawBitmap(source, null, new android.graphics.Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), bitmapPaint);
            }
            invalidate();
        }
    }

    /** Loads a saved signature file; a missing or unreadable file leaves the canvas blank. */
    public void loadBitmap(String path, boolean modified) {
        Bitmap loaded = path == null ? null : BitmapFactory.decodeFile(path);
        // A file that fails to load is never reported as modified.
        setBitmap(loaded, modified && loaded != null);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) {
            return;
        }
        // On a resize the current drawing, or the image parked by setBitmap, is stretched into the
        // new bitmap, so nothing is lost but its proportions follow the view.
        Bitmap previous = bitmap != null ? bitmap : pendingBitmap;
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        if (previous != null) {
            canvas.drawBitmap(previous, null, new android.graphics.Rect(0, 0, w, h), bitmapPaint);
        }
        pendingBitmap = null;
    }

    @Override
    protected void onDraw(Canvas viewCanvas) {
        super.onDraw(viewCanvas);
        if (bitmap != null) {
            viewCanvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        }
        // The stroke in progress is drawn over the bitmap until ACTION_UP commits it.
        viewCanvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.reset();
                // Returning true for ACTION_DOWN is what makes the view receive the following move
                // and up events.
                path.moveTo(x, y);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Each move curves through the previous point to the midpoint: going from (10, 10)
                // to (20, 30), the control is (10, 10) and the end (15, 20), which smooths the
                // line.
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                // With no canvas yet the stroke is not kept, but modified and blank still change.
                if (canvas != null) {
                    canvas.drawPath(path, paint);
                }
                path.reset();
                modified = true;
                blank = false;
                break;
            default:
                // Other actions, such as ACTION_CANCEL, are not handled and cause no redraw.
                return false;
        }
        invalidate();
        return true;
    }
}
