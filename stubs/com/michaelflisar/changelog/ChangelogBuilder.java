// Small replacement written for this project for the Changelog library, which no registry serves.
package com.michaelflisar.changelog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;

/**
 * Shows the app's changelog in a dialog. The app ships no changelog text, so the dialog lists the
 * current version. With managed show-on-start it appears once per version: the last shown version
 * code is remembered in the given preferences.
 */
public class ChangelogBuilder {
  private static final String KEY_LAST_VERSION = "changelog_last_shown_version";
  private boolean bulletList;
  private boolean managedShowOnStart;
  private boolean rateButton;
  private boolean isFirstStart;

  public ChangelogBuilder withUseBulletList(boolean useBulletList) {
    bulletList = useBulletList;
    return this;
  }

  public ChangelogBuilder withManagedShowOnStart(boolean managed) {
    managedShowOnStart = managed;
    return this;
  }

  /** Adds a button that opens the app's store page. */
  public ChangelogBuilder withRateButton(boolean show) {
    rateButton = show;
    return this;
  }

  /** The list is always a summary of the current version here. */
  public ChangelogBuilder withSummary(boolean showSummary, boolean showVersion) {
    return this;
  }

  /** On a first start nothing is shown; the current version is only remembered. */
  public ChangelogBuilder withIsFirstStart(boolean firstStart) {
    isFirstStart = firstStart;
    return this;
  }

  /** Returns whether the dialog was shown. */
  public boolean buildAndShowDialog(Activity activity, boolean darkTheme, SharedPreferences preferences) {
    PackageInfo info;
    try {
      info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
    } catch (Exception e) {
      return false;
    }
    if (managedShowOnStart) {
      int lastShown = preferences.getInt(KEY_LAST_VERSION, -1);
      preferences.edit().putInt(KEY_LAST_VERSION, info.versionCode).apply();
      if (lastShown == info.versionCode || (lastShown == -1 && isFirstStart)) {
        return false;
      }
    }
    CharSequence appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager());
    // The activity's own dialog theme, which the app makes light or dark by the same setting as darkTheme
    AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
        .setTitle(appName)
        .setMessage((bulletList ? "\u2022 " : "") + info.versionName)
        .setPositiveButton(android.R.string.ok, null);
    if (rateButton) {
      dialog.setNeutralButton("Rate", (d, which) -> activity.startActivity(new Intent(Intent.ACTION_VIEW,
          Uri.parse("market://details?id=" + activity.getPackageName()))));
    }
    dialog.show();
    return true;
  }
}
