/*
 * Holds typed references to the views of the fragment_category_list layout, so callers can use
 * them without their own findViewById calls. A caller either inflates the layout with inflate,
 * which then hands the root to bind, or passes an already inflated root straight to bind. bind
 * looks up each required child by id in a fixed order and wraps the included undobar view in its
 * own UndobarBinding. The instance is built only after every lookup succeeds, so each public field
 * is set once and is non-null. The first view that cannot be found ends binding with an exception
 * that names its resource.
 */
package com.obsavan.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.obsavan.android.R;
import com.obsavan.android.models.views.InterceptorFrameLayout;
import com.obsavan.android.utils.MovableFloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

public final class FragmentCategoryListBinding {
  /**
   * The layout's own root, kept private and returned by getRoot. bind casts the root to
   * RelativeLayout, so a root of any other type fails with ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout emptyList;

  @NonNull
  public final MovableFloatingActionButton fabAdd;

  @NonNull
  public final ImageView ivObsaVan;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final InterceptorFrameLayout listRoot;

  @NonNull
  public final CircularProgressIndicator progressWheel;

  @NonNull
  public final CoordinatorLayout snackbarPlaceholder;

  @NonNull
  public final TextView tvNoItemsInList;

  /**
   * A nested binding for the included undo bar rather than a View; the views inside it are reached
   * through this object.
   */
  @NonNull
  public final UndobarBinding undobar;

  private FragmentCategoryListBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout emptyList, @NonNull MovableFloatingActionButton fabAdd,
      @NonNull ImageView ivObsaVan, @NonNull RecyclerView list,
      @NonNull InterceptorFrameLayout listRoot, @NonNull CircularProgressIndicator progressWheel,
      @NonNull CoordinatorLayout snackbarPlaceholder, @NonNull TextView tvNoItemsInList,
      @NonNull UndobarBinding undobar) {
    this.rootView = rootView;
    this.emptyList = emptyList;
    this.fabAdd = fabAdd;
    this.ivObsaVan = ivObsaVan;
    this.list = list;
    this.listRoot = listRoot;
    this.progressWheel = progressWheel;
    this.snackbarPlaceholder = snackbarPlaceholder;
    this.tvNoItemsInList = tvNoItemsInList;
    this.undobar = undobar;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCategoryListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, inflate returns the layout's root rather than parent, and that root
    // is what bind expects. parent is still passed so the root gets layout params from it.
    View root = inflater.inflate(R.layout.fragment_category_list, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCategoryListBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the failure message can name the missing view.
    int id;
    // A failed lookup breaks out of this block while id still holds the id just tried. For
    // example, if empty_list is found but fab_add is not, id is R.id.fab_add on the error path,
    // and the lookups after it are skipped.
    missingId: {
      id = R.id.empty_list;
      LinearLayout emptyList = ViewBindings.findChildViewById(rootView, id);
      if (emptyList == null) {
        break missingId;
      }

      id = R.id.fab_add;
      MovableFloatingActionButton fabAdd = ViewBindings.findChildViewById(rootView, id);
      if (fabAdd == null) {
        break missingId;
      }

      id = R.id.iv_obsaVan;
      ImageView ivObsaVan = ViewBindings.findChildViewById(rootView, id);
      if (ivObsaVan == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.list_root;
      InterceptorFrameLayout listRoot = ViewBindings.findChildViewById(rootView, id);
      if (listRoot == null) {
        break missingId;
      }

      id = R.id.progress_wheel;
      CircularProgressIndicator progressWheel = ViewBindings.findChildViewById(rootView, id);
      if (progressWheel == null) {
        break missingId;
      }

      id = R.id.snackbar_placeholder;
      CoordinatorLayout snackbarPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (snackbarPlaceholder == null) {
        break missingId;
      }

      id = R.id.tv_no_items_in_list;
      TextView tvNoItemsInList = ViewBindings.findChildViewById(rootView, id);
      if (tvNoItemsInList == null) {
        break missingId;
      }

      id = R.id.undobar;
      View undobar = ViewBindings.findChildViewById(rootView, id);
      if (undobar == null) {
        break missingId;
      }
      // The included view is wrapped before construction, so a failure inside UndobarBinding.bind
      // propagates before this binding exists.
      UndobarBinding binding_undobar = UndobarBinding.bind(undobar);

      return new FragmentCategoryListBinding((RelativeLayout) rootView, emptyList, fabAdd,
          ivObsaVan, list, listRoot, progressWheel, snackbarPlaceholder, tvNoItemsInList,
          binding_undobar);
    }
    // getResourceName turns the numeric id into its full resource name, so the message names the
    // layout entry instead of a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
