/*
 * Binds the drawer_tag_list_item layout: a ConstraintLayout root with an AppCompatImageView
 * ivExpandcollapse and a MaterialTextView title. inflate creates the tree detached, adds it to
 * parent if requested, and calls bind. bind finds iv_expandcollapse, then title, and casts the
 * root; the first absent child causes a NullPointerException carrying its resource name.
 */
package com.obsavan.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.obsavan.android.R;
import com.google.android.material.textview.MaterialTextView;

public final class DrawerTagListItemBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as AppCompatImageView. A view with this ID of another type fails with ClassCastException
   * when the lookup result is assigned.
   */
  @NonNull
  public final AppCompatImageView ivExpandcollapse;

  @NonNull
  public final ConstraintLayout layoutParent;

  @NonNull
  public final MaterialTextView title;

  private DrawerTagListItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView ivExpandcollapse, @NonNull ConstraintLayout layoutParent,
      @NonNull MaterialTextView title) {
    this.rootView = rootView;
    this.ivExpandcollapse = ivExpandcollapse;
    this.layoutParent = layoutParent;
    this.title = title;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DrawerTagListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Returns the new root instead of parent; a true attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.drawer_tag_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DrawerTagListItemBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view so its ID can be reported.
    int id;
    missingId: {
      id = R.id.iv_expandcollapse;
      AppCompatImageView ivExpandcollapse = ViewBindings.findChildViewById(rootView, id);
      if (ivExpandcollapse == null) {
        break missingId;
      }

      // Same object as rootView. A root of another type throws ClassCastException here, before
      // title is looked up.
      ConstraintLayout layoutParent = (ConstraintLayout) rootView;

      id = R.id.title;
      MaterialTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new DrawerTagListItemBinding((ConstraintLayout) rootView, ivExpandcollapse,
          layoutParent, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
