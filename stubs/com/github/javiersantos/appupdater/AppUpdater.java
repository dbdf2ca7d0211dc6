// Small replacement written for this project for the AppUpdater library, which no registry serves.
package com.github.javiersantos.appupdater;

import android.content.Context;
import com.github.javiersantos.appupdater.enums.Display;
import com.github.javiersantos.appupdater.enums.UpdateFrom;

/**
 * Checks the store for a newer version. The store can't be reached from here, so a check never
 * finds an update and nothing is shown.
 */
public class AppUpdater {

  public AppUpdater(Context context) {
  }

  public AppUpdater setUpdateFrom(UpdateFrom updateFrom) {
    return this;
  }

  public AppUpdater setDisplay(Display display) {
    return this;
  }

  public AppUpdater showAppUpdated(Boolean show) {
    return this;
  }

  /** Finds no update. */
  public void start() {
  }
}
