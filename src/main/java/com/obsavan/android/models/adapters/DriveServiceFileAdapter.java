/*
 * Lists DriveFileWrapper names as single-text rows inside a MaterialDialog list. The dialog
 * arrives through setDialog from the MDAdapter interface. Each row click passes the wrapper, the
 * clicked view and that dialog to the listener; a click before setDialog passes null for the
 * dialog.
 */
package com.obsavan.android.models.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDAdapter;
import com.obsavan.android.ObsaVan;
import com.obsavan.android.R;
import com.obsavan.android.databinding.SingleTextItemBinding;
import com.obsavan.android.listeners.OnDialogAdapterItemActionListener;
import com.obsavan.android.utils.DriveFileWrapper;

import java.util.List;

public class DriveServiceFileAdapter extends RecyclerView.Adapter<DriveServiceFileAdapterViewHolder>
        implements MDAdapter {

    private final List<DriveFileWrapper> fileWrappers;
    private final OnDialogAdapterItemActionListener<DriveFileWrapper> onDialogAdapterItemActionListener;
    int color;
    private MaterialDialog materialDialog;

    public DriveServiceFileAdapter(List<DriveFileWrapper> driveFileWrappers, OnDialogAdapterItemActionListener<DriveFileWrapper> onDialogAdapterItemActionListener) {
        this.fileWrappers = driveFileWrappers;
        this.onDialogAdapterItemActionListener = onDialogAdapterItemActionListener;
        // The color is resolved once from the app context at construction.
        color = ContextCompat.getColor(ObsaVan.getAppContext(), R.color.black);
    }

    @Override
    public DriveServiceFileAdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DriveServiceFileAdapterViewHolder(
                SingleTextItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(DriveServiceFileAdapterViewHolder holder, int position) {
        setContent(holder, fileWrappers.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so onBindViewHolder is not reached for it.
        return this.fileWrappers != null ? this.fileWrappers.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the row id.
        return position;
    }

    private void setContent(DriveServiceFileAdapterViewHolder holder, DriveFileWrapper driveFileWrapper) {
        holder.binding.title.setText(driveFileWrapper.getName());

        // The listener and dialog fields are read when the click happens, so a dialog set after
        // binding still reaches the listener.
        holder.itemView.setOnClickListener(view -> {
            if (this.onDialogAdapterItemActionListener != null) {
                this.onDialogAdapterItemActionListener.onItemClick(driveFileWrapper, view, this.materialDialog);
            }
        });
    }

    @Override
    public void setDialog(MaterialDialog materialDialog) {
        this.materialDialog = materialDialog;
    }
}
