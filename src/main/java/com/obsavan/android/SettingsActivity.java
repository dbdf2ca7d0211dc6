package com.obsavan.android;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obsavan.android.models.Category;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Settings screen. It hosts SettingsFragment for the root preferences and opens each
 * sub-screen as a new SettingsFragment on the back stack, so back returns to the screen before.
 */
public class SettingsActivity extends BaseActivity {

  @BindView(R.id.toolbar)
  Toolbar toolbar;

  @BindView(R.id.crouton_handle)
  ViewGroup croutonViewContainer;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);
    ButterKnife.bind(this);
    setToolbar(true);
    if (savedInstanceState == null) {
      // Set through the action bar, so the activity label does not later replace the titles
      // the screens put on the toolbar.
      setActionBarTitle(getString(R.string.settings));
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.settings_content, new SettingsFragment())
          .commit();
    } else {
      // Restored fragments attach before the toolbar exists, so they cannot set the title.
      setActionBarTitle(String.valueOf(savedInstanceState.getCharSequence("title")));
    }
  }

  @Override
  protected void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putCharSequence("title", toolbar.getTitle());
  }

  /**
   * Opens the sub-screen whose preference XML is named key, e.g. "settings_notifications".
   * The back stack entry keeps the current title so back can put it again.
   */
  public void switchToScreen(String key) {
    SettingsFragment fragment = new SettingsFragment();
    Bundle args = new Bundle();
    args.putString("xmlName", key);
    fragment.setArguments(args);
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.settings_content, fragment)
        .addToBackStack(String.valueOf(toolbar.getTitle()))
        .commit();
  }

  @Override
  public void onBackPressed() {
    FragmentManager fragmentManager = getSupportFragmentManager();
    int count = fragmentManager.getBackStackEntryCount();
    if (count > 0) {
      toolbar.setTitle(fragmentManager.getBackStackEntryAt(count - 1).getName());
    }
    // Pops the last sub-screen, or closes the activity on the root screen.
    super.onBackPressed();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  public void showMessage(int messageId, Style style) {
    Crouton.makeText(this, getString(messageId), style, croutonViewContainer).show();
  }

  /**
   * A notebook picked in the launch notebook dialog of the shown screen.
   */
  public void onCategoryClick(Category category) {
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.settings_content);
    if (fragment instanceof SettingsFragment) {
      ((SettingsFragment) fragment).onSelectLaunchNotebook(category);
    }
  }
}
