/*
 * Fills its rectangle with the shape paint, then draws one line of text over it. The text size is
 * worked out again on every draw from the current bounds, so the text scales with the area it
 * fills. The builder holds only the text colour.
 */
package com.obsavan.android.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

/**
 * A filled rectangle with a line of text centered on it, e.g. a placeholder background.
 */
public class TextDrawable extends ShapeDrawable {

  private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final String text;

  /**
   * The builder's text colour is copied here, so later changes to the builder do not affect this
   * drawable.
   */
  private TextDrawable(Builder builder, String text, int color) {
    super(new RectShape());
    this.text = text;
    getPaint().setColor(color);
    textPaint.setColor(builder.textColor);
    textPaint.setTextAlign(Paint.Align.CENTER);
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    Rect bounds = getBounds();
    // The text takes half the height, but no more than fits the width.
    textPaint.setTextSize(bounds.height() / 2f);
    float width = textPaint.measureText(text);
    // The width > 0 test stops a division by zero for empty text. Example: 100x100 bounds give
    // size 50; text measuring 150 is over 90, so the size becomes 50 * 90 / 150 = 30.
    if (width > bounds.width() * 0.9f && width > 0) {
      textPaint.setTextSize(textPaint.getTextSize() * bounds.width() * 0.9f / width);
    }
    // Ascent is negative and descent positive, so taking away their average centres the glyphs,
    // not the baseline, on the middle.
    float y = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
    canvas.drawText(text, bounds.exactCenterX(), y, textPaint);
  }

  /**
   * Fluent builder: beginConfig().textColor(c).endConfig().buildRect(text, color).
   */
  public static class Builder {
    private int textColor = Color.WHITE;

    /**
     * beginConfig and endConfig change nothing and are there only for chaining.
     */
    public Builder beginConfig() {
      return this;
    }

    public Builder textColor(int color) {
      this.textColor = color;
      return this;
    }

    public Builder endConfig() {
      return this;
    }

    public TextDrawable buildRect(String text, int color) {
      return new TextDrawable(this, text == null ? "" : text, color);
    }
  }
}
