/*
 * Caches the views of one event-type row, looked up by id once when the holder is created, so
 * binding code can reuse them without searching the row again.
 */
package com.obsavan.android.models.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.android.R;

class EventTypeAdapterViewHolder extends RecyclerView.ViewHolder {

	View imgIcon;
	ViewGroup layout_parent;
	TextView txtTitle;
	View divider;
	Button btn_edit;

	public EventTypeAdapterViewHolder(View itemView) {
		super(itemView);
		imgIcon = itemView.findViewById(R.id.icon);
		// Only the fields that need a specific view type are cast.
		layout_parent = (ViewGroup) itemView.findViewById(R.id.layout_parent);
		txtTitle = (TextView) itemView.findViewById(R.id.title);
		divider = itemView.findViewById(R.id.divider);
		btn_edit = (Button) itemView.findViewById(R.id.btn_edit);
	}
}
