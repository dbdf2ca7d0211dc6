/*
 * Wraps a DialogListNotebookItemBinding as a RecyclerView holder, using the binding's root as the
 * item view and keeping the binding in a package-visible field so adapters in this package can set
 * its views.
 */
package com.obsavan.android.models.adapters;

import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.android.databinding.DialogListNotebookItemBinding;

public class NoteDrawerCategoryAdapterViewHolder extends RecyclerView.ViewHolder {
    DialogListNotebookItemBinding binding;

    public NoteDrawerCategoryAdapterViewHolder(DialogListNotebookItemBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
