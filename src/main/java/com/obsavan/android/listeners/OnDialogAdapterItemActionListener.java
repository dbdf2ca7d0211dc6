package com.obsavan.android.listeners;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Click on an item of an adapter shown inside a dialog; the dialog is passed so it can be closed.
 */
public interface OnDialogAdapterItemActionListener<T> {

  void onItemClick(T item, View view, MaterialDialog dialog);
}
