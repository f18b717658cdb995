/*
 * Paints the background behind a block of form rows. It uses a nine-patch resource when the
 * decoded bitmap carries nine-patch data, and otherwise draws a rounded rectangle by hand with the
 * given paint.
 */
package app.forms.section;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.RectF;

import app.res.ResDrawable;

public class SectionBackground {

  public final RectF rect = new RectF();
  public final Paint paint;
  public final float cornerRadius;

  /**
   * Null when the bitmap has no nine-patch chunk, which sends drawBorder down the hand-drawn path.
   */
  public NinePatch ninePatch;

  public SectionBackground(Context context, Paint paint, float cornerRadius) {
    Bitmap bitmap = BitmapFactory.decodeResource(
      context.getResources(),
      ResDrawable.mobile_forms_section_entry_background
    );
    byte[] ninePatchChunk = bitmap.getNinePatchChunk();
    if (ninePatchChunk != null) {
      ninePatch = new NinePatch(bitmap, ninePatchChunk, null);
    }
    this.paint = paint;
    this.cornerRadius = cornerRadius;
  }

  public void drawBorder(Canvas canvas, RectF bounds) {
    if (ninePatch != null) {
      RectF drawBounds = new RectF(bounds);
      // The negative inset grows the drawn area by cornerRadius on every side.
      drawBounds.inset(-cornerRadius, -cornerRadius);
      ninePatch.draw(canvas, drawBounds);
      return;
    }

    // Without a nine-patch, paint a rounded rectangle by hand.
    RectF rect = this.rect;
    // Corners use a fixed 24-pixel box with radius 12, whatever cornerRadius is, and these offsets
    // move that box to the opposite edges. For bounds 0,0,100,60, the wedges sit in boxes at x 0
    // or 76 and y 0 or 36, with bands filling the rest.
    float rightRadius = bounds.width() - 24;
    float bottomRadius = bounds.height() - 24;
    final float x = bounds.left;
    final float y = bounds.top;

    // Arcs.
    rect.set(x, y, x + 24, y + 24);
    canvas.drawArc(rect, 180, 90, true, paint);
    rect.offset(rightRadius, 0);
    canvas.drawArc(rect, 270, 90, true, paint);

    rect.offset(0, bottomRadius);
    canvas.drawArc(rect, 0, 90, true, paint);
    rect.offset(-rightRadius, 0);
    canvas.drawArc(rect, 90, 90, true, paint);

    // Horizontal siblings.
    canvas.drawRect(
      bounds.left + 12,
      bounds.top,
      bounds.right - 12,
      bounds.top + 12,
      paint
    );
    canvas.drawRect(
      bounds.left + 12,
      bounds.bottom - 12,
      bounds.right - 12,
      bounds.bottom,
      paint
    );

    // Vertical sibling.
    canvas.drawRect(
      bounds.left,
      bounds.top + 12,
      bounds.right,
      bounds.bottom - 12,
      paint
    );
  }
}
