/*
 * Gives typed access to a FrameLayout layout whose one required child is a GLSurfaceView. bind
 * looks that view up by id and builds the binding. If the view is absent, bind throws a
 * NullPointerException naming the id.
 */
package com.melvora.databinding;

import android.opengl.GLSurfaceView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melvora.R;

public final class CameraviewGlViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Filled from the view whose resource id is gl_surface_view, even though the field is
   * camel-cased.
   */
  @NonNull
  public final GLSurfaceView glSurfaceView;

  private CameraviewGlViewBinding(@NonNull FrameLayout rootView,
      @NonNull GLSurfaceView glSurfaceView) {
    this.rootView = rootView;
    this.glSurfaceView = glSurfaceView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CameraviewGlViewBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflated root is left detached and gets no layout params from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CameraviewGlViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaches only afterwards, and only when asked, so parent must be non-null in that case.
    View root = inflater.inflate(R.layout.cameraview_gl_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CameraviewGlViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // There is only one lookup, so any failure message names gl_surface_view.
      id = R.id.gl_surface_view;
      GLSurfaceView glSurfaceView = ViewBindings.findChildViewById(rootView, id);
      if (glSurfaceView == null) {
        break missingId;
      }

      // The root must be a FrameLayout for this cast to succeed.
      return new CameraviewGlViewBinding((FrameLayout) rootView, glSurfaceView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
