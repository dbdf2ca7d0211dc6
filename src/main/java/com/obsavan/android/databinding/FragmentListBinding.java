/*
 * Gives typed access to each view of the fragment_list layout: the list with its empty-state and
 * progress views, several text views, two labeled switches, a barrier, and two included layouts.
 * inflate builds the layout without attaching it, optionally adds it to the parent, and passes the
 * root to bind. bind resolves the views one by one by id in a fixed order and wraps the included
 * fab and undobar views in FabBinding and UndobarBinding. It constructs the object only after all
 * twenty lookups succeed, so every public field is non-null. The first missing view aborts binding
 * with an exception that carries its resource name.
 */
package com.obsavan.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.obsavan.android.R;
import com.obsavan.android.models.views.InterceptorLinearLayout;
import com.github.angads25.toggle.widget.LabeledSwitch;
import com.google.android.material.progressindicator.CircularProgressIndicator;

public final class FragmentListBinding {
  /**
   * The layout's root, kept private and handed out through getRoot. bind casts the root to
   * FrameLayout, so a root of another type fails with ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * A ConstraintLayout Barrier positions other views and draws nothing itself, but it is still a
   * required child here: binding fails if the layout lacks it.
   */
  @NonNull
  public final Barrier barrierTop;

  @NonNull
  public final LinearLayout emptyList;

  @NonNull
  public final ImageView expandedImage;

  @NonNull
  public final ImageView ivObsaVan;

  /**
   * layoutFab and undobar are nested bindings for included layouts, not Views, so the views inside
   * them are reached through these objects.
   */
  @NonNull
  public final FabBinding layoutFab;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final InterceptorLinearLayout listRoot;

  @NonNull
  public final CircularProgressIndicator progressWheel;

  @NonNull
  public final ImageButton searchCancel;

  @NonNull
  public final TextView searchQuery;

  @NonNull
  public final CoordinatorLayout snackbarPlaceholder;

  @NonNull
  public final LabeledSwitch switchShowOldReminder;

  @NonNull
  public final LabeledSwitch switchTrash;

  @NonNull
  public final TextView tvNoItemsInList;

  @NonNull
  public final TextView tvSearchHint;

  @NonNull
  public final TextView tvSearchType;

  @NonNull
  public final TextView tvSearchTypeHint;

  @NonNull
  public final TextView tvShowOldReminders;

  @NonNull
  public final TextView tvTrash;

  @NonNull
  public final UndobarBinding undobar;

  private FragmentListBinding(@NonNull FrameLayout rootView, @NonNull Barrier barrierTop,
      @NonNull LinearLayout emptyList, @NonNull ImageView expandedImage,
      @NonNull ImageView ivObsaVan, @NonNull FabBinding layoutFab,
      @NonNull RecyclerView list, @NonNull InterceptorLinearLayout listRoot,
      @NonNull CircularProgressIndicator progressWheel, @NonNull ImageButton searchCancel,
      @NonNull TextView searchQuery, @NonNull CoordinatorLayout snackbarPlaceholder,
      @NonNull LabeledSwitch switchShowOldReminder, @NonNull LabeledSwitch switchTrash,
      @NonNull TextView tvNoItemsInList, @NonNull TextView tvSearchHint,
      @NonNull TextView tvSearchType, @NonNull TextView tvSearchTypeHint,
      @NonNull TextView tvShowOldReminders, @NonNull TextView tvTrash,
      @NonNull UndobarBinding undobar) {
    this.rootView = rootView;
    this.barrierTop = barrierTop;
    this.emptyList = emptyList;
    this.expandedImage = expandedImage;
    this.ivObsaVan = ivObsaVan;
    this.layoutFab = layoutFab;
    this.list = list;
    this.listRoot = listRoot;
    this.progressWheel = progressWheel;
    this.searchCancel = searchCancel;
    this.searchQuery = searchQuery;
    this.snackbarPlaceholder = snackbarPlaceholder;
    this.switchShowOldReminder = switchShowOldReminder;
    this.switchTrash = switchTrash;
    this.tvNoItemsInList = tvNoItemsInList;
    this.tvSearchHint = tvSearchHint;
    this.tvSearchType = tvSearchType;
    this.tvSearchTypeHint = tvSearchTypeHint;
    this.tvShowOldReminders = tvShowOldReminders;
    this.tvTrash = tvTrash;
    this.undobar = undobar;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, inflate returns the layout's root rather than parent, which is the
    // view bind must receive. parent is still passed so the root gets matching layout params.
    View root = inflater.inflate(R.layout.fragment_list, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentListBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the failure message can name the missing view.
    int id;
    // A failed lookup breaks out of this block while id still holds the id just tried. For
    // example, if barrierTop and empty_list are found but expanded_image is not, id equals
    // R.id.expanded_image on the error path, and no later view is checked.
    missingId: {
      id = R.id.barrierTop;
      Barrier barrierTop = ViewBindings.findChildViewById(rootView, id);
      if (barrierTop == null) {
        break missingId;
      }

      id = R.id.empty_list;
      LinearLayout emptyList = ViewBindings.findChildViewById(rootView, id);
      if (emptyList == null) {
        break missingId;
      }

      id = R.id.expanded_image;
      ImageView expandedImage = ViewBindings.findChildViewById(rootView, id);
      if (expandedImage == null) {
        break missingId;
      }

      id = R.id.iv_obsaVan;
      ImageView ivObsaVan = ViewBindings.findChildViewById(rootView, id);
      if (ivObsaVan == null) {
        break missingId;
      }

      id = R.id.layout_fab;
      // The included layout's root is looked up as a plain View, because its own children are
      // bound by FabBinding and not by this class.
      View layoutFab = ViewBindings.findChildViewById(rootView, id);
      if (layoutFab == null) {
        break missingId;
      }
      // Wrapping happens in the middle of the sequence, so an exception from FabBinding.bind
      // propagates before list and the views after it are looked up.
      FabBinding binding_layoutFab = FabBinding.bind(layoutFab);

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.list_root;
      InterceptorLinearLayout listRoot = ViewBindings.findChildViewById(rootView, id);
      if (listRoot == null) {
        break missingId;
      }

      id = R.id.progress_wheel;
      CircularProgressIndicator progressWheel = ViewBindings.findChildViewById(rootView, id);
      if (progressWheel == null) {
        break missingId;
      }

      id = R.id.search_cancel;
      ImageButton searchCancel = ViewBindings.findChildViewById(rootView, id);
      if (searchCancel == null) {
        break missingId;
      }

      id = R.id.search_query;
      TextView searchQuery = ViewBindings.findChildViewById(rootView, id);
      if (searchQuery == null) {
        break missingId;
      }

      id = R.id.snackbar_placeholder;
      CoordinatorLayout snackbarPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (snackbarPlaceholder == null) {
        break missingId;
      }

      id = R.id.switch_showOldReminder;
      LabeledSwitch switchShowOldReminder = ViewBindings.findChildViewById(rootView, id);
      if (switchShowOldReminder == null) {
        break missingId;
      }

      id = R.id.switch_trash;
      LabeledSwitch switchTrash = ViewBindings.findChildViewById(rootView, id);
      if (switchTrash == null) {
        break missingId;
      }

      id = R.id.tv_no_items_in_list;
      TextView tvNoItemsInList = ViewBindings.findChildViewById(rootView, id);
      if (tvNoItemsInList == null) {
        break missingId;
      }

      // The lookups mix two id naming styles, tvSearchHint and tv_searchType; each must match the
      // layout entry exactly, or the lookup returns null and binding fails.
      id = R.id.tvSearchHint;
      TextView tvSearchHint = ViewBindings.findChildViewById(rootView, id);
      if (tvSearchHint == null) {
        break missingId;
      }

      id = R.id.tv_searchType;
      TextView tvSearchType = ViewBindings.findChildViewById(rootView, id);
      if (tvSearchType == null) {
        break missingId;
      }

      id = R.id.tvSearchTypeHint;
      TextView tvSearchTypeHint = ViewBindings.findChildViewById(rootView, id);
      if (tvSearchTypeHint == null) {
        break missingId;
      }

      id = R.id.tvShowOldReminders;
      TextView tvShowOldReminders = ViewBindings.findChildViewById(rootView, id);
      if (tvShowOldReminders == null) {
        break missingId;
      }

      id = R.id.tvTrash;
      TextView tvTrash = ViewBindings.findChildViewById(rootView, id);
      if (tvTrash == null) {
        break missingId;
      }

      id = R.id.undobar;
      View undobar = ViewBindings.findChildViewById(rootView, id);
      if (undobar == null) {
        break missingId;
      }
      // The undo bar is wrapped last, so every direct child has already been found before
      // UndobarBinding.bind runs.
      UndobarBinding binding_undobar = UndobarBinding.bind(undobar);

      // The root is cast only here, so a layout whose root is not a FrameLayout fails with
      // ClassCastException even after every child lookup has succeeded.
      return new FragmentListBinding((FrameLayout) rootView, barrierTop, emptyList, expandedImage,
          ivObsaVan, binding_layoutFab, list, listRoot, progressWheel, searchCancel,
          searchQuery, snackbarPlaceholder, switchShowOldReminder, switchTrash, tvNoItemsInList,
          tvSearchHint, tvSearchType, tvSearchTypeHint, tvShowOldReminders, tvTrash,
          binding_undobar);
    }
    // getResourceName converts the id left over from the failed lookup into its full resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
