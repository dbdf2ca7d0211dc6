/*
 * Holds typed references to the views of the dialog_list_notebook_item layout, whose root is a
 * ConstraintLayout. inflate builds the view tree and hands it to bind. bind looks up nine child
 * views by ID in a fixed order and casts the root; the first absent child aborts with a
 * NullPointerException naming its ID. Every field is final and set once by the private
 * constructor, so a caller gets either a fully populated binding or an exception.
 */
package com.obsavan.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.obsavan.android.R;
import com.google.android.material.textview.MaterialTextView;

public final class DialogListNotebookItemBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView count;

  @NonNull
  public final TextView countFolder;

  @NonNull
  public final ImageView icCategory;

  @NonNull
  public final ImageView icNote;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final ImageView ivExpandcollapse;

  @NonNull
  public final ImageView ivLock;

  @NonNull
  public final LinearLayout layoutChilds;

  /**
   * Same object as rootView: it is the root cast, not a looked-up child, so it can never be
   * reported missing.
   */
  @NonNull
  public final ConstraintLayout layoutParent;

  @NonNull
  public final MaterialTextView title;

  private DialogListNotebookItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView count, @NonNull TextView countFolder, @NonNull ImageView icCategory,
      @NonNull ImageView icNote, @NonNull ImageView icon, @NonNull ImageView ivExpandcollapse,
      @NonNull ImageView ivLock, @NonNull LinearLayout layoutChilds,
      @NonNull ConstraintLayout layoutParent, @NonNull MaterialTextView title) {
    this.rootView = rootView;
    this.count = count;
    this.countFolder = countFolder;
    this.icCategory = icCategory;
    this.icNote = icNote;
    this.icon = icon;
    this.ivExpandcollapse = ivExpandcollapse;
    this.ivLock = ivLock;
    this.layoutChilds = layoutChilds;
    this.layoutParent = layoutParent;
    this.title = title;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogListNotebookItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the new root instead of parent, while parent still
    // supplies layout params; any attaching is then done explicitly below.
    View root = inflater.inflate(R.layout.dialog_list_notebook_item, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogListNotebookItemBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view so its ID can be reported.
    int id;
    // Each step stores the ID before its lookup, so a break leaves id holding the view that was
    // not found. For example, if count exists but count_folder does not, the block exits with id =
    // R.id.count_folder and the message names that resource.
    missingId: {
      id = R.id.count;
      TextView count = ViewBindings.findChildViewById(rootView, id);
      if (count == null) {
        break missingId;
      }

      id = R.id.count_folder;
      TextView countFolder = ViewBindings.findChildViewById(rootView, id);
      if (countFolder == null) {
        break missingId;
      }

      id = R.id.ic_category;
      ImageView icCategory = ViewBindings.findChildViewById(rootView, id);
      if (icCategory == null) {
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

      id = R.id.iv_expandcollapse;
      ImageView ivExpandcollapse = ViewBindings.findChildViewById(rootView, id);
      if (ivExpandcollapse == null) {
        break missingId;
      }

      id = R.id.iv_lock;
      ImageView ivLock = ViewBindings.findChildViewById(rootView, id);
      if (ivLock == null) {
        break missingId;
      }

      id = R.id.layout_childs;
      LinearLayout layoutChilds = ViewBindings.findChildViewById(rootView, id);
      if (layoutChilds == null) {
        break missingId;
      }

      // The cast happens before the title lookup, so a root that is not a ConstraintLayout raises
      // ClassCastException even when title is also absent.
      ConstraintLayout layoutParent = (ConstraintLayout) rootView;

      id = R.id.title;
      MaterialTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new DialogListNotebookItemBinding((ConstraintLayout) rootView, count, countFolder,
          icCategory, icNote, icon, ivExpandcollapse, ivLock, layoutChilds, layoutParent, title);
    }
    // Only reached through a break; getResourceName turns the stored integer ID into its readable
    // package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
