package com.obsavan.android.models.holders;

import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.android.databinding.DrawerListGroupItemBinding;

/**
 * Holder of a group entry, in the navigation drawer and in the group chooser.
 */
public class NavDrawerGroupAdapterViewHolder extends RecyclerView.ViewHolder {
  public final DrawerListGroupItemBinding binding;

  public NavDrawerGroupAdapterViewHolder(DrawerListGroupItemBinding binding) {
    super(binding.getRoot());
    this.binding = binding;
  }
}
