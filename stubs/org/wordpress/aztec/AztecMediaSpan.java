// A small replacement written for this project for the Aztec rich-text editor, which no registry serves.
package org.wordpress.aztec;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

/**
 * An image or audio element in the editor text: draws its drawable in place of one object
 * character and keeps the element's HTML attributes. Items being uploaded are drawn faded.
 */
class AztecMediaSpan extends ReplacementSpan {
  final AztecAttributes attributes;
  final boolean audio;
  boolean overlay;
  private Drawable drawable;

  AztecMediaSpan(AztecAttributes attributes, boolean audio) {
    this.attributes = attributes;
    this.audio = audio;
    this.overlay = "true".equals(attributes.getValue("uploading"));
  }

  Drawable getDrawable() {
    return drawable;
  }

  /** Sets the drawable, scaled down to maxWidth keeping its ratio. */
  void setDrawable(Drawable d, int maxWidth) {
    int w = d.getIntrinsicWidth();
    int h = d.getIntrinsicHeight();
    if (w <= 0 || h <= 0) {
      w = maxWidth;
      h = maxWidth / 2;
    }
    if (w > maxWidth) {
      h = h * maxWidth / w;
      w = maxWidth;
    }
    d.setBounds(0, 0, w, h);
    drawable = d;
  }

  /** The element as HTML: an img tag, or an audio tag for audio. */
  String toHtml() {
    String tag = audio ? "audio" : "img";
    StringBuilder sb = new StringBuilder("<").append(tag);
    for (int i = 0; i < attributes.getLength(); i++) {
      sb.append(' ').append(attributes.getQName(i)).append("=\"")
          .append(AztecParser.escape(attributes.getValue(i))).append('"');
    }
    return sb.append(audio ? "></audio>" : ">").toString();
  }

  @Override
  public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
    Rect b = drawable == null ? new Rect() : drawable.getBounds();
    if (fm != null) {
      fm.ascent = -b.height();
      fm.descent = 0;
      fm.top = fm.ascent;
      fm.bottom = 0;
    }
    return b.right;
  }

  @Override
  public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
      int bottom, Paint paint) {
    if (drawable == null) {
      return;
    }
    canvas.save();
    canvas.translate(x, bottom - drawable.getBounds().bottom);
    drawable.setAlpha(overlay ? 110 : 255);
    drawable.draw(canvas);
    canvas.restore();
  }
}
