// Small replacement written for this project for the material-dialogs library, which no registry serves.
package com.afollestad.materialdialogs.internal;

import com.afollestad.materialdialogs.MaterialDialog;

/** A list adapter that wants to know the dialog it is shown in; build() hands the dialog over. */
public interface MDAdapter {

  void setDialog(MaterialDialog dialog);
}
