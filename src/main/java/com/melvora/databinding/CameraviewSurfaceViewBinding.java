/*
 * Gives typed access to a FrameLayout layout holding a SurfaceView. bind finds the SurfaceView by
 * id and throws a NullPointerException naming that id if it is absent. The surfaceViewRoot field
 * is not looked up: it is the root view itself, cast to FrameLayout.
 */
package com.melvora.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melvora.R;

public final class CameraviewSurfaceViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final SurfaceView surfaceView;

  /**
   * Holds the same object as rootView, because bind passes the cast root for both.
   */
  @NonNull
  public final FrameLayout surfaceViewRoot;

  private CameraviewSurfaceViewBinding(@NonNull FrameLayout rootView,
      @NonNull SurfaceView surfaceView, @NonNull FrameLayout surfaceViewRoot) {
    this.rootView = rootView;
    this.surfaceView = surfaceView;
    this.surfaceViewRoot = surfaceViewRoot;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CameraviewSurfaceViewBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root detached with no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CameraviewSurfaceViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done separately after inflation, so a true attachToParent needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.cameraview_surface_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CameraviewSurfaceViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // This is the only lookup that can fail, so any error message names surface_view.
      id = R.id.surface_view;
      SurfaceView surfaceView = ViewBindings.findChildViewById(rootView, id);
      if (surfaceView == null) {
        break missingId;
      }

      // Taken from the root itself instead of a lookup, so it cannot be missing; a non-FrameLayout
      // root throws ClassCastException here.
      FrameLayout surfaceViewRoot = (FrameLayout) rootView;

      return new CameraviewSurfaceViewBinding((FrameLayout) rootView, surfaceView, surfaceViewRoot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
