package com.obsavan.android.listeners;

import android.view.View;

/**
 * Clicks, long presses and updates of an adapter's items.
 */
public interface OnItemActionListener<T> {

  void onItemClick(T item, View view);

  void onItemLongClick(T item, int position);

  void onItemUpdate(T item, int position);
}
