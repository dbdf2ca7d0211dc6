// Small replacement written for this project for the material-dialogs library, which no registry serves.
package com.afollestad.materialdialogs.color;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import androidx.appcompat.app.AlertDialog;

/**
 * A dialog showing a grid of colour swatches. Tapping a swatch reports that colour through
 * {@link ColorCallback#onColorSelection} and closes; the optional remove button reports
 * {@link ColorCallback#onColorRemove}. Both carry the request code given to the builder.
 */
public class ColorChooserDialog extends AlertDialog {

  /** The swatches offered: the primary shades of the Material palette, then grey tones. */
  private static final int[] COLORS = {
    0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5,
    0xFF2196F3, 0xFF03A9F4, 0xFF00BCD4, 0xFF009688, 0xFF4CAF50,
    0xFF8BC34A, 0xFFCDDC39, 0xFFFFEB3B, 0xFFFFC107, 0xFFFF9800,
    0xFFFF5722, 0xFF795548, 0xFF9E9E9E, 0xFF607D8B, 0xFF000000
  };

  private final Builder builder;

  protected ColorChooserDialog(Builder builder) {
    super(builder.context);
    this.builder = builder;
    setTitle(builder.titleRes);
    setView(buildGrid());
    setButton(BUTTON_NEGATIVE, builder.context.getText(android.R.string.cancel), (OnClickListener) null);
    if (builder.showRemove) {
      setButton(BUTTON_NEUTRAL, "Remove", (dialog, which) -> builder.callback.onColorRemove(builder.requestCode));
    }
  }

  private View buildGrid() {
    Context ctx = builder.context;
    float density = ctx.getResources().getDisplayMetrics().density;
    int size = Math.round(44 * density);
    int margin = Math.round(6 * density);
    GridLayout grid = new GridLayout(ctx);
    grid.setColumnCount(5);
    grid.setPadding(margin * 3, margin * 2, margin * 3, 0);
    for (int color : COLORS) {
      GradientDrawable swatch = new GradientDrawable();
      swatch.setShape(GradientDrawable.OVAL);
      swatch.setColor(color);
      // The preselected colour gets a ring so the user sees the current choice.
      if (color == builder.preselect) swatch.setStroke(Math.round(3 * density), Color.LTGRAY);
      View v = new View(ctx);
      v.setBackground(swatch);
      v.setOnClickListener(view -> {
        dismiss();
        builder.callback.onColorSelection(this, color, builder.requestCode);
      });
      GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
      lp.width = size;
      lp.height = size;
      lp.setMargins(margin, margin, margin, margin);
      grid.addView(v, lp);
    }
    return grid;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (builder.dynamicButtonColor && builder.preselect != 0) {
      for (int which : new int[] {BUTTON_NEGATIVE, BUTTON_NEUTRAL}) {
        Button b = getButton(which);
        if (b != null) b.setTextColor(builder.preselect);
      }
    }
  }

  /** Receives the chosen colour, or the removal of the colour, with the builder's request code. */
  public interface ColorCallback {

    void onColorSelection(ColorChooserDialog dialog, int selectedColor, int requestCode);

    void onColorRemove(int requestCode);
  }

  /** Settings of the colour chooser; show() makes and shows it. */
  public static class Builder {

    final Context context;
    final ColorCallback callback;
    final int titleRes;
    final int requestCode;
    int preselect;
    boolean showRemove = true;
    boolean dynamicButtonColor = true;

    public Builder(Context context, ColorCallback callback, int titleRes, int requestCode) {
      this.context = context;
      this.callback = callback;
      this.titleRes = titleRes;
      this.requestCode = requestCode;
    }

    /** The current colour, marked in the grid. */
    public Builder preselect(int color) {
      preselect = color;
      return this;
    }

    /** Whether to offer a remove button (on by default). */
    public Builder showRemove(boolean show) {
      showRemove = show;
      return this;
    }

    /** Whether the buttons take the preselected colour. */
    public Builder dynamicButtonColor(boolean dynamic) {
      dynamicButtonColor = dynamic;
      return this;
    }

    public ColorChooserDialog show() {
      ColorChooserDialog dialog = new ColorChooserDialog(this);
      dialog.show();
      return dialog;
    }
  }
}
