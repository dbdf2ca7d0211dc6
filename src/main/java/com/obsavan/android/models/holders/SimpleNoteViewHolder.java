package com.obsavan.android.models.holders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.android.R;

/**
 * Holder of a simple_note_layout row: title, content and the category marker strip. root is the
 * whole row.
 */
public class SimpleNoteViewHolder extends RecyclerView.ViewHolder {
  public final View root;
  public final TextView title;
  public final TextView content;
  public final View categoryMarker;

  public SimpleNoteViewHolder(View itemView) {
    super(itemView);
    root = itemView;
    title = itemView.findViewById(R.id.note_title);
    content = itemView.findViewById(R.id.note_content);
    categoryMarker = itemView.findViewById(R.id.category_marker);
  }
}
