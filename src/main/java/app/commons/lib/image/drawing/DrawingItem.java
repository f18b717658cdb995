/*
 * Gives each step of an image-editor drawing a way to paint itself onto an Android Canvas. One
 * kind strokes a Path with its own Paint, and the other lays out wrapped text over an optional
 * filled box. getPath picks out strokes: only PathDrawing returns a path, and every other item
 * returns null.
 */
package app.commons.lib.image.drawing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * One step of a drawing on the image editor canvas.
 */
public abstract class DrawingItem {

    public abstract void draw(Canvas canvas);

    /** The path of a stroke; null for items that are not strokes. */
    public Path getPath() {
        return null;
    }

    /** A stroke or shape drawn with its own paint. */
    public static class PathDrawing extends DrawingItem {
        public final Paint paint;
        public final Path path;

        public PathDrawing(Paint paint, Path path) {
            this.paint = paint;
            this.path = path;
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public Path getPath() {
            return path;
        }
    }

    /** Text wrapped at the given width over a box of the background colour. */
    public static class TextElement extends DrawingItem {
        public final Paint paint;
        public final float x;
        public final float y;
        public final int width;
        public final String text;
        public final int backgroundColor;

        public TextElement(Paint paint, float x, float y, int width, String text, int backgroundColor) {
            this.paint = paint;
            this.x = x;
            this.y = y;
            this.width = width;
            this.text = text;
            this.backgroundColor = backgroundColor;
        }

        @Override
        public void draw(Canvas canvas) {
            // StaticLayout needs a TextPaint, so the caller's paint is copied; forcing FILL on the
            // copy leaves the stored paint unchanged.
            TextPaint textPaint = new TextPaint(paint);
            textPaint.setStyle(Paint.Style.FILL);
            // A width of 0 or less becomes 1, so the layout always gets a positive wrap width.
            StaticLayout layout = new StaticLayout(text, textPaint, Math.max(width, 1),
                    Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
            // A colour with alpha 0 skips the box; for example 0x80FF0000 has alpha 0x80, so it is
            // drawn.
            if (Color.alpha(backgroundColor) != 0) {
                Paint box = new Paint();
                box.setStyle(Paint.Style.FILL);
                box.setColor(backgroundColor);
                // The box covers the laid-out text exactly: the wrap width across and the height
                // of every wrapped line down.
                canvas.drawRect(x, y, x + layout.getWidth(), y + layout.getHeight(), box);
            }
            // StaticLayout draws from the origin, so the canvas is shifted to (x, y); restore
            // undoes the shift before later items draw.
            canvas.save();
            canvas.translate(x, y);
            layout.draw(canvas);
            canvas.restore();
        }
    }
}
