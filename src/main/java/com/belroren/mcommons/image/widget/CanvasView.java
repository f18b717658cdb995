/*
 * Hosts a touch-driven drawing surface that records each stroke or shape as a DrawingItem in an
 * ordered list, then paints the first drawingIndex items over an optional background bitmap. In
 * DRAW mode a touch-down pushes a new path item built with a Paint snapshot of the current style,
 * each move reshapes that newest path according to drawer, and touch-up ends the stroke. In TEXT
 * mode a touch-down instead positions the host editor's text input at the touched point. Setters
 * change only the settings used for the next item, and getBitmap renders the whole view into a
 * bitmap.
 */
package com.belroren.mcommons.image.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.commons.lib.image.drawing.DrawingItem;
import app.imageedit.ImageEditorFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom view class where all the drawing is done
 * <p>
 * A Canvas view where freehand drawings and shapes can be done. The canvas
 * can be saved to a bitmap.
 */
public class CanvasView extends View {

    public int textBackgroundColor;
    public Bitmap background = null;
    /**
     * Ordered history of items; only indices below drawingIndex are painted, and index
     * drawingIndex - 1 is the one that touch moves reshape.
     */
    public List<DrawingItem> drawings = new ArrayList<>();
    /**
     * Count of live items; initDrawing in every constructor raises it to 1, so getCurrentPath
     * always has an item to read.
     */
    public int drawingIndex = 0;
    public Mode mode = Mode.DRAW;
    public Drawer drawer = Drawer.PEN;
    /**
     * True only between a DRAW touch-down and the following touch-up; moves are ignored while it
     * is false.
     */
    public boolean drawing = false;
    public Paint.Style paintStyle = Paint.Style.STROKE;
    public Paint.Cap strokeCap = Paint.Cap.ROUND;
    public String text = "";
    public Typeface fontFamily = Typeface.DEFAULT;
    public Paint.Align textAlign = Paint.Align.LEFT;
    public float fontSize = 32f;
    /**
     * Touch-down point that line, arrow, rectangle, circle and ellipse shapes are anchored to.
     */
    public float startX = 0;
    public float startY = 0;
    /**
     * Opaque red in ARGB; it is copied into each new Paint, so changing it later does not recolor
     * existing items.
     */
    public int paintColor = 0xFFFF0000;
    public TextInsertListener textInsertListener;

    /**
     * The custom modes of the Drawing Canvas
     */
    public enum Mode {
        UNKNOWN,
        /**
         * Set the current state to DRAW
         */
        DRAW,
        /**
         * Set the current mode of the drawing canvas
         * to TEXT.
         */
        TEXT
    }

    /**
     * The strokes that the developer wants draw
     */
    public enum Drawer {
        /**
         * Draw an arrow with static value
         */
        ARROW,
        /**
         * Draw a pen stroke following the touch points
         */
        PEN,
        /**
         * Draw a line with static value
         */
        LINE,
        /**
         * Draw a rectangle
         */
        RECTANGLE,
        /**
         * Draw a circle
         */
        CIRCLE,
        /**
         * Draw an ellipse
         */
        ELLIPSE
    }

    /**
     * Declares no methods; onTouchEvent casts the registered listener to ImageEditorFragment, so
     * in TEXT mode the listener must be that fragment.
     */
    public interface TextInsertListener {
    }

    /**
     * Create an instance of the Custom Canvas view
     *
     * @param context Context of the activity
     */
    public CanvasView(final Context context) {
        super(context);
        // Seeds the list with an empty path so drawingIndex starts at 1.
        initDrawing();
    }

    /**
     * Create an instance of the Custom Canvas view
     *
     * @param context Context of the activity
     * @param attrs   attribute set of the activity
     */
    public CanvasView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initDrawing();
    }

    /**
     * Create an instance of the Custom Canvas view
     *
     * @param context  Context of the activity
     * @param attrs    attribute set of the activity
     * @param defStyle the style of the view
     */
    public CanvasView(final Context context, final AttributeSet attrs,
                      final int defStyle) {
        super(context, attrs, defStyle);
        initDrawing();
    }

    /**
     * Builds a fresh Paint from the current style fields on every call, so each item keeps the
     * style that was active when it was created. In TEXT mode the stroke settings are replaced
     * with the font fields, FILL style and zero width, because text is filled rather than
     * outlined.
     */
    public final Paint createPaint() {
        final Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setStyle(paintStyle);
        paint.setStrokeWidth(6);
        paint.setStrokeCap(strokeCap);
        paint.setStrokeJoin(Paint.Join.MITER);

        if (mode == Mode.TEXT) {
            paint.setTypeface(fontFamily);
            paint.setTextSize(fontSize);
            paint.setTextAlign(textAlign);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0);
        }

        paint.setColor(paintColor);
        // A shadow radius of 0 removes any shadow layer.
        paint.setShadowLayer(0, 0, 0, paintColor);
        // Forces full opacity after setColor, so any alpha in paintColor is discarded; for example
        // 0x80FF0000 is drawn as 0xFFFF0000.
        paint.setAlpha(0xFF);

        return paint;
    }

    private Path getCurrentPath() {
        // Returns the path of the newest live item, the one pushed by the last touch-down.
        return drawings.get(drawingIndex - 1).getPath();
    }

    public final void finishDrawing() {
        // Touch-ups outside a stroke, as in TEXT mode, return early and so keep startX and startY,
        // which still hold the text position set on touch-down.
        if (!drawing) {
            return;
        }
        startX = startY = 0;
        drawing = false;
    }

    public final void initDrawing() {
        drawings.add(new DrawingItem.PathDrawing(createPaint(), new Path()));
        drawingIndex++;
    }

    /**
     * Writes the item at drawingIndex and drops every item after it. With five items and
     * drawingIndex 2, the item at index 2 is replaced, drawingIndex becomes 3, and the loop
     * removes index 3 twice, leaving three items.
     */
    public final void pushItem(final DrawingItem item) {
        if (drawingIndex == drawings.size()) {
            drawings.add(item);
            drawingIndex++;
        } else {
            drawings.set(drawingIndex, item);
            drawingIndex++;
            // The loop counts the old tail length but always removes at the same index, because
            // each removal shifts the next item down into that slot.
            for (int i = drawingIndex, size = drawings.size(); i < size; i++) {
                drawings.remove(drawingIndex);
            }
        }
    }

    public Bitmap getBitmap() {
        // Switching the cache off and then on discards any stale cached image, so getDrawingCache
        // renders the current drawings.
        setDrawingCacheEnabled(false);
        setDrawingCacheEnabled(true);
        return Bitmap.createBitmap(getDrawingCache());
    }

    public String getText() {
        return text;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (background != null) {
            // The background is drawn unscaled at the top-left corner, beneath every item.
            canvas.drawBitmap(background, 0, 0, null);
        }
        // Stops at drawingIndex rather than drawings.size(), so any items past the index stay
        // hidden.
        for (int i = 0; i < drawingIndex; i++) {
            drawings.get(i).draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // getAction is compared unmasked, so only the single-pointer down, up and move codes reach
        // a case; all other actions fall through to the redraw below.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                switch (mode) {
                    case UNKNOWN:
                        break;
                    case DRAW: {
                        final Path path = new Path();

                        // Remembered as the anchor that the shape drawers measure every later move
                        // from.
                        startX = event.getX();
                        startY = event.getY();

                        path.moveTo(startX, startY);
                        // Each touch-down starts a new item at the touch point, and pushItem
                        // discards anything that was past the current index.
                        pushItem(new DrawingItem.PathDrawing(createPaint(), path));
                        drawing = true;
                        break;
                    }
                    case TEXT: {
                        startX = event.getX();
                        startY = event.getY();
                        // Truncated touch position, used as the text input's offset inside the
                        // canvas.
                        final int x = (int) startX;
                        final int y = (int) startY;

                        // Shows the text input at the touched point, kept inside the canvas bounds
                        final ImageEditorFragment editor = (ImageEditorFragment) textInsertListener;
                        editor.textEditing = true;
                        editor.textInput.setVisibility(View.VISIBLE);
                        final Rect canvasRect = new Rect(editor.canvas.getLeft(), editor.canvas.getTop(),
                                editor.canvas.getRight(), editor.canvas.getBottom());
                        final int inputWidth = editor.textInput.getWidth();
                        final int inputHeight = editor.textInput.getHeight();
                        int translationX = canvasRect.left + x;
                        // Keeps the input inside the canvas: with left 0, right 1000, input width
                        // 300 and a touch at x 800, the sum 1100 exceeds 1000, so the input moves
                        // to 700.
                        if (translationX + inputWidth > canvasRect.right) {
                            translationX = canvasRect.right - inputWidth;
                            // The editor canvas's start X follows the clamped input; in the
                            // example above, width 1000 minus 300 gives 700.
                            editor.canvas.setStartX(canvasRect.width() - inputWidth);
                        }
                        int translationY = canvasRect.top + y;
                        // Same clamping as the horizontal case, applied against the canvas bottom
                        // and the input's height.
                        if (translationY + inputHeight > canvasRect.bottom) {
                            translationY = canvasRect.bottom - inputHeight;
                            editor.canvas.setStartY(canvasRect.height() - inputHeight);
                        }
                        editor.textInput.setTranslationX(translationX);
                        editor.textInput.setTranslationY(translationY);
                        break;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                finishDrawing();
                break;
            case MotionEvent.ACTION_MOVE: {
                final float newX = event.getX();
                final float newY = event.getY();
                switch (mode) {
                    case UNKNOWN:
                        break;
                    case DRAW: {
                        // Moves that arrive without an active stroke, for example after a
                        // touch-down in another mode, change nothing.
                        if (!drawing) {
                            break;
                        }
                        final Path path = getCurrentPath();

                        switch (drawer) {
                            case ARROW: {
                                final float deltaX = newX - startX;
                                final float deltaY = newY - startY;
                                // The arrowhead points lie at 95% of the drag vector, pushed
                                // sideways by 5% of it. Dragging from (0,0) to (100,0) gives cos
                                // 95, sin 0, sin2 0 and cos2 5, so the head runs from (95,-5) to
                                // the tip (100,0) to (95,5).
                                final float cos = deltaX * 0.95f;
                                final float sin = deltaY * 0.05f;
                                final float sin2 = deltaY * 0.95f;
                                final float cos2 = deltaX * 0.05f;

                                // Arrow, line and the closed shapes reset the path on each move,
                                // so only the latest preview shape remains.
                                path.reset();
                                path.moveTo(startX, startY);
                                path.lineTo(newX, newY);
                                path.moveTo(cos + sin + startX, sin2 - cos2 + startY);
                                path.lineTo(newX, newY);
                                path.lineTo(cos - sin + startX, sin2 + cos2 + startY);
                                break;
                            }
                            case PEN: {
                                // PEN is the only drawer that keeps its previous segments: each
                                // move extends the path from its last point.
                                path.lineTo(newX, newY);
                                break;
                            }
                            case LINE: {
                                path.reset();
                                path.moveTo(startX, startY);
                                path.lineTo(newX, newY);
                                break;
                            }
                            case RECTANGLE: {
                                float rectLeft, rectRight, rectTop, rectBottom;

                                path.reset();
                                // Taking the min and max of each axis lets the drag go in any
                                // direction and still give a rectangle whose left edge is not past
                                // its right edge.
                                rectLeft = startX > newX ? newX : startX;
                                rectRight = startX < newX ? newX : startX;
                                rectTop = startY > newY ? newY : startY;
                                rectBottom = startY < newY ? newY : startY;

                                path.addRect(rectLeft, rectTop, rectRight, rectBottom, Path.Direction.CCW);
                                break;
                            }
                            case CIRCLE: {
                                float circLeft, circRight, circTop, circBottom, radius;

                                circLeft = startX > newX ? newX : startX;
                                circRight = startX < newX ? newX : startX;
                                circTop = startY > newY ? newY : startY;
                                circBottom = startY < newY ? newY : startY;

                                final float circleHeight = circBottom - circTop;
                                final float circleWidth = circRight - circLeft;

                                // The radius is half of the larger side. Dragging from (10,10) to
                                // (70,30) gives width 60 and height 20, so the radius is 30 and
                                // the center is (40,20); the circle can overflow the shorter side.
                                radius = circleWidth < circleHeight ? circleHeight / 2 : circleWidth / 2;

                                final float centerX = (circleWidth / 2) + circLeft;
                                final float centerY = (circleHeight / 2) + circTop;

                                path.reset();
                                path.addCircle(centerX, centerY, radius, Path.Direction.CCW);

                                break;
                            }
                            case ELLIPSE: {
                                // The oval is fitted to the rectangle between the anchor and the
                                // current point.
                                final RectF oval = new RectF(startX, startY, newX, newY);

                                path.reset();
                                path.addOval(oval, Path.Direction.CCW);
                                break;
                            }
                        }
                        break;
                    }
                    case TEXT:
                        break;
                }
                break;
            }
        }
        // Every mode except UNKNOWN redraws after each event, so shape previews follow the finger.
        if (mode != Mode.UNKNOWN) {
            invalidate();
        }
        // Returning true claims the gesture, so move and up events keep arriving after the down.
        return true;
    }

    /**
     * Set the stroke color of the paint
     *
     * @param colorResId color value of the paint
     */
    public void setPaintStrokeColor(final int colorResId) {
        // The argument is stored directly as the ARGB color and is not resolved as a resource.
        this.paintColor = colorResId;
    }

    public void setDrawer(final Drawer drawer) {
        this.drawer = drawer;
    }

    public void setFontFamily(final Typeface font) {
        this.fontFamily = font;
    }

    public void setFontSize(final float font) {
        // Zero is accepted as a size; a negative size falls back to the default of 32.
        if (font >= 0) {
            this.fontSize = font;
        } else {
            this.fontSize = 32f;
        }
    }

    /**
     * Affects only later touches; an item already being drawn keeps its paint.
     */
    public void setMode(final Mode mode) {
        this.mode = mode;
    }

    public void setOnTextInsertListener(final TextInsertListener listener) {
        textInsertListener = listener;
    }

    public void setStartX(final float startX) {
        this.startX = startX;
    }

    public void setStartY(final float startY) {
        this.startY = startY;
    }

    public void setText(final String text) {
        this.text = text;
    }

    public void setTextBackgroundColor(final int backgroundColor) {
        this.textBackgroundColor = backgroundColor;
    }
}
