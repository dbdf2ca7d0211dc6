// A small replacement written for this project for the checklistview library, which no registry serves.
package it.feio.android.checklistview.utils;

import android.content.Context;

/**
 * Converts between pixels and density-independent pixels.
 */
public final class DensityUtil {

  private DensityUtil() {
  }

  public static float pxToDp(float px, Context context) {
    return px / context.getResources().getDisplayMetrics().density;
  }
}
