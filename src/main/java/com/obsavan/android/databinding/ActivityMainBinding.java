/*
 * Binds the activity_main layout: a DrawerLayout root with two included layouts, each passed to
 * its own binding's bind. inflate creates the tree and calls bind, which returns a complete
 * binding or throws naming the first include not found.
 */
package com.obsavan.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBindings;

import com.obsavan.android.R;

/**
 * View binding for activity_main: the drawer layout holding the app bar include and the navigation
 * drawer include, each wrapped in its own nested binding.
 */
public final class ActivityMainBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final AppBarMainBinding appBarMain;

  /**
   * The same object as rootView; no lookup is made for it.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final FragmentNavigationDrawerBinding navDrawerLayout;

  private ActivityMainBinding(@NonNull DrawerLayout rootView, @NonNull AppBarMainBinding appBarMain,
      @NonNull DrawerLayout drawerLayout,
      @NonNull FragmentNavigationDrawerBinding navDrawerLayout) {
    this.rootView = rootView;
    this.appBarMain = appBarMain;
    this.drawerLayout = drawerLayout;
    this.navDrawerLayout = navDrawerLayout;
  }

  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // With attachToParent true, parent must be non-null, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view so its ID can be reported.
    int id;
    missingId: {
      id = R.id.app_bar_main;
      View appBarMain = ViewBindings.findChildViewById(rootView, id);
      if (appBarMain == null) {
        break missingId;
      }
      // The include's root view is handed on, and that binding resolves the views inside it before
      // the drawer include is looked up.
      AppBarMainBinding binding_appBarMain = AppBarMainBinding.bind(appBarMain);

      // Cast rather than looked up, because the root is the drawer layout itself; a root of any
      // other class would throw ClassCastException.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.nav_drawer_layout;
      View navDrawerLayout = ViewBindings.findChildViewById(rootView, id);
      if (navDrawerLayout == null) {
        break missingId;
      }
      FragmentNavigationDrawerBinding binding_navDrawerLayout =
          FragmentNavigationDrawerBinding.bind(navDrawerLayout);

      return new ActivityMainBinding((DrawerLayout) rootView, binding_appBarMain, drawerLayout,
          binding_navDrawerLayout);
    }
    // id still holds the include ID whose lookup failed, either R.id.app_bar_main or
    // R.id.nav_drawer_layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
