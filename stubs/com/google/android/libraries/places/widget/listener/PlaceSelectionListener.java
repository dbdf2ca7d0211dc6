// Plain stand-in for Google's Places service (it needs Play services and a Places key, which can't
// be had here).
package com.google.android.libraries.places.widget.listener;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;

/** Told the place picked in the autocomplete field, or why none was found. */
public interface PlaceSelectionListener {
  void onPlaceSelected(Place place);

  void onError(Status status);
}
