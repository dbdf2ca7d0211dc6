package com.obsavan.android.models.listeners;

/**
 * Told which floating action button item was clicked, by its view id.
 */
public interface OnFabItemClickedListener {

  void onFabItemClick(int id);
}
