package com.obsavan.android.models.holders;

import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.android.databinding.NotebookLayoutBinding;

/**
 * Holder of a notebook row in the notes list; the adapter reaches its views through the binding.
 */
public class NotebookViewHolder extends RecyclerView.ViewHolder {
  public final NotebookLayoutBinding binding;

  public NotebookViewHolder(NotebookLayoutBinding binding) {
    super(binding.getRoot());
    this.binding = binding;
  }
}
