/*
 * Gives typed access to the focus marker layout: a FrameLayout root with an ImageView named fill
 * and a FrameLayout container. inflate builds the layout and passes its root to bind. bind finds
 * both views by id, builds the binding only if both exist, and otherwise throws a
 * NullPointerException naming the first id not found.
 */
package com.melvora.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melvora.R;

public final class CameraviewLayoutFocusMarkerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Found by the id fill under the root and stored as a plain ImageView.
   */
  @NonNull
  public final ImageView fill;

  @NonNull
  public final FrameLayout focusMarkerContainer;

  private CameraviewLayoutFocusMarkerBinding(@NonNull FrameLayout rootView, @NonNull ImageView fill,
      @NonNull FrameLayout focusMarkerContainer) {
    this.rootView = rootView;
    this.fill = fill;
    this.focusMarkerContainer = focusMarkerContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CameraviewLayoutFocusMarkerBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root detached and without parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CameraviewLayoutFocusMarkerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attached here; the next step attaches only when attachToParent is true, which then
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.cameraview_layout_focus_marker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CameraviewLayoutFocusMarkerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // fill is checked before focusMarkerContainer, so when both are missing the error names
      // fill.
      id = R.id.fill;
      ImageView fill = ViewBindings.findChildViewById(rootView, id);
      if (fill == null) {
        break missingId;
      }

      id = R.id.focusMarkerContainer;
      FrameLayout focusMarkerContainer = ViewBindings.findChildViewById(rootView, id);
      if (focusMarkerContainer == null) {
        break missingId;
      }

      // Casting requires the layout's root to be a FrameLayout, otherwise ClassCastException.
      return new CameraviewLayoutFocusMarkerBinding((FrameLayout) rootView, fill,
          focusMarkerContainer);
    }
    // Turns the id of the failed lookup into its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
