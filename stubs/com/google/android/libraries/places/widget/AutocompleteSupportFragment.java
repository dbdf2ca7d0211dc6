// Plain stand-in for Google's Places service (it needs Play services and a Places key, which can't
// be had here).
package com.google.android.libraries.places.widget;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import androidx.fragment.app.Fragment;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import java.util.List;

/**
 * A search field: when the user submits a text, the platform Geocoder looks it up and the first
 * match is handed to the listener as a place.
 */
public class AutocompleteSupportFragment extends Fragment {
  private PlaceSelectionListener listener;
  private CharSequence hint;
  private EditText input;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    input = new EditText(inflater.getContext());
    input.setSingleLine(true);
    input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    input.setHint(hint);
    input.setOnEditorActionListener((v, actionId, event) -> {
      search(v.getText().toString());
      return true;
    });
    return input;
  }

  public void setHint(CharSequence hint) {
    this.hint = hint;
    if (input != null) {
      input.setHint(hint);
    }
  }

  /** The stand-in always gives the coordinates only. */
  public void setPlaceFields(List<Place.Field> fields) {
  }

  public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
    this.listener = listener;
  }

  private void search(String text) {
    Geocoder geocoder = new Geocoder(requireContext());
    Handler main = new Handler(Looper.getMainLooper());
    new Thread(() -> {
      Place place = null;
      try {
        List<Address> found = geocoder.getFromLocationName(text, 1);
        if (found != null && !found.isEmpty()) {
          place = new Place(new LatLng(found.get(0).getLatitude(), found.get(0).getLongitude()));
        }
      } catch (Exception ignored) {
        // Reported below as no place found.
      }
      Place result = place;
      main.post(() -> {
        if (listener == null) {
          return;
        }
        if (result != null) {
          listener.onPlaceSelected(result);
        } else {
          listener.onError(new Status(CommonStatusCodes.ERROR, "No place found for " + text));
        }
      });
    }).start();
  }
}
