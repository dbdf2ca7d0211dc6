/*
 * Keeps a list of tag items and a child chip view for each, at the same index; addTags, remove and
 * removeAll change both together, so a chip's child index finds its item. onMeasure wraps the
 * chips into lines and adds up the line heights, and onLayout places them by the same wrapping
 * rule. A tap on a deletable chip does not remove it: the item and its position go to the
 * listener, which may call remove(position).
 */
package com.obsavan.android.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsavan.android.models.TagViewItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows tags as rounded chips that wrap onto new lines. A tap on a deletable chip (marked with a
 * cross) is passed to the OnTagDeleteListener, which decides whether to remove it.
 */
public class TagView extends ViewGroup {

  public interface OnTagDeleteListener {
    void onTagDeleted(TagView view, TagViewItem tag, int position);
  }

  /**
   * Index i holds the item of child i; the methods here add and remove from both lists at the same
   * index to keep this true.
   */
  private final List<TagViewItem> tags = new ArrayList<>();
  private final int spacing;
  private OnTagDeleteListener onTagDeleteListener;

  public TagView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // The gap in pixels between chips on a line and between lines, e.g. 8 px at density 2.
    spacing = dp(4);
  }

  public void setOnTagDeleteListener(OnTagDeleteListener listener) {
    onTagDeleteListener = listener;
  }

  /**
   * Appends the tags after the ones already shown.
   */
  public void addTags(List<TagViewItem> items) {
    for (TagViewItem item : items) {
      tags.add(item);
      addView(buildChip(item));
    }
  }

  public void remove(int position) {
    // A position out of range, such as one reported before an earlier removal, does nothing.
    if (position >= 0 && position < tags.size()) {
      tags.remove(position);
      removeViewAt(position);
    }
  }

  public void removeAll() {
    tags.clear();
    removeAllViews();
  }

  /**
   * Drops the tags and the listener when the screen holding the view goes away.
   */
  public void destroy() {
    removeAll();
    onTagDeleteListener = null;
  }

  private TextView buildChip(TagViewItem item) {
    TextView chip = new TextView(getContext());
    // Two spaces and a multiplication sign mark a chip as deletable.
    chip.setText(item.isDeletable() ? item.getText() + "  \u00D7" : item.getText());
    chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    chip.setTextColor(item.getTagTextColor());
    chip.setSingleLine(true);
    chip.setPadding(dp(10), dp(4), dp(10), dp(4));
    GradientDrawable background = new GradientDrawable();
    background.setColor(item.getLayoutColor());
    // The item's radius is in dp, so 8 becomes 16 px at density 2.
    background.setCornerRadius(dp(item.getRadius()));
    chip.setBackground(background);
    if (item.isDeletable()) {
      chip.setOnClickListener(v -> {
        // The position is read at tap time, not when the chip is built, because removing earlier
        // chips shifts it; it is -1 once the chip is no longer a child.
        int position = indexOfChild(v);
        if (onTagDeleteListener != null && position >= 0) {
          onTagDeleteListener.onTagDeleted(this, tags.get(position), position);
        }
      });
    }
    return chip;
  }

  private int dp(float value) {
    // Rounds to the nearest pixel, e.g. 4 dp at density 2.625 is 10.5, which becomes 11.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    // With no width limit every chip stays on one line.
    int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
        : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
    // A chip may be as wide as the content area but no wider; the max keeps the size from going
    // negative when padding exceeds the width.
    int childWidthSpec = widthMode == MeasureSpec.UNSPECIFIED
        ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        : MeasureSpec.makeMeasureSpec(Math.max(0, maxWidth), MeasureSpec.AT_MOST);
    int lineWidth = 0;
    int lineHeight = 0;
    int usedWidth = 0;
    int height = 0;
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      int childWidth = child.getMeasuredWidth();
      // A chip that does not fit starts a new line.
      if (lineWidth > 0 && lineWidth + spacing + childWidth > maxWidth) {
        // Example: maxWidth 300, spacing 8, chips 120 wide: the second makes 248, and the third
        // would make 376, so it starts line two. The lineWidth > 0 test gives a chip wider than
        // maxWidth a line of its own rather than an empty line before it.
        height += lineHeight + spacing;
        lineWidth = 0;
        lineHeight = 0;
      }
      lineWidth += (lineWidth > 0 ? spacing : 0) + childWidth;
      lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
      usedWidth = Math.max(usedWidth, lineWidth);
    }
    // The last line is added after the loop; with no children the height is 0.
    height += lineHeight;
    setMeasuredDimension(
        resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
        resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int maxRight = r - l - getPaddingRight();
    int x = getPaddingLeft();
    int y = getPaddingTop();
    int lineHeight = 0;
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      int childWidth = child.getMeasuredWidth();
      // The same wrap test as in onMeasure, in absolute coordinates: x already includes the
      // spacing after the previous chip.
      if (x > getPaddingLeft() && x + childWidth > maxRight) {
        x = getPaddingLeft();
        y += lineHeight + spacing;
        lineHeight = 0;
      }
      child.layout(x, y, x + childWidth, y + child.getMeasuredHeight());
      x += childWidth + spacing;
      lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
    }
  }
}
