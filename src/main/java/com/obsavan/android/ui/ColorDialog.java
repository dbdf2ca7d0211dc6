/*
 * Shows a dialog of round color swatches built in code, one per palette entry. newInstance stores
 * the selected color, the palette and the caller's position in the fragment arguments.
 * onCreateDialog reads them back to lay out a five-column grid. Each swatch click passes its color
 * and that position to the listener, then dismisses the dialog.
 */
package com.obsavan.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;

/**
 * A dialog with a grid of round color swatches; the selected one has a ring. Picking a swatch
 * reports the color and the caller's position, then closes the dialog.
 */
public class ColorDialog extends DialogFragment {

  /**
   * Receives the picked color and the position given to newInstance.
   */
  public interface OnColorSelectedListener {
    void onColorSelected(int color, int position);
  }

  private static final int COLUMNS = 5;

  /**
   * The listener is held only in this field, not in the arguments; while it is null, a swatch
   * click just closes the dialog.
   */
  private OnColorSelectedListener listener;

  public static ColorDialog newInstance(int selectedColor, int[] colors, int position) {
    ColorDialog dialog = new ColorDialog();
    Bundle args = new Bundle();
    // These keys must match the ones onCreateDialog reads.
    args.putInt("selected_color", selectedColor);
    args.putIntArray("colors", colors);
    args.putInt("position", position);
    dialog.setArguments(args);
    return dialog;
  }

  public void setOnColorSelectedListener(OnColorSelectedListener listener) {
    this.listener = listener;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    int selectedColor = getArguments().getInt("selected_color");
    int[] colors = getArguments().getIntArray("colors");
    int position = getArguments().getInt("position");
    // Sizes are given in dp and scaled to pixels; at density 2, a swatch is 96px with 12px margins
    // and 24px grid padding.
    float density = getResources().getDisplayMetrics().density;
    int size = (int) (48 * density);
    int margin = (int) (6 * density);

    GridLayout grid = new GridLayout(getActivity());
    grid.setColumnCount(COLUMNS);
    grid.setPadding(margin * 2, margin * 2, margin * 2, margin * 2);
    // A missing palette yields an empty grid instead of failing.
    for (int color : colors == null ? new int[0] : colors) {
      GradientDrawable swatch = new GradientDrawable();
      swatch.setShape(GradientDrawable.OVAL);
      swatch.setColor(color);
      // The ring needs an exact ARGB match, so every duplicate of the selected color gets one, and
      // a selected color outside the palette gets none.
      if (color == selectedColor) {
        swatch.setStroke((int) (3 * density), Color.DKGRAY);
      }
      View view = new View(getActivity());
      view.setBackground(swatch);
      GridLayout.LayoutParams params = new GridLayout.LayoutParams();
      params.width = size;
      params.height = size;
      params.setMargins(margin, margin, margin, margin);
      view.setLayoutParams(params);
      view.setOnClickListener(v -> {
        if (listener != null) {
          // Each lambda captures its own loop color, so every swatch reports its own value.
          listener.onColorSelected(color, position);
        }
        dismiss();
      });
      grid.addView(view);
    }
    return new AlertDialog.Builder(getActivity()).setView(grid).create();
  }
}
