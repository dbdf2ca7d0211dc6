package com.obsavan.android.models.holders;

import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.android.databinding.NotebookLayoutExpandableBinding;

/**
 * Holder of a row of the notebook tree; the adapter reaches its views through the binding.
 */
public class NotebookExpandableViewHolder extends RecyclerView.ViewHolder {
  public final NotebookLayoutExpandableBinding binding;

  public NotebookExpandableViewHolder(NotebookLayoutExpandableBinding binding) {
    super(binding.getRoot());
    this.binding = binding;
  }
}
