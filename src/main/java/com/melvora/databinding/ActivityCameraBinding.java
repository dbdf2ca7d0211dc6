/*
 * Gives typed access to the five views of the camera activity layout under a ConstraintLayout
 * root. Either inflate overload builds the layout and passes its root to bind. bind looks up each
 * required child by id and builds the binding only when all five are found. The first view that is
 * missing stops the lookups and causes a NullPointerException naming that view's resource id.
 */
package com.melvora.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melvora.R;
import com.melvora.presentation.cameraview.controls.CameraView;

public final class ActivityCameraBinding implements ViewBinding {
  /**
   * Root of the layout, returned by getRoot; bind fills it by casting the given view to
   * ConstraintLayout, which throws ClassCastException for any other root type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public view field is final and set only by the private constructor, which bind calls only
   * after every lookup has returned non-null.
   */
  @NonNull
  public final CameraView cameraView;

  @NonNull
  public final ImageView ivCaptureImage;

  @NonNull
  public final AppCompatImageView ivFlash;

  @NonNull
  public final AppCompatImageView ivFlipCamera;

  @NonNull
  public final TextView tvTimer;

  private ActivityCameraBinding(@NonNull ConstraintLayout rootView, @NonNull CameraView cameraView,
      @NonNull ImageView ivCaptureImage, @NonNull AppCompatImageView ivFlash,
      @NonNull AppCompatImageView ivFlipCamera, @NonNull TextView tvTimer) {
    this.rootView = rootView;
    this.cameraView = cameraView;
    this.ivCaptureImage = ivCaptureImage;
    this.ivFlash = ivFlash;
    this.ivFlipCamera = ivFlipCamera;
    this.tvTimer = tvTimer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater take layout params from parent without
    // attaching; the next step attaches, so parent must be non-null when attachToParent is true or
    // addView throws.
    View root = inflater.inflate(R.layout.activity_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCameraBinding bind(@NonNull View rootView) {
    // Set to each view's id just before its lookup, so after a break it still holds the id of the
    // view that was not found.
    int id;
    // Lookups run in field order and stop at the first miss: if cameraView and ivCaptureImage are
    // found but ivFlash is not, id is R.id.ivFlash, ivFlipCamera and tvTimer are never looked up,
    // and the message names ivFlash.
    missingId: {
      id = R.id.cameraView;
      CameraView cameraView = ViewBindings.findChildViewById(rootView, id);
      if (cameraView == null) {
        break missingId;
      }

      id = R.id.ivCaptureImage;
      ImageView ivCaptureImage = ViewBindings.findChildViewById(rootView, id);
      if (ivCaptureImage == null) {
        break missingId;
      }

      id = R.id.ivFlash;
      AppCompatImageView ivFlash = ViewBindings.findChildViewById(rootView, id);
      if (ivFlash == null) {
        break missingId;
      }

      id = R.id.ivFlipCamera;
      AppCompatImageView ivFlipCamera = ViewBindings.findChildViewById(rootView, id);
      if (ivFlipCamera == null) {
        break missingId;
      }

      id = R.id.tvTimer;
      TextView tvTimer = ViewBindings.findChildViewById(rootView, id);
      if (tvTimer == null) {
        break missingId;
      }

      return new ActivityCameraBinding((ConstraintLayout) rootView, cameraView, ivCaptureImage,
          ivFlash, ivFlipCamera, tvTimer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
