/*
 * Adds a top gap above each header row and, beneath the children, paints one rounded white
 * background per run of rows, from a header to the row before the next header. lookup.isHeader
 * decides where the runs start.
 */
package app.forms.section;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SectionDecoration extends RecyclerView.ItemDecoration {

  public final SectionSpanLookup lookup;
  public final SectionBackground background;
  public final RectF bounds;
  public final int headerHeight;

  public SectionDecoration(Context context, SectionSpanLookup lookup) {
    this.lookup = lookup;
    bounds = new RectF();

    final float density = context.getResources().getDisplayMetrics().density;
    // This is a 48dp gap. The next run's background starts at the header child's own top, so the
    // gap stays unpainted.
    headerHeight = (int) (density * 48);
    final Paint decorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    decorPaint.setColor(Color.WHITE);
    decorPaint.setStrokeWidth(1);

    background = new SectionBackground(context, decorPaint, (int) (density * 8));
  }

  @Override
  public void getItemOffsets(Rect rect, View view, RecyclerView owner, RecyclerView.State y) {
    rect.set(0, 0, 0, 0);

    RecyclerView.ViewHolder holder = owner.getChildViewHolder(view);
    // Rows without a holder or adapter position get no offset, and neither does position 0.
    int childPosition = holder != null ? holder.getAdapterPosition() : -1;

    // Each top section row needs some padding.
    if (childPosition > 0 && lookup.isHeader(childPosition)) {
      rect.top = headerHeight;
    }
  }

  @Override
  public void onDraw(Canvas canvas, RecyclerView owner, RecyclerView.State y) {
    // Stroke each entry's white background.
    bounds.left = owner.getLeft() + owner.getPaddingLeft();
    bounds.right = owner.getRight() - owner.getPaddingRight();

    // edges counts how many ends of the current run are known. The first visible child opens a run
    // and the last one closes it, so a single child counts as both.
    int edges = 0;
    int count = owner.getChildCount();

    for (int i = 0; i < count; i++) {
      View child = owner.getChildAt(i);
      int position = owner.getChildAdapterPosition(child);

      final boolean header = position != RecyclerView.NO_POSITION && lookup.isHeader(position);

      if (i == 0) {
        bounds.top = child.getTop();
        edges++;
      }

      // Close each entry section.
      if (i != 0 && header) {
        // A header closes the previous run at the preceding child's bottom. For example, with
        // children at positions 3 to 6 and a header at 5, one background spans 3 to 4 and another
        // spans 5 to 6.
        View siblingView = owner.getChildAt(i - 1);
        bounds.bottom = siblingView.getBottom();
        background.drawBorder(canvas, bounds);

        // Setup again for a new section.
        bounds.top = child.getTop();
      }

      if (i == count - 1) {
        bounds.bottom = child.getBottom();
        edges++;
      }

      if (edges == 2) {
        // Entry close reached.
        background.drawBorder(canvas, bounds);
        edges = 0;
      }
    }
  }
}
