/*
 * Keeps a drawer notebook row's view binding alongside its recycled holder, so the adapter reaches
 * the row's views through binding without any lookups.
 */
package com.obsavan.android.models.holders;

import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.android.databinding.DrawerListNotebookItemBinding;

/**
 * Holder of a notebook entry of the navigation drawer.
 */
public class NavDrawerCategoryAdapterViewHolder extends RecyclerView.ViewHolder {
  public final DrawerListNotebookItemBinding binding;

  public NavDrawerCategoryAdapterViewHolder(DrawerListNotebookItemBinding binding) {
    super(binding.getRoot());
    this.binding = binding;
  }
}
