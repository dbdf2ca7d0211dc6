// A small replacement written for this project for the simplegallery library, which no registry serves.
package it.feio.android.simplegallery.util;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Image helpers for the app's views.
 */
public final class BitmapUtils {

  private BitmapUtils() {
  }

  /** Paints the image view's drawable in the colour, keeping its shape (its alpha). */
  public static void changeImageViewDrawableColor(ImageView imageView, int color) {
    Drawable drawable = imageView.getDrawable();
    if (drawable != null) {
      drawable = drawable.mutate();
      drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      imageView.setImageDrawable(drawable);
    }
  }
}
