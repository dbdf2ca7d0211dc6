/*
 * Binds the drawer_list_item layout, whose root is a ConstraintLayout holding a count TextView,
 * two ImageViews (icNote and icon) and a MaterialTextView title. inflate builds the tree detached,
 * optionally attaches it to parent, and passes it to bind. bind checks count, ic_note, icon and
 * title in that order and casts the root, so a caller either gets every reference set or a
 * NullPointerException naming the first missing ID.
 */
package com.obsavan.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.obsavan.android.R;
import com.google.android.material.textview.MaterialTextView;

public final class DrawerListItemBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView count;

  @NonNull
  public final ImageView icNote;

  @NonNull
  public final ImageView icon;

  /**
   * Holds the root itself rather than a looked-up child.
   */
  @NonNull
  public final ConstraintLayout layoutParent;

  @NonNull
  public final MaterialTextView title;

  private DrawerListItemBinding(@NonNull ConstraintLayout rootView, @NonNull TextView count,
      @NonNull ImageView icNote, @NonNull ImageView icon, @NonNull ConstraintLayout layoutParent,
      @NonNull MaterialTextView title) {
    this.rootView = rootView;
    this.count = count;
    this.icNote = icNote;
    this.icon = icon;
    this.layoutParent = layoutParent;
    this.title = title;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DrawerListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach set to false so the root is returned; attaching to parent happens only
    // when asked, and then parent must not be null.
    View root = inflater.inflate(R.layout.drawer_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DrawerListItemBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view so its ID can be reported.
    int id;
    // The lookups run in a fixed order. With count and ic_note present but icon missing, the break
    // leaves id = R.id.icon, and title is never searched.
    missingId: {
      id = R.id.count;
      TextView count = ViewBindings.findChildViewById(rootView, id);
      if (count == null) {
        break missingId;
      }

      id = R.id.ic_note;
      ImageView icNote = ViewBindings.findChildViewById(rootView, id);
      if (icNote == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      // A wrong root type fails here with ClassCastException, before title is checked.
      ConstraintLayout layoutParent = (ConstraintLayout) rootView;

      id = R.id.title;
      MaterialTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new DrawerListItemBinding((ConstraintLayout) rootView, count, icNote, icon,
          layoutParent, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
