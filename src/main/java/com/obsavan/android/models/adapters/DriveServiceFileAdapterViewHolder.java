/*
 * Holds the generated single-text row binding so binding code reaches its title view without
 * repeated view lookups.
 */
package com.obsavan.android.models.adapters;

import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.android.databinding.SingleTextItemBinding;

public class DriveServiceFileAdapterViewHolder extends RecyclerView.ViewHolder {
    SingleTextItemBinding binding;

    public DriveServiceFileAdapterViewHolder(SingleTextItemBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
