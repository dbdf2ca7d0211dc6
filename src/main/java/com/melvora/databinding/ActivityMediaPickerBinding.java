/*
 * Gives typed access to the media picker activity layout: a LinearLayout root holding a
 * FrameLayout container and a toolbar. inflate builds the layout and hands its root to bind. bind
 * looks up both children by id and throws a NullPointerException naming the first one it cannot
 * find.
 */
package com.melvora.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melvora.R;

public final class ActivityMediaPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout ftContainer;

  @NonNull
  public final Toolbar toolbar;

  private ActivityMediaPickerBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout ftContainer, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.ftContainer = ftContainer;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMediaPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root takes no layout params from a parent and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMediaPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation; when attachToParent is true the next step calls addView, so
    // parent must then be non-null.
    View root = inflater.inflate(R.layout.activity_media_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMediaPickerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The container is checked before the toolbar, so if both are missing the message names
      // ftContainer.
      id = R.id.ftContainer;
      FrameLayout ftContainer = ViewBindings.findChildViewById(rootView, id);
      if (ftContainer == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException.
      return new ActivityMediaPickerBinding((LinearLayout) rootView, ftContainer, toolbar);
    }
    // getResourceName turns the numeric id held in id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
