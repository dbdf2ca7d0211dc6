package com.obsavan.android.models.holders;

import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.android.databinding.DrawerListItemBinding;

/**
 * Holder of a menu entry of the navigation drawer.
 */
public class NavDrawerAdapterViewHolder extends RecyclerView.ViewHolder {
  public final DrawerListItemBinding binding;

  public NavDrawerAdapterViewHolder(DrawerListItemBinding binding) {
    super(binding.getRoot());
    this.binding = binding;
  }
}
