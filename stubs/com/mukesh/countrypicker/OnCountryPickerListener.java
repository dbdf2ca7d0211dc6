// Small replacement written for this project for the country-picker library, which no registry
// serves.
package com.mukesh.countrypicker;

/** Told the country picked in the dialog. */
public interface OnCountryPickerListener {
  void onSelectCountry(Country country);
}
