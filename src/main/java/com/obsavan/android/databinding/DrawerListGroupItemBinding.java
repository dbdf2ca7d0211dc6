/*
 * Binds the drawer_list_group_item layout: a ConstraintLayout root with an ImageView ivManage and
 * a MaterialTextView title. inflate builds the tree detached, adds it to parent only on request,
 * and delegates to bind. bind looks up iv_manage, then title, and casts the root; a missing child
 * produces a NullPointerException carrying its resource name.
 */
package com.obsavan.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.obsavan.android.R;
import com.google.android.material.textview.MaterialTextView;

public final class DrawerListGroupItemBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivManage;

  /**
   * The root view cast to ConstraintLayout, the same object as rootView.
   */
  @NonNull
  public final ConstraintLayout layoutParent;

  @NonNull
  public final MaterialTextView title;

  private DrawerListGroupItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView ivManage, @NonNull ConstraintLayout layoutParent,
      @NonNull MaterialTextView title) {
    this.rootView = rootView;
    this.ivManage = ivManage;
    this.layoutParent = layoutParent;
    this.title = title;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DrawerListGroupItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Returns the inflated root rather than parent; if attachToParent is true, parent must be
    // non-null for the addView call below.
    View root = inflater.inflate(R.layout.drawer_list_group_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DrawerListGroupItemBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view so its ID can be reported.
    int id;
    // If iv_manage is present but title is absent, id still holds R.id.title at the break, and the
    // exception reports that name.
    missingId: {
      id = R.id.iv_manage;
      ImageView ivManage = ViewBindings.findChildViewById(rootView, id);
      if (ivManage == null) {
        break missingId;
      }

      ConstraintLayout layoutParent = (ConstraintLayout) rootView;

      id = R.id.title;
      MaterialTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new DrawerListGroupItemBinding((ConstraintLayout) rootView, ivManage, layoutParent,
          title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
