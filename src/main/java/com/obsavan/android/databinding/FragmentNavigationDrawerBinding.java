/*
 * Collects typed references to the navigation drawer layout's views from an already inflated root
 * passed to bind. bind looks up each child by id in a fixed order, and every lookup must succeed
 * before the constructor runs, so all public fields are non-null. The root plays two roles: it is
 * cast to ConstraintLayout for the private rootView and is also published as navDrawerLayout,
 * which gives callers access to it. A missing view ends binding with an exception that names its
 * resource.
 */
package com.obsavan.android.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.obsavan.android.R;
import com.github.angads25.toggle.widget.LabeledSwitch;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.progressindicator.CircularProgressIndicator;

public final class FragmentNavigationDrawerBinding {
  /**
   * The layout's root, cast from the view given to bind; the public navDrawerLayout field refers
   * to the same object.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Bound as a plain View, so a view of any type with this id satisfies the lookup.
   */
  @NonNull
  public final View background;

  @NonNull
  public final Barrier barrierBottom;

  @NonNull
  public final Barrier barrierTop;

  @NonNull
  public final AppCompatButton btnLogin;

  @NonNull
  public final RecyclerView drawerList;

  /**
   * Not looked up by id but taken from the root itself, so it always equals rootView.
   */
  @NonNull
  public final ConstraintLayout navDrawerLayout;

  @NonNull
  public final AppCompatTextView navdrawerName;

  @NonNull
  public final AppCompatTextView navdrawerTitle;

  @NonNull
  public final ShapeableImageView profileImage;

  @NonNull
  public final CircularProgressIndicator progressWheel;

  @NonNull
  public final LabeledSwitch switchDarkTheme;

  @NonNull
  public final LabeledSwitch switchFolderView;

  @NonNull
  public final TextView tvDarkTheme;

  @NonNull
  public final TextView tvFolderView;

  @NonNull
  public final TextView tvLastSync;

  @NonNull
  public final AppCompatButton tvPro;

  private FragmentNavigationDrawerBinding(@NonNull ConstraintLayout rootView,
      @NonNull View background, @NonNull Barrier barrierBottom, @NonNull Barrier barrierTop,
      @NonNull AppCompatButton btnLogin, @NonNull RecyclerView drawerList,
      @NonNull ConstraintLayout navDrawerLayout, @NonNull AppCompatTextView navdrawerName,
      @NonNull AppCompatTextView navdrawerTitle, @NonNull ShapeableImageView profileImage,
      @NonNull CircularProgressIndicator progressWheel, @NonNull LabeledSwitch switchDarkTheme,
      @NonNull LabeledSwitch switchFolderView, @NonNull TextView tvDarkTheme,
      @NonNull TextView tvFolderView, @NonNull TextView tvLastSync,
      @NonNull AppCompatButton tvPro) {
    this.rootView = rootView;
    this.background = background;
    this.barrierBottom = barrierBottom;
    this.barrierTop = barrierTop;
    this.btnLogin = btnLogin;
    this.drawerList = drawerList;
    this.navDrawerLayout = navDrawerLayout;
    this.navdrawerName = navdrawerName;
    this.navdrawerTitle = navdrawerTitle;
    this.profileImage = profileImage;
    this.progressWheel = progressWheel;
    this.switchDarkTheme = switchDarkTheme;
    this.switchFolderView = switchFolderView;
    this.tvDarkTheme = tvDarkTheme;
    this.tvFolderView = tvFolderView;
    this.tvLastSync = tvLastSync;
    this.tvPro = tvPro;
  }

  @NonNull
  public static FragmentNavigationDrawerBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the failure message can name the missing view.
    int id;
    // A failed lookup breaks out of this block while id still holds the id just tried. For
    // example, if background is found but barrierBottom is not, id equals R.id.barrierBottom on
    // the error path, and the remaining views are not checked.
    missingId: {
      id = R.id.background;
      View background = ViewBindings.findChildViewById(rootView, id);
      if (background == null) {
        break missingId;
      }

      id = R.id.barrierBottom;
      Barrier barrierBottom = ViewBindings.findChildViewById(rootView, id);
      if (barrierBottom == null) {
        break missingId;
      }

      id = R.id.barrierTop;
      Barrier barrierTop = ViewBindings.findChildViewById(rootView, id);
      if (barrierTop == null) {
        break missingId;
      }

      id = R.id.btnLogin;
      AppCompatButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.drawer_list;
      RecyclerView drawerList = ViewBindings.findChildViewById(rootView, id);
      if (drawerList == null) {
        break missingId;
      }

      // The root is cast here rather than searched for, so no id is recorded. This step can fail
      // only with ClassCastException, never through the missing-view path, and it leaves id as it
      // was after the drawer_list lookup.
      ConstraintLayout navDrawerLayout = (ConstraintLayout) rootView;

      id = R.id.navdrawer_name;
      // The name and title views are bound as AppCompatTextView, so the views with these ids must
      // be that type or a subclass; any other type fails with ClassCastException at the
      // assignment.
      AppCompatTextView navdrawerName = ViewBindings.findChildViewById(rootView, id);
      if (navdrawerName == null) {
        break missingId;
      }

      id = R.id.navdrawer_title;
      AppCompatTextView navdrawerTitle = ViewBindings.findChildViewById(rootView, id);
      if (navdrawerTitle == null) {
        break missingId;
      }

      id = R.id.profile_image;
      ShapeableImageView profileImage = ViewBindings.findChildViewById(rootView, id);
      if (profileImage == null) {
        break missingId;
      }

      id = R.id.progress_wheel;
      CircularProgressIndicator progressWheel = ViewBindings.findChildViewById(rootView, id);
      if (progressWheel == null) {
        break missingId;
      }

      id = R.id.switch_darkTheme;
      LabeledSwitch switchDarkTheme = ViewBindings.findChildViewById(rootView, id);
      if (switchDarkTheme == null) {
        break missingId;
      }

      id = R.id.switch_folderView;
      LabeledSwitch switchFolderView = ViewBindings.findChildViewById(rootView, id);
      if (switchFolderView == null) {
        break missingId;
      }

      id = R.id.tvDarkTheme;
      TextView tvDarkTheme = ViewBindings.findChildViewById(rootView, id);
      if (tvDarkTheme == null) {
        break missingId;
      }

      id = R.id.tvFolderView;
      TextView tvFolderView = ViewBindings.findChildViewById(rootView, id);
      if (tvFolderView == null) {
        break missingId;
      }

      id = R.id.tv_last_sync;
      TextView tvLastSync = ViewBindings.findChildViewById(rootView, id);
      if (tvLastSync == null) {
        break missingId;
      }

      id = R.id.tv_pro;
      // Bound as AppCompatButton, so the view with this id has to be an AppCompatButton or a
      // subclass; a plain TextView there would fail with ClassCastException at this assignment.
      AppCompatButton tvPro = ViewBindings.findChildViewById(rootView, id);
      if (tvPro == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout a second time here and stored as rootView; after the
      // earlier cast has succeeded, this one cannot fail.
      return new FragmentNavigationDrawerBinding((ConstraintLayout) rootView, background,
          barrierBottom, barrierTop, btnLogin, drawerList, navDrawerLayout, navdrawerName,
          navdrawerTitle, profileImage, progressWheel, switchDarkTheme, switchFolderView,
          tvDarkTheme, tvFolderView, tvLastSync, tvPro);
    }
    // getResourceName turns the recorded id into its full resource name, so the exception message
    // identifies the exact layout entry that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
