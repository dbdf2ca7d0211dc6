// Small replacement written for this project for the AppUpdater library, which no registry serves.
package com.github.javiersantos.appupdater.enums;

/** How an available update would be announced. */
public enum Display {
  DIALOG
}
