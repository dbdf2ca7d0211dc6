/*
 * Holds typed references to the views of one row in the notebook tree. inflate builds the row from
 * notebook_layout_expandable and hands its root to bind. bind finds ten required children by id in
 * a fixed order, casts the root to get swipeLayout, then either builds the binding through the
 * private constructor or throws, naming the first absent id. Every field is final, and swipeLayout
 * is the same object that getRoot returns.
 */
package com.obsavan.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.obsavan.android.R;
import com.obsavan.android.ui.SwipeRevealLayout;

/**
 * View binding for notebook_layout_expandable, a row of the notebook tree with its expand chevron.
 * swipeLayout is the root; root is the visible row above the edit, delete and lock buttons.
 */
public final class NotebookLayoutExpandableBinding {
  /**
   * The view given to bind, cast to SwipeRevealLayout and returned by getRoot.
   */
  @NonNull
  private final SwipeRevealLayout rootView;

  @NonNull
  public final ImageView attachmentThumbnail;

  @NonNull
  public final LinearLayout cardLayout;

  @NonNull
  public final TextView count;

  @NonNull
  public final TextView countFolder;

  @NonNull
  public final ImageView deleteButton;

  @NonNull
  public final ImageView editButton;

  /**
   * The chevron looked up by iv_expandcollapse.
   */
  @NonNull
  public final ImageView ivExpandcollapse;

  @NonNull
  public final ImageView ivLock;

  @NonNull
  public final ImageView lockButton;

  /**
   * A FrameLayout found by the id root, below the swipe layout. It differs from the
   * notebook_layout binding, where the view with this id is typed as a LinearLayout.
   */
  @NonNull
  public final FrameLayout root;

  /**
   * The same object as rootView, obtained by a cast rather than by an id lookup.
   */
  @NonNull
  public final SwipeRevealLayout swipeLayout;

  @NonNull
  public final TextView title;

  /**
   * Called only from bind after every lookup has succeeded. Many parameters share a type, so the
   * argument order must match this list, or views would be swapped without a compile error.
   */
  private NotebookLayoutExpandableBinding(@NonNull SwipeRevealLayout rootView,
      @NonNull ImageView attachmentThumbnail, @NonNull LinearLayout cardLayout,
      @NonNull TextView count, @NonNull TextView countFolder, @NonNull ImageView deleteButton,
      @NonNull ImageView editButton, @NonNull ImageView ivExpandcollapse, @NonNull ImageView ivLock,
      @NonNull ImageView lockButton, @NonNull FrameLayout root,
      @NonNull SwipeRevealLayout swipeLayout, @NonNull TextView title) {
    this.rootView = rootView;
    this.attachmentThumbnail = attachmentThumbnail;
    this.cardLayout = cardLayout;
    this.count = count;
    this.countFolder = countFolder;
    this.deleteButton = deleteButton;
    this.editButton = editButton;
    this.ivExpandcollapse = ivExpandcollapse;
    this.ivLock = ivLock;
    this.lockButton = lockButton;
    this.root = root;
    this.swipeLayout = swipeLayout;
    this.title = title;
  }

  /**
   * Returns the view that was passed to bind, which an adapter or parent holds as the row.
   */
  @NonNull
  public SwipeRevealLayout getRoot() {
    return rootView;
  }

  /**
   * The root takes layout parameters from parent because it is inflated with attachment off.
   * addView attaches it only when attachToParent is true, and parent must then be non-null.
   */
  @NonNull
  public static NotebookLayoutExpandableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.notebook_layout_expandable, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds an existing notebook_layout_expandable tree. Lookups search only below the root's
   * children, so a rootView that is not a ViewGroup fails at attachmentThumbnail. A view of an
   * unexpected class fails with ClassCastException at its assignment.
   */
  @NonNull
  public static NotebookLayoutExpandableBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view so its ID can be reported.
    int id;
    // id is set before each lookup, so a break leaves the missing one in it. For example, a row
    // lacking only iv_expandcollapse is reported as iv_expandcollapse after six successful
    // lookups.
    missingId: {
      id = R.id.attachmentThumbnail;
      ImageView attachmentThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (attachmentThumbnail == null) {
        break missingId;
      }

      id = R.id.card_layout;
      LinearLayout cardLayout = ViewBindings.findChildViewById(rootView, id);
      if (cardLayout == null) {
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

      id = R.id.lock_button;
      ImageView lockButton = ViewBindings.findChildViewById(rootView, id);
      if (lockButton == null) {
        break missingId;
      }

      id = R.id.root;
      FrameLayout root = ViewBindings.findChildViewById(rootView, id);
      if (root == null) {
        break missingId;
      }

      // findChildViewById never returns the root, so it is cast here. A root of another class
      // throws ClassCastException before title is looked up.
      SwipeRevealLayout swipeLayout = (SwipeRevealLayout) rootView;

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only when all ten lookups have succeeded; the root is passed as both rootView and
      // swipeLayout.
      return new NotebookLayoutExpandableBinding((SwipeRevealLayout) rootView, attachmentThumbnail,
          cardLayout, count, countFolder, deleteButton, editButton, ivExpandcollapse, ivLock,
          lockButton, root, swipeLayout, title);
    }
    // Gives the qualified name of the missing id in package:type/entry form and throws it as
    // NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
