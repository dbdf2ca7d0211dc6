/*
 * Provides a list preference for choosing the font size. onBindViewHolder sizes its own summary
 * text from the shared preferences. onClick shows a single-choice dialog in which each row
 * previews its entry at the layout's base size times the matching factor from
 * ObsaVan.getInstance().getSizes(). Tapping a row runs the change listener, stores the value if
 * accepted and closes the dialog. The selected index field is shared between onClick and the tap
 * handler.
 */
package com.obsavan.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

import com.obsavan.android.ObsaVan;
import com.obsavan.android.R;
import com.obsavan.android.utils.Fonts;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import it.feio.android.checklistview.utils.DensityUtil;

public class FontSizeListPreference extends ListPreference {

    /**
     * Set from the current value before the dialog opens and updated on each tap; findIndexOfValue
     * gives -1 when the value matches no entry.
     */
    private int clickedDialogEntryIndex;

    public FontSizeListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView summaryView = (TextView) holder.findViewById(android.R.id.summary);
        // The summary is drawn at the size the preferences currently select.
        Fonts.overrideTextSize(getContext(), getSharedPreferences(),summaryView);
    }

  @Override
  public void onClick() {

    MaterialAlertDialogBuilder mBuilder = new MaterialAlertDialogBuilder(getContext());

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
        // Scale the layout's default text size by the size factor of this entry
        CheckedTextView checkedTextView = (CheckedTextView) View.inflate(getContext(),
                R.layout.settings_font_size_dialog_item, null);
        // A freshly inflated view gives the layout's base size, which a recycled row that was
        // already resized would not. The pixel size is converted to dp and scaled: a 16 dp base
        // with factor 1.25 gives 20. The sizes array is indexed by position, so it needs at least
        // as many entries as getEntries.
        float size = DensityUtil.pxToDp(checkedTextView.getTextSize(),context)
                *ObsaVan.getInstance().getSizes()[position];
        view.setTextSize(size);

        return view;
      }
    };

    clickedDialogEntryIndex = findIndexOfValue(getValue());
    // The row at the stored index starts checked, and -1 leaves none checked.
    mBuilder.setSingleChoiceItems(customAdapter, clickedDialogEntryIndex, (dialog, which) -> {
              clickedDialogEntryIndex = which;
              if (clickedDialogEntryIndex >= 0 && getEntryValues() != null) {
                String value = getEntryValues()[clickedDialogEntryIndex].toString();
                // The listener can veto the change; the value is stored only when it returns true.
                if (callChangeListener(value)) {
                  setValue(value);
                }
              }
              // Any tap closes the dialog, which is why no confirm button is set below.
              dialog.dismiss();
            }
    );
    mBuilder.setPositiveButton(null, null);

    AlertDialog dialog = mBuilder.create();
    dialog.show();

  }
}
