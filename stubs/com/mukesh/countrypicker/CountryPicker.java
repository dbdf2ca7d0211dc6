// Small replacement written for this project for the country-picker library, which no registry
// serves.
package com.mukesh.countrypicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Lists the countries known to the platform, sorted by name, and finds the device's country. */
public class CountryPicker {
  private final Context context;
  private final OnCountryPickerListener listener;
  private final List<Country> countries = new ArrayList<>();

  private CountryPicker(Context context, OnCountryPickerListener listener) {
    this.context = context;
    this.listener = listener;
    for (String code : Locale.getISOCountries()) {
      countries.add(new Country(code, new Locale("", code).getDisplayCountry()));
    }
    Collections.sort(countries, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
  }

  /** Builds a picker. */
  public static class Builder {
    private Context context;
    private OnCountryPickerListener listener;

    public Builder with(Context context) {
      this.context = context;
      return this;
    }

    public Builder listener(OnCountryPickerListener listener) {
      this.listener = listener;
      return this;
    }

    public CountryPicker build() {
      return new CountryPicker(context, listener);
    }
  }

  /** Shows the list; a tap tells the listener and closes it. */
  public void showDialog(Activity activity) {
    String[] names = new String[countries.size()];
    for (int i = 0; i < names.length; i++) {
      names[i] = countries.get(i).getName();
    }
    new AlertDialog.Builder(activity)
        .setItems(names, (dialog, which) -> listener.onSelectCountry(countries.get(which)))
        .show();
  }

  /** The country of the SIM card, or null without one. */
  public Country getCountryFromSIM() {
    TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    return telephony == null ? null : getCountryByISO(telephony.getSimCountryIso());
  }

  public Country getCountryByLocale(Locale locale) {
    return getCountryByISO(locale.getCountry());
  }

  /** The country with that two-letter code (any case), or null. */
  private Country getCountryByISO(String code) {
    if (!TextUtils.isEmpty(code)) {
      for (Country country : countries) {
        if (country.getCode().equalsIgnoreCase(code)) {
          return country;
        }
      }
    }
    return null;
  }
}
