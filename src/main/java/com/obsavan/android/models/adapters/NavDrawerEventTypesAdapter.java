/*
 * Shows event types as RecyclerView rows, each with a title and a color swatch, and reports row
 * actions to one OperationCompletedCallback. The constructor stores the given list both as the
 * displayed list and as the full list used for searching. filter() searches that full list by
 * case-insensitive title substring and returns the result without changing the display, so the
 * caller passes the result to update() to redraw. A tap sends the row's event type to
 * operationCompleted, while a long press and the edit button both send it to itemLongClicked.
 */
package com.obsavan.android.models.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.android.ObsaVan;
import com.obsavan.android.R;
import com.obsavan.android.extensions.callbacks.OperationCompletedCallback;
import com.obsavan.android.models.EventType;
import com.obsavan.android.utils.Fonts;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class NavDrawerEventTypesAdapter extends RecyclerView.Adapter<EventTypeAdapterViewHolder> {

    private OperationCompletedCallback mOperationCompletedCallback;
    private int layout;
    private List<EventType> eventTypes;
    /**
     * Starts as the same list object as eventTypes, but update() only replaces eventTypes, so
     * filter() keeps searching the list given to the constructor.
     */
    private List<EventType> eventTypesAll;
    private final String navigationTmp;
    private LayoutInflater inflater;
    private boolean isPopup;
    private Context mContext;

    public NavDrawerEventTypesAdapter(OperationCompletedCallback mOperationCompletedCallback, Context context, List<EventType> eventTypes, String navigationTmp, boolean isPopup) {
        this.mOperationCompletedCallback = mOperationCompletedCallback;
        this.layout = R.layout.event_type_list_item;
        this.eventTypes = eventTypes;
        this.eventTypesAll = eventTypes;
        this.navigationTmp = navigationTmp;
        this.isPopup = isPopup;
        this.mContext = context;
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public EventTypeAdapterViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View v = inflater.inflate(R.layout.event_type_list_item, parent, false);
        // Applies the user's text size preference to the new row before it is wrapped in a holder.
        return buildHolder(v, null);
    }

    private EventTypeAdapterViewHolder buildHolder(View view, ViewGroup parent) {
        if (mContext != null) {
            Fonts.overrideTextSize(mContext, ObsaVan.getSharedPreferences(), view);
        }
        return new EventTypeAdapterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EventTypeAdapterViewHolder holder, int position) {
        setContent(holder, getItem(position), isPopup);
    }

    @Override
    public int getItemCount() {
        return eventTypes.size();
    }

    public List<EventType> filter(String query) {
        // Trimming only affects the emptiness test: a query of spaces returns the full list, but
        // matching uses the untrimmed query, so "Work" matches "Homework" while " work" does not.
        if (StringUtils.isNotEmpty(StringUtils.trim(query))) {
            List<EventType> eventTypeList = new ArrayList<>();
            for (EventType eventType : eventTypesAll) {
                // Null entries and entries without a title are skipped instead of throwing.
                if (eventType != null && eventType.getTitle() != null && eventType.getTitle().toLowerCase().contains(query.toLowerCase())) {
                    eventTypeList.add(eventType);
                }
            }
            return eventTypeList;
        } else {
            // Returns the full list object itself, not a copy.
            return eventTypesAll;
        }
    }

    public void update(List<EventType> eventTypes) {
        // getItem and getItemCount read this list, so the new list decides both the row count and
        // the contents.
        this.eventTypes = eventTypes;
        notifyDataSetChanged();
    }

    public EventType getItem(int position) {
        return eventTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever update() reorders or filters the list.
        return position;
    }

    private void setContent(EventTypeAdapterViewHolder holder, final EventType eventType, boolean isPopup) {
        holder.txtTitle.setText(eventType.getTitle());
        // Holders are reused, so the title style and color are reset on every bind.
        holder.txtTitle.setTypeface(null, Typeface.NORMAL);
        holder.txtTitle.setTextColor(mContext.getResources().getColor(R.color.drawer_text));

        // The flag is fixed per adapter, so every row of a popup adapter gets the dialog
        // background.
        if (isPopup) {
            holder.layout_parent.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorDialogBackground));
        }
        if (eventType.getColor() != null && eventType.getColor().length() > 0) {
            // The color is stored as a decimal ARGB integer string, for example "-16776961" parses
            // to 0xFF0000FF, opaque blue.
            holder.imgIcon.setBackgroundColor(Integer.parseInt(eventType.getColor()));
        }

        holder.layout_parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Without a callback, taps on the row do nothing.
                if (mOperationCompletedCallback != null) {
                    mOperationCompletedCallback.operationCompleted(eventType);
                }
            }
        });

        holder.layout_parent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                if (mOperationCompletedCallback != null) {
                    mOperationCompletedCallback.itemLongClicked(eventType);
                }
                // Returning true consumes the long press, so the tap listener does not also fire
                // when the finger lifts.
                return true;
            }
        });

        holder.btn_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mOperationCompletedCallback != null) {
                    // The edit button reports through the same itemLongClicked call as a long
                    // press on the row.
                    mOperationCompletedCallback.itemLongClicked(eventType);

                }
            }
        });


    }

}
