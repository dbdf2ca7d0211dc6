/*
 * Provides a list preference for choosing the font style. onClick shows a single-choice dialog in
 * which each entry is drawn in the font it names. Tapping a row runs the change listener, stores
 * the value if accepted and closes the dialog. The selected index field is shared between onClick
 * and the tap handler, and onBindViewHolder only defers to the parent class.
 */
package com.obsavan.android.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

import com.obsavan.android.R;
import com.obsavan.android.utils.Fonts;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class FontStyleListPreference extends ListPreference {

  /**
   * Set from the current value before the dialog opens and updated on each tap; -1 when the value
   * matches no entry.
   */
  private int clickedDialogEntryIndex;

  public FontStyleListPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override public void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
  }

  @Override
  public void onClick() {
    MaterialAlertDialogBuilder mBuilder =
            new MaterialAlertDialogBuilder(getContext());

    ListAdapter customAdapter = new ArrayAdapter<CharSequence>(getContext(),
            R.layout.settings_font_size_dialog_item,getEntries()) {
      @Override
      public View getView(int position, View convertView,
                          ViewGroup parent) {

        // A recycled row is reused, and a new one is inflated only when none is passed in.
        CheckedTextView view = (CheckedTextView) convertView;

        if (view == null) {
          view = (CheckedTextView) View.inflate(getContext(),
                  R.layout.settings_font_size_dialog_item, null);
        }

        view.setText(getEntries()[position]);
        Context context = getContext().getApplicationContext();
        // Preview each entry in its own font
        CharSequence[] values = context.getResources().getStringArray(R.array.font_style_values);
        // Font names are read by row position, so the array must follow the same order as the
        // entries and be at least as long.
        String fontStyle = (String) values[position];
        // "none", in any case, keeps the row's current typeface.
        if (fontStyle != null && !fontStyle.equalsIgnoreCase("none")) {
          Typeface face = Fonts.getFont(fontStyle,context);
          // When Fonts.getFont finds no typeface, the row also keeps its current one.
          if (face != null)
            view.setTypeface(face);
        }
        return view;
      }
    };

    // The row at this index starts checked, and -1 leaves none checked.
    clickedDialogEntryIndex = findIndexOfValue(getValue());
    mBuilder.setSingleChoiceItems(customAdapter, clickedDialogEntryIndex, (dialog, which) -> {
              clickedDialogEntryIndex = which;
              if (clickedDialogEntryIndex >= 0 && getEntryValues() != null) {
                String value = getEntryValues()[clickedDialogEntryIndex].toString();
                // The value is stored only if the listener accepts it.
                if (callChangeListener(value)) {
                  setValue(value);
                }
              }
              // Each tap closes the dialog at once, so no confirm button is needed.
              dialog.dismiss();
            }
    );
    mBuilder.setPositiveButton(null, null);

    AlertDialog dialog = mBuilder.create();
    dialog.show();

  }
}
