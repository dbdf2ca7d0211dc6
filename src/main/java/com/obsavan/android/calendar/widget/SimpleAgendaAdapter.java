/*
 * Renders a flat list of agenda items in a RecyclerView, with each EventGroup as a header row and
 * every other item as an event row. getItemViewType maps an item's class to view type 0 or 1.
 * onCreateViewHolder inflates the matching layout and applies the stored font-size preference to
 * it. onBindViewHolder then fills in the title and, for event rows, the time fields. One text
 * color, taken from a resource at construction and replaceable through setTextColor, is applied to
 * the text views on every bind. The item list is stored by reference, so later changes to it reach
 * the adapter only through the usual notify calls.
 */
package com.obsavan.android.calendar.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.android.ObsaVan;
import com.obsavan.android.R;
import com.obsavan.android.calendar.CalendarUtils;
import com.obsavan.android.calendar.model.AdapterItem;
import com.obsavan.android.calendar.model.EventGroup;
import com.obsavan.android.calendar.model.EventItem;
import com.obsavan.android.calendar.model.NoEventItem;
import com.obsavan.android.utils.Fonts;

import java.util.List;

public class SimpleAgendaAdapter extends RecyclerView.Adapter<SimpleAgendaAdapter.RowViewHolder> {

  private final List<AdapterItem> mEventGroups;

  private final LayoutInflater mInflater;

  private final int mTransparentColor;

  private Activity activity;

  private int textColor;

  /**
   * notifyDataSetChanged rebinds every row, so rows that are already on screen also pick up the
   * new color.
   */
  public void setTextColor(int textColor) {
    this.textColor = textColor;
    notifyDataSetChanged();
  }

  public SimpleAgendaAdapter(Activity activity, List<AdapterItem> eventGroups) {
    mInflater = LayoutInflater.from(activity);
    mTransparentColor = ContextCompat.getColor(activity, android.R.color.transparent);
    mEventGroups = eventGroups;
    this.activity = activity;
    textColor = ContextCompat.getColor(activity, R.color.text_white);
  }


  @Override
  public final RowViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
    // Type 0 is returned by getItemViewType only for EventGroup items, and every other type gets
    // the content layout and holder.
    if (viewType == 0) {
      final View view = mInflater.inflate(R.layout.widget_list_item_event_header, parent, false);
      Fonts.overrideTextSize(activity, ObsaVan.getSharedPreferences(), view);
      return new GroupViewHolder(view);
    } else {
      final View view = mInflater.inflate(R.layout.widget_list_item_event_content, parent, false);
      Fonts.overrideTextSize(activity, ObsaVan.getSharedPreferences(), view);
      return new ContentViewHolder(view);
    }
  }

  @Override
  public final void onBindViewHolder(final RowViewHolder holder, final int position) {
    final AdapterItem eventItem = getAdapterItem(position);
    bindTitle(eventItem, holder);

    // A non-group item is always at view type 1, so its holder is a ContentViewHolder. The item
    // itself must be an EventItem, or this cast throws ClassCastException.
    if (!(eventItem instanceof EventGroup)) {
      bindTime((EventItem) eventItem, (ContentViewHolder) holder);

    }
  }


  @Override
  public final int getItemCount() {
    return mEventGroups.size();
  }

  @Override
  public final int getItemViewType(final int position) {
    // The returned numbers must match the branches in onCreateViewHolder, where 0 means header and
    // anything else means content.
    if (getAdapterItem(position) instanceof EventGroup) {
      return 0;
    }
    return 1;
  }

  AdapterItem getAdapterItem(final int position) {
    return mEventGroups.get(position);
  }

  /**
   * NoEventItem is tested before the general branch so it shows the fixed no-event string rather
   * than its own title. Its time views are not recolored because bindTime hides them.
   */
  private void bindTitle(final AdapterItem eventItem, final RowViewHolder holder) {
    if (eventItem instanceof EventGroup) {
      final GroupViewHolder viewHolder = (GroupViewHolder) holder;
      viewHolder.textView.setText(eventItem.mTitle);
      viewHolder.textView.setTextColor(textColor);
    } else if (eventItem instanceof NoEventItem) {
      final ContentViewHolder viewHolder = (ContentViewHolder) holder;
      viewHolder.textViewTitle.setText(R.string.no_event);
      viewHolder.textViewTitle.setTextColor(textColor);
    } else if (eventItem != null) {
      final ContentViewHolder viewHolder = (ContentViewHolder) holder;
      viewHolder.textViewTitle.setText(eventItem.mTitle);
      viewHolder.textViewTitle.setTextColor(textColor);
      viewHolder.textViewTime.setTextColor(textColor);
      viewHolder.texViewTimeEnd.setTextColor(textColor);
    }
  }

  /**
   * Visibility is set on every bind because holders are recycled. A row last bound in case 3 would
   * otherwise keep a visible end time.
   */
  private void bindTime(final EventItem eventItem, final ContentViewHolder holder) {
    if (eventItem instanceof NoEventItem) {
      holder.textViewTime.setVisibility(View.GONE);
      holder.texViewTimeEnd.setVisibility(View.GONE);

    } else {
      holder.textViewTime.setVisibility(View.VISIBLE);

      Context context = holder.textViewTime.getContext();

      // 0: start, 1: all day, 2: end, 3: start and end
      switch (eventItem.mDisplayType) {
        case 0:
          // Case 0 formats only the start time into the start_time string. For example, a start of
          // 9:00 fills that template's placeholder with the formatted 9:00.
          holder.textViewTime.setText(context.getString(R.string.start_time, CalendarUtils.toTimeString(context, eventItem.mStartTimeMillis)));
          holder.texViewTimeEnd.setVisibility(View.GONE);
          break;
        case 2:
          // show only the end time
          holder.textViewTime.setText(context.getString(R.string.end_time, CalendarUtils.toTimeString(context, eventItem.mEndTimeMillis)));
          holder.texViewTimeEnd.setVisibility(View.GONE);
          break;
        case 3:
          // show both start and end time
          holder.textViewTime.setText(CalendarUtils.toTimeString(context, eventItem.mStartTimeMillis));
          String time = CalendarUtils.toTimeString(context, eventItem.mEndTimeMillis);
          holder.texViewTimeEnd.setText(time);
          holder.texViewTimeEnd.setVisibility(View.VISIBLE);
          break;
        case 1:
          holder.textViewTime.setText(R.string.all_day);
          holder.texViewTimeEnd.setVisibility(View.GONE);
          break;
      }
    }
  }

  /**
   * Serves as the common base, so a single adapter type parameter covers both header and content
   * holders.
   */
  static abstract class RowViewHolder extends RecyclerView.ViewHolder {

    public RowViewHolder(final View itemView) {
      super(itemView);
    }

  }

  static class GroupViewHolder extends RowViewHolder {

    final TextView textView;

    public GroupViewHolder(final View itemView) {
      super(itemView);
      textView = itemView.findViewById(R.id.text_view_title);
    }

  }

  static class ContentViewHolder extends RowViewHolder {

    final TextView textViewTitle;

    final TextView textViewTime;

    /**
     * Shown only when both times are displayed, which is display type 3, and hidden in every other
     * case.
     */
    final TextView texViewTimeEnd;

    final View background;

    public ContentViewHolder(final View itemView) {
      super(itemView);
      textViewTitle = itemView.findViewById(R.id.text_view_title);
      textViewTime = itemView.findViewById(R.id.event_item_start);
      background = itemView.findViewById(R.id.event_item_holder);
      texViewTimeEnd = itemView.findViewById(R.id.event_item_end);
    }

  }

}
