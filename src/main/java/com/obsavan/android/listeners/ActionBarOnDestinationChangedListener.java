package com.obsavan.android.listeners;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.ui.AppBarConfiguration;

import com.obsavan.android.ObsaVan;
import com.obsavan.android.utils.Utilities;

/**
 * Keeps the action bar's home icon in step with the navigation: the drawer icon on a top-level
 * screen while no notebook is open, the back arrow everywhere else (the same rule Utilities.navigateUp
 * uses to open the drawer).
 */
public class ActionBarOnDestinationChangedListener implements NavController.OnDestinationChangedListener {

  private final AppCompatActivity activity;
  private final AppBarConfiguration configuration;
  private DrawerArrowDrawable arrowDrawable;

  public ActionBarOnDestinationChangedListener(AppCompatActivity activity, AppBarConfiguration configuration) {
    this.activity = activity;
    this.configuration = configuration;
  }

  @Override
  public void onDestinationChanged(@NonNull NavController controller, @NonNull NavDestination destination,
      @Nullable Bundle arguments) {
    ActionBar actionBar = activity.getSupportActionBar();
    if (actionBar == null || destination == null) {
      return;
    }
    boolean drawerIcon = configuration.getOpenableLayout() != null
        && Utilities.matchDestinations(destination, configuration.getTopLevelDestinations())
        && ObsaVan.getInstance().getNavigationCategoriesSize() == 0;
    if (arrowDrawable == null) {
      arrowDrawable = new DrawerArrowDrawable(actionBar.getThemedContext());
    }
    arrowDrawable.setProgress(drawerIcon ? 0f : 1f);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setHomeAsUpIndicator(arrowDrawable);
  }
}
