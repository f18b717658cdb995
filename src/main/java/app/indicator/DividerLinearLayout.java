/*
 * Draws divider drawables between the children of a LinearLayout through its own code. The
 * constructor reads divider, showDividers and dividerPadding from a style. measureChildWithMargins
 * then reserves room by setting each qualifying child's leading margin to the divider size, and
 * onDraw paints the drawable into that gap. shouldDrawDividerBefore decides which gaps qualify,
 * and setDividerDrawable keeps the cached width and height in step with the drawable, turning
 * drawing on only while a drawable is set.
 */
package app.indicator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

/**
 * LinearLayout that draws the styled divider drawable between its visible children.
 */
public class DividerLinearLayout extends LinearLayout {
  /**
   * The constructor reads by index in this order: 0 is divider, 1 is showDividers and 2 is
   * dividerPadding, so reordering the array breaks those reads.
   */
  public static final int[] ATTRS = new int[]{
      android.R.attr.divider,
      android.R.attr.showDividers,
      android.R.attr.dividerPadding
  };

  /**
   * Divider drawable read from the style.
   */
  public Drawable divider;

  /**
   * Width of the divider.
   */
  public int dividerWidth;

  /**
   * Height of the divider.
   */
  public int dividerHeight;

  /**
   * Inset applied to both ends of each divider.
   */
  public int dividerPadding;

  /**
   * Flags telling where dividers are shown.
   */
  public int showDividers;

  public DividerLinearLayout(Context context, int defStyle) {
    super(context);

    // No AttributeSet is passed, so values come only from the style named by defStyle and the
    // theme.
    TypedArray a = context.obtainStyledAttributes(null, ATTRS, defStyle, 0);
    // Goes through the override below, which also fills dividerWidth and dividerHeight.
    // dividerPadding defaults to 0 pixels, and showDividers defaults to 0, which shows no
    // dividers.
    setDividerDrawable(a.getDrawable(0));
    dividerPadding = a.getDimensionPixelSize(2, 0);
    showDividers = a.getInteger(1, 0);
    a.recycle();
  }

  /**
   * Draws a horizontal divider starting at the given top edge.
   */
  public final void drawHorizontalDivider(Canvas canvas, int top) {
    // Example: width 300, left and right padding 10 and dividerPadding 8 give a divider from x 18
    // to x 282.
    divider.setBounds(getPaddingLeft() + dividerPadding,
        top,
        getWidth() - getPaddingRight() - dividerPadding,
        top + dividerHeight);
    divider.draw(canvas);
  }

  /**
   * Draws a vertical divider starting at the given left edge.
   */
  public final void drawVerticalDivider(Canvas canvas, int left) {
    divider.setBounds(left, getPaddingTop() + dividerPadding,
        left + dividerWidth, getHeight() - getPaddingBottom() - dividerPadding);
    divider.draw(canvas);
  }

  /**
   * Whether a divider goes before the child at the given position.
   */
  public final boolean shouldDrawDividerBefore(int pos) {
    // The first position and the end position never get a divider, and only the middle flag is
    // checked; a middle divider goes before pos when any earlier child is not GONE. Example:
    // children A visible, B GONE and C visible give true for pos 1 and for pos 2.
    if (pos == 0 || pos == getChildCount()) {
      return false;
    }
    if ((showDividers & SHOW_DIVIDER_MIDDLE) != 0) {
      for (int i = pos - 1; i >= 0; i--) {
        if (getChildAt(i).getVisibility() != GONE) {
          return true;
        }
      }
      return false;
    }
    return false;
  }

  /**
   * Reserves room for the dividers in the child's margins.
   */
  @Override
  public void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
    int pos = indexOfChild(child);
    int orientation = getOrientation();
    LayoutParams params = (LayoutParams) child.getLayoutParams();
    // The margin is overwritten, not added to, so the divider size replaces the child's own
    // leading margin; onDraw relies on this margin to find the gap.
    if (shouldDrawDividerBefore(pos)) {
      if (orientation == VERTICAL) {
        params.topMargin = dividerHeight;
      } else {
        params.leftMargin = dividerWidth;
      }
    }
    int count = getChildCount();
    if (pos == count - 1 && shouldDrawDividerBefore(count)) {
      if (orientation == VERTICAL) {
        params.bottomMargin = dividerHeight;
      } else {
        params.rightMargin = dividerWidth;
      }
    }
    super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
  }

  @Override
  public void onDraw(Canvas canvas) {
    if (divider != null) {
      if (getOrientation() == VERTICAL) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
          View child = getChildAt(i);

          if (child != null && child.getVisibility() != View.GONE) {
            if (shouldDrawDividerBefore(i)) {
              LinearLayout.LayoutParams lp = (LayoutParams) child.getLayoutParams();
              // Subtracting the top margin reaches the start of the gap reserved during measuring;
              // with child top 120 and dividerHeight 4, the divider covers 116 to 120.
              final int top = child.getTop() - lp.topMargin;
              drawHorizontalDivider(canvas, top);
            }
          }
        }

        if (shouldDrawDividerBefore(count)) {
          View child = getChildAt(count - 1);
          final int bottom;
          if (child == null) {
            bottom = getHeight() - getPaddingBottom() - dividerHeight;
          } else {
            bottom = child.getBottom();
          }
          drawHorizontalDivider(canvas, bottom);
        }
      } else {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
          View child = getChildAt(i);

          if (child != null && child.getVisibility() != View.GONE) {
            if (shouldDrawDividerBefore(i)) {
              LinearLayout.LayoutParams lp = (LayoutParams) child.getLayoutParams();
              final int left = child.getLeft() - lp.leftMargin;
              drawVerticalDivider(canvas, left);
            }
          }
        }

        if (shouldDrawDividerBefore(count)) {
          View child = getChildAt(count - 1);
          final int right;
          if (child == null) {
            right = getWidth() - getPaddingRight() - dividerWidth;
          } else {
            right = child.getRight();
          }
          drawVerticalDivider(canvas, right);
        }
      }
    }
    super.onDraw(canvas);
  }

  @Override
  public void setDividerDrawable(Drawable divider) {
    // Setting the same instance again returns early and skips the layout request. LinearLayout's
    // own implementation is not called, so only this class's onDraw paints dividers.
    if (divider == this.divider) {
      return;
    }
    this.divider = divider;
    if (divider != null) {
      // A drawable with no intrinsic size reports -1 here, and that value then feeds the margins
      // and bounds.
      dividerWidth = divider.getIntrinsicWidth();
      dividerHeight = divider.getIntrinsicHeight();
    } else {
      dividerWidth = 0;
      dividerHeight = 0;
    }
    // With no divider the view skips drawing; requestLayout follows because the margins reserved
    // while measuring depend on the divider size.
    setWillNotDraw(divider == null);
    requestLayout();
  }
}
