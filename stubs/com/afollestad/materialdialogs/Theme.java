// Small replacement written for this project for the material-dialogs library, which no registry serves.
package com.afollestad.materialdialogs;

/** Light or dark look of a {@link MaterialDialog}. */
public enum Theme {
  LIGHT,
  DARK
}
