// Small replacement written for this project for the material-dialogs library, which no registry serves.
package com.afollestad.materialdialogs;

/** The three dialog buttons, passed to button callbacks. */
public enum DialogAction {
  POSITIVE,
  NEUTRAL,
  NEGATIVE
}
