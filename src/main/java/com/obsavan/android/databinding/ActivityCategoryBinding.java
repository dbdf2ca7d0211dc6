/*
 * Holds typed references to the views of the activity_category layout so callers need no per-view
 * lookups. inflate builds the view tree and hands it to bind. bind checks each required ID in a
 * fixed order and either returns a binding with all eleven public views set or throws, naming the
 * first ID that is absent. The fields are final and set only by the private constructor, so a
 * binding that exists never has a missing view.
 */
package com.obsavan.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.obsavan.android.R;

/**
 * View binding for activity_category, the notebook editor. rootLayout is the root itself.
 */
public final class ActivityCategoryBinding {
  /**
   * Kept private and returned by getRoot, typed as the layout's root class.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView btnImage;

  @NonNull
  public final EditText categoryDescription;

  @NonNull
  public final EditText categoryTitle;

  @NonNull
  public final ImageView close;

  @NonNull
  public final ImageView colorChooser;

  @NonNull
  public final Button delete;

  @NonNull
  public final ImageView ivCross;

  @NonNull
  public final ImageView ivRemoveImage;

  /**
   * The same object as rootView: it is cast from the root, not found among the children.
   */
  @NonNull
  public final RelativeLayout rootLayout;

  @NonNull
  public final Button save;

  @NonNull
  public final TextView tvParentNotebook;

  private ActivityCategoryBinding(@NonNull RelativeLayout rootView, @NonNull ImageView btnImage,
      @NonNull EditText categoryDescription, @NonNull EditText categoryTitle,
      @NonNull ImageView close, @NonNull ImageView colorChooser, @NonNull Button delete,
      @NonNull ImageView ivCross, @NonNull ImageView ivRemoveImage,
      @NonNull RelativeLayout rootLayout, @NonNull Button save,
      @NonNull TextView tvParentNotebook) {
    this.rootView = rootView;
    this.btnImage = btnImage;
    this.categoryDescription = categoryDescription;
    this.categoryTitle = categoryTitle;
    this.close = close;
    this.colorChooser = colorChooser;
    this.delete = delete;
    this.ivCross = ivCross;
    this.ivRemoveImage = ivRemoveImage;
    this.rootLayout = rootLayout;
    this.save = save;
    this.tvParentNotebook = tvParentNotebook;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so a given parent still supplies layout params, then adds the
    // view by hand. When attachToParent is true the parent must not be null, or addView throws.
    View root = inflater.inflate(R.layout.activity_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCategoryBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view so its ID can be reported.
    int id;
    missingId: {
      // The lookups run in the order the fields are declared, so the reported ID is the earliest
      // missing one in that order.
      id = R.id.btn_image;
      ImageView btnImage = ViewBindings.findChildViewById(rootView, id);
      if (btnImage == null) {
        break missingId;
      }

      id = R.id.category_description;
      EditText categoryDescription = ViewBindings.findChildViewById(rootView, id);
      if (categoryDescription == null) {
        break missingId;
      }

      id = R.id.category_title;
      EditText categoryTitle = ViewBindings.findChildViewById(rootView, id);
      if (categoryTitle == null) {
        break missingId;
      }

      id = R.id.close;
      ImageView close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.color_chooser;
      ImageView colorChooser = ViewBindings.findChildViewById(rootView, id);
      if (colorChooser == null) {
        break missingId;
      }

      id = R.id.delete;
      Button delete = ViewBindings.findChildViewById(rootView, id);
      if (delete == null) {
        break missingId;
      }

      id = R.id.iv_cross;
      ImageView ivCross = ViewBindings.findChildViewById(rootView, id);
      if (ivCross == null) {
        break missingId;
      }

      id = R.id.iv_remove_image;
      ImageView ivRemoveImage = ViewBindings.findChildViewById(rootView, id);
      if (ivRemoveImage == null) {
        break missingId;
      }

      // No lookup is made for the root itself; the cast assumes the layout's root is a
      // RelativeLayout, or a ClassCastException is thrown.
      RelativeLayout rootLayout = (RelativeLayout) rootView;

      id = R.id.save;
      Button save = ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      id = R.id.tv_parent_notebook;
      TextView tvParentNotebook = ViewBindings.findChildViewById(rootView, id);
      if (tvParentNotebook == null) {
        break missingId;
      }

      // rootView is cast again here, so rootView and rootLayout end up referring to the same view.
      return new ActivityCategoryBinding((RelativeLayout) rootView, btnImage, categoryDescription,
          categoryTitle, close, colorChooser, delete, ivCross, ivRemoveImage, rootLayout, save,
          tvParentNotebook);
    }
    // Reached only through a break. At that point id still holds the ID whose lookup returned
    // null; for example, it is R.id.save when every earlier view was found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
