/*
 * Binds the drawer_list_notebook_item layout: a ConstraintLayout root with two count TextViews,
 * seven image views, a LinearLayout layoutChilds and a MaterialTextView title. inflate builds the
 * tree detached, attaches it on request, and calls bind. bind makes twelve ID lookups in a fixed
 * order and casts the root for layoutParent. The first missing child stops the sequence and is
 * reported by name in a NullPointerException, so later views are never searched.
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
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.obsavan.android.R;
import com.google.android.material.textview.MaterialTextView;

public final class DrawerListNotebookItemBinding {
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

  /**
   * Typed as AppCompatImageView. The generic lookup result is cast on assignment, so a plain
   * ImageView with this ID fails with ClassCastException instead of being reported missing.
   */
  @NonNull
  public final AppCompatImageView icon;

  @NonNull
  public final ImageView ivExpand;

  @NonNull
  public final ImageView ivExpandcollapse;

  @NonNull
  public final ImageView ivLock;

  @NonNull
  public final ImageView ivManage;

  @NonNull
  public final ImageView ivSort;

  @NonNull
  public final LinearLayout layoutChilds;

  /**
   * The root itself, cast to ConstraintLayout; it is not searched for by ID.
   */
  @NonNull
  public final ConstraintLayout layoutParent;

  @NonNull
  public final MaterialTextView title;

  private DrawerListNotebookItemBinding(@NonNull ConstraintLayout rootView, @NonNull TextView count,
      @NonNull TextView countFolder, @NonNull ImageView icCategory, @NonNull ImageView icNote,
      @NonNull AppCompatImageView icon, @NonNull ImageView ivExpand,
      @NonNull ImageView ivExpandcollapse, @NonNull ImageView ivLock, @NonNull ImageView ivManage,
      @NonNull ImageView ivSort, @NonNull LinearLayout layoutChilds,
      @NonNull ConstraintLayout layoutParent, @NonNull MaterialTextView title) {
    this.rootView = rootView;
    this.count = count;
    this.countFolder = countFolder;
    this.icCategory = icCategory;
    this.icNote = icNote;
    this.icon = icon;
    this.ivExpand = ivExpand;
    this.ivExpandcollapse = ivExpandcollapse;
    this.ivLock = ivLock;
    this.ivManage = ivManage;
    this.ivSort = ivSort;
    this.layoutChilds = layoutChilds;
    this.layoutParent = layoutParent;
    this.title = title;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DrawerListNotebookItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Detached inflation returns the new root; when attachToParent is true, parent must be
    // non-null because addView is called on it.
    View root = inflater.inflate(R.layout.drawer_list_notebook_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DrawerListNotebookItemBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view so its ID can be reported.
    int id;
    // Each lookup records its ID first. If the first eight views exist but iv_manage does not, the
    // break leaves id = R.id.iv_manage, and iv_sort, layout_childs and title are skipped.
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
      AppCompatImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.iv_expand;
      ImageView ivExpand = ViewBindings.findChildViewById(rootView, id);
      if (ivExpand == null) {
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

      id = R.id.iv_manage;
      ImageView ivManage = ViewBindings.findChildViewById(rootView, id);
      if (ivManage == null) {
        break missingId;
      }

      id = R.id.iv_sort;
      ImageView ivSort = ViewBindings.findChildViewById(rootView, id);
      if (ivSort == null) {
        break missingId;
      }

      id = R.id.layout_childs;
      LinearLayout layoutChilds = ViewBindings.findChildViewById(rootView, id);
      if (layoutChilds == null) {
        break missingId;
      }

      // Cast before the title lookup, so a non-ConstraintLayout root raises ClassCastException
      // ahead of any missing-title report.
      ConstraintLayout layoutParent = (ConstraintLayout) rootView;

      id = R.id.title;
      MaterialTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Argument order must match the constructor's parameter list. Several arguments are
      // ImageViews of the same type, so a swap would still compile but bind the wrong view.
      return new DrawerListNotebookItemBinding((ConstraintLayout) rootView, count, countFolder,
          icCategory, icNote, icon, ivExpand, ivExpandcollapse, ivLock, ivManage, ivSort,
          layoutChilds, layoutParent, title);
    }
    // Reached only through a break; it converts the stored integer ID into a resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
