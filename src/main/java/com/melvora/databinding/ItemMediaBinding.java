/*
 * Gives typed access to the views of one media item layout under a ConstraintLayout root. inflate
 * builds the layout and passes its root to bind. bind looks up the five children by id in field
 * order and stops at the first that is missing, throwing a NullPointerException with its resource
 * name. Only when all five are found does bind call the private constructor, so every field of a
 * returned binding is non-null.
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

public final class ItemMediaBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivFolderThumbnail;

  @NonNull
  public final AppCompatImageView ivSelect;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvFolderName;

  /**
   * Typed as a plain View, so any view class carrying the id viewAlpha satisfies the lookup.
   */
  @NonNull
  public final View viewAlpha;

  private ItemMediaBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivFolderThumbnail,
      @NonNull AppCompatImageView ivSelect, @NonNull TextView tvDuration,
      @NonNull TextView tvFolderName, @NonNull View viewAlpha) {
    this.rootView = rootView;
    this.ivFolderThumbnail = ivFolderThumbnail;
    this.ivSelect = ivSelect;
    this.tvDuration = tvDuration;
    this.tvFolderName = tvFolderName;
    this.viewAlpha = viewAlpha;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMediaBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root detached, without layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMediaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attached during inflation; the next step attaches only when attachToParent is true,
    // and a null parent then throws.
    View root = inflater.inflate(R.layout.item_media, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMediaBinding bind(@NonNull View rootView) {
    // Updated before each lookup so that after a break it names the view that was not found.
    int id;
    // Lookups stop at the first miss: if ivFolderThumbnail is found and ivSelect is not, id is
    // R.id.ivSelect, tvDuration, tvFolderName and viewAlpha are never looked up, and the message
    // names ivSelect.
    missingId: {
      id = R.id.ivFolderThumbnail;
      ImageView ivFolderThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (ivFolderThumbnail == null) {
        break missingId;
      }

      id = R.id.ivSelect;
      AppCompatImageView ivSelect = ViewBindings.findChildViewById(rootView, id);
      if (ivSelect == null) {
        break missingId;
      }

      id = R.id.tvDuration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      id = R.id.tvFolderName;
      TextView tvFolderName = ViewBindings.findChildViewById(rootView, id);
      if (tvFolderName == null) {
        break missingId;
      }

      id = R.id.viewAlpha;
      View viewAlpha = ViewBindings.findChildViewById(rootView, id);
      if (viewAlpha == null) {
        break missingId;
      }

      // The cast requires a ConstraintLayout root, otherwise ClassCastException.
      return new ItemMediaBinding((ConstraintLayout) rootView, ivFolderThumbnail, ivSelect,
          tvDuration, tvFolderName, viewAlpha);
    }
    // getResourceName gives the text name of the failed id for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
