package com.obsavan.android.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.obsavan.android.R;
import com.obsavan.android.utils.ColorsUtil;
import com.obsavan.android.utils.Utilities;

/**
 * The theme colour preference: a click shows the colour grid of default_color_choice_values, and the
 * picked colour goes to the change listener, which stores it.
 */
public class ThemeColorPreference extends Preference {

  public ThemeColorPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onClick() {
    int[] colors = Utilities.extractArray(R.array.default_color_choice_values, getContext());
    ColorsUtil.showDialog(getContext(), (color, position) -> {
      if (callChangeListener(color)) {
        persistInt(color);
      }
    }, getKey(), getPersistedInt(colors[0]), colors, 0);
  }
}
