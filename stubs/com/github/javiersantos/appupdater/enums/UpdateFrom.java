// Small replacement written for this project for the AppUpdater library, which no registry serves.
package com.github.javiersantos.appupdater.enums;

/** Where to look for a newer version. */
public enum UpdateFrom {
  GOOGLE_PLAY
}
