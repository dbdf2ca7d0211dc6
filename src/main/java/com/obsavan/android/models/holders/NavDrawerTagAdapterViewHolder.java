package com.obsavan.android.models.holders;

import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.android.databinding.DrawerTagListItemBinding;

/**
 * Holder of a tag entry (or the tags header) of the navigation drawer.
 */
public class NavDrawerTagAdapterViewHolder extends RecyclerView.ViewHolder {
  public final DrawerTagListItemBinding binding;

  public NavDrawerTagAdapterViewHolder(DrawerTagListItemBinding binding) {
    super(binding.getRoot());
    this.binding = binding;
  }
}
