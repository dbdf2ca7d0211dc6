/*
 * Gives typed access to a layout whose root is itself a TextureView. bind does no id lookup and
 * stores the same view as both rootView and textureView.
 */
package com.melvora.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.melvora.R;

public final class CameraviewTextureViewBinding implements ViewBinding {
  @NonNull
  private final TextureView rootView;

  @NonNull
  public final TextureView textureView;

  /**
   * Both arguments are the same TextureView, because bind passes the cast root twice.
   */
  private CameraviewTextureViewBinding(@NonNull TextureView rootView,
      @NonNull TextureView textureView) {
    this.rootView = rootView;
    this.textureView = textureView;
  }

  @Override
  @NonNull
  public TextureView getRoot() {
    return rootView;
  }

  @NonNull
  public static CameraviewTextureViewBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the TextureView detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CameraviewTextureViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.cameraview_texture_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CameraviewTextureViewBinding bind(@NonNull View rootView) {
    // With no child lookup, this explicit check is the only null guard and throws with the message
    // rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // There is no missing-id path; a root that is not a TextureView throws ClassCastException.
    TextureView textureView = (TextureView) rootView;
    return new CameraviewTextureViewBinding((TextureView) rootView, textureView);
  }
}
