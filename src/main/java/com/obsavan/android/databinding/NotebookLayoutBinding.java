/*
 * Holds typed references to the views of one notebook row. inflate builds the row from
 * notebook_layout and hands its root to bind. bind finds the nine required children by id in a
 * fixed order, then builds the binding through the private constructor, or throws naming the first
 * absent id. No field refers to the swipe layout except the private rootView behind getRoot.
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
import androidx.viewbinding.ViewBindings;

import com.obsavan.android.R;
import com.obsavan.android.ui.SwipeRevealLayout;

/**
 * View binding for notebook_layout, a notebook row among the notes. The root is the swipe
 * layout, which has no id; root is the visible row above the edit, delete and lock buttons.
 */
public final class NotebookLayoutBinding {
  /**
   * The view given to bind, cast to SwipeRevealLayout and returned by getRoot; no public field
   * refers to it.
   */
  @NonNull
  private final SwipeRevealLayout rootView;

  @NonNull
  public final ImageView attachmentThumbnail;

  @NonNull
  public final TextView count;

  @NonNull
  public final TextView countFolder;

  @NonNull
  public final ImageView deleteButton;

  @NonNull
  public final ImageView editButton;

  @NonNull
  public final ImageView ivLock;

  @NonNull
  public final ImageView lockButton;

  /**
   * A LinearLayout found by the id root, below the swipe layout; it is not the view getRoot
   * returns.
   */
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final TextView title;

  /**
   * Called only from bind with every argument checked non-null. Several parameters share a type,
   * so the argument order must follow this list.
   */
  private NotebookLayoutBinding(@NonNull SwipeRevealLayout rootView,
      @NonNull ImageView attachmentThumbnail, @NonNull TextView count,
      @NonNull TextView countFolder, @NonNull ImageView deleteButton, @NonNull ImageView editButton,
      @NonNull ImageView ivLock, @NonNull ImageView lockButton, @NonNull LinearLayout root,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.attachmentThumbnail = attachmentThumbnail;
    this.count = count;
    this.countFolder = countFolder;
    this.deleteButton = deleteButton;
    this.editButton = editButton;
    this.ivLock = ivLock;
    this.lockButton = lockButton;
    this.root = root;
    this.title = title;
  }

  @NonNull
  public SwipeRevealLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with attachment off so the root gets parent's layout parameters, then adds it only
   * when attachToParent is true, which needs a non-null parent.
   */
  @NonNull
  public static NotebookLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.notebook_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups search only below the root's children, so a rootView that is not a ViewGroup fails at
   * attachmentThumbnail. A view with an unexpected class fails with ClassCastException at its
   * assignment.
   */
  @NonNull
  public static NotebookLayoutBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view so its ID can be reported.
    int id;
    // id holds the id last tried, so a break reports that view. For example, if count_folder is
    // missing, attachmentThumbnail and count were found before it and the message names
    // count_folder.
    missingId: {
      id = R.id.attachmentThumbnail;
      ImageView attachmentThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (attachmentThumbnail == null) {
        break missingId;
      }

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

      id = R.id.delete_button;
      ImageView deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.edit_button;
      ImageView editButton = ViewBindings.findChildViewById(rootView, id);
      if (editButton == null) {
        break missingId;
      }

      id = R.id.iv_lock;
      ImageView ivLock = ViewBindings.findChildViewById(rootView, id);
      if (ivLock == null) {
        break missingId;
      }

      id = R.id.lock_button;
      ImageView lockButton = ViewBindings.findChildViewById(rootView, id);
      if (lockButton == null) {
        break missingId;
      }

      id = R.id.root;
      LinearLayout root = ViewBindings.findChildViewById(rootView, id);
      if (root == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root is cast only here, after all nine lookups have succeeded. A root of another class
      // therefore throws ClassCastException only when every child was found.
      return new NotebookLayoutBinding((SwipeRevealLayout) rootView, attachmentThumbnail, count,
          countFolder, deleteButton, editButton, ivLock, lockButton, root, title);
    }
    // Reports the qualified name of the missing id in package:type/entry form, thrown as
    // NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
