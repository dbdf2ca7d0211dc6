/*
 * Keeps a drawer footer row's view binding alongside its recycled holder, so the adapter reaches
 * the row's views through binding without any lookups.
 */
package com.obsavan.android.models.holders;

import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.android.databinding.DrawerListFooterItemBinding;

/**
 * Holder of a footer entry of the navigation drawer.
 */
public class NavDrawerFooterAdapterViewHolder extends RecyclerView.ViewHolder {
  public final DrawerListFooterItemBinding binding;

  public NavDrawerFooterAdapterViewHolder(DrawerListFooterItemBinding binding) {
    super(binding.getRoot());
    this.binding = binding;
  }
}
