package com.obsavan.android.calendar;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CalendarView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obsavan.android.BaseActivity;
import com.obsavan.android.EventTypeActivity;
import com.obsavan.android.R;
import com.obsavan.android.calendar.model.AdapterItem;
import com.obsavan.android.calendar.model.EventItem;
import com.obsavan.android.calendar.model.NoEventItem;
import com.obsavan.android.calendar.widget.SimpleAgendaAdapter;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.extensions.callbacks.OperationCompletedCallback;
import com.obsavan.android.models.Event;
import com.obsavan.android.models.EventType;
import com.obsavan.android.models.adapters.NavDrawerEventTypesAdapter;
import com.obsavan.android.utils.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The calendar screen: a month view to pick a day and the list of that day's events. A tap on an
 * event opens it in EventEditActivity; a tap on the day or on the add button starts a new event on
 * that day. The menu opens EventTypeActivity for a new event type, and lists the event types in a
 * popup whose edit button opens one in EventTypeActivity to edit or delete it.
 */
public class EventMainActivity extends BaseActivity {

  private static final int MENU_EVENT_TYPE = 1;
  private static final int MENU_EVENT_TYPES = 2;
  private static final int REQUEST_EVENT_TYPE = 1;

  private final List<AdapterItem> items = new ArrayList<>();
  private SimpleAgendaAdapter adapter;
  private NavDrawerEventTypesAdapter eventTypesAdapter;
  private RecyclerView eventList;
  /** Local midnight of the day shown. */
  private long selectedDay;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_event_main);
    setToolbar(true);
    setTitle(R.string.event_calendar);

    selectedDay = savedInstanceState != null ? savedInstanceState.getLong("selected_day")
        : CalendarUtils.getDateOnlyMillis(System.currentTimeMillis());

    CalendarView calendarView = findViewById(R.id.calendar_view);
    calendarView.setDate(selectedDay, false, true);
    calendarView.setOnDateChangeListener((view, year, month, dayOfMonth) -> {
      Calendar day = Calendar.getInstance();
      day.set(year, month, dayOfMonth);
      CalendarUtils.stripTime(day);
      selectedDay = day.getTimeInMillis();
      loadEvents();
    });

    eventList = findViewById(R.id.event_list);
    eventList.setLayoutManager(new LinearLayoutManager(this));
    adapter = new SimpleAgendaAdapter(this, items);
    adapter.setTextColor(getPrimaryTextColor());
    eventList.setAdapter(adapter);
    // The adapter has no click handling of its own, so each row gets a listener when attached.
    eventList.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
      @Override
      public void onChildViewAttachedToWindow(@NonNull View view) {
        view.setOnClickListener(v -> {
          int position = eventList.getChildAdapterPosition(v);
          if (position != RecyclerView.NO_POSITION) {
            openItem(items.get(position));
          }
        });
      }

      @Override
      public void onChildViewDetachedFromWindow(@NonNull View view) {
        view.setOnClickListener(null);
      }
    });

    findViewById(R.id.add_event).setOnClickListener(v -> openNewEvent());
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Also refreshes the list after an event was saved or deleted in EventEditActivity.
    loadEvents();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putLong("selected_day", selectedDay);
  }

  /**
   * Lists the events of the selected day under its header. All-day events are stored at UTC
   * midnight, so a day either side is fetched and each event is placed by its local times.
   */
  private void loadEvents() {
    Calendar next = Calendar.getInstance();
    next.setTimeInMillis(selectedDay);
    next.add(Calendar.DAY_OF_MONTH, 1);
    long dayEnd = next.getTimeInMillis();
    long margin = dayEnd - selectedDay;

    List<Event> dayEvents = new ArrayList<>();
    for (Event event : DbHelper.getInstance().getEventsBetweenDates(selectedDay - margin, dayEnd + margin, true)) {
      long start = event.isAllDay() ? CalendarUtils.toLocalTimeZone(event.getStartDateTime()) : event.getStartDateTime();
      long end = event.isAllDay() ? CalendarUtils.toLocalTimeZone(event.getEndDateTime()) : event.getEndDateTime();
      if (start < dayEnd && (end > selectedDay || start >= selectedDay)) {
        dayEvents.add(event);
      }
    }
    // A day without an entry in the map gets the "no events" row.
    Map<Long, List<Event>> eventsMap = new HashMap<>();
    if (!dayEvents.isEmpty()) {
      eventsMap.put(selectedDay, dayEvents);
    }
    items.clear();
    Utilities.addEventItemForDay(selectedDay, eventsMap, items, this, getString(R.string.no_event));
    adapter.notifyDataSetChanged();
  }

  private void openItem(AdapterItem item) {
    if (item instanceof EventItem && !(item instanceof NoEventItem)) {
      Intent intent = new Intent(this, EventEditActivity.class);
      intent.putExtra("extra:event", item.getId());
      startActivity(intent);
    } else {
      openNewEvent();
    }
  }

  private void openNewEvent() {
    Intent intent = new Intent(this, EventEditActivity.class);
    intent.putExtra("extra:event:start", selectedDay);
    startActivity(intent);
  }

  private int getPrimaryTextColor() {
    TypedArray attributes = obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
    int color = attributes.getColor(0, ContextCompat.getColor(this, R.color.text_black));
    attributes.recycle();
    return color;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add(Menu.NONE, MENU_EVENT_TYPE, Menu.NONE, R.string.event_type_new);
    menu.add(Menu.NONE, MENU_EVENT_TYPES, Menu.NONE, R.string.event_types);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    } else if (item.getItemId() == MENU_EVENT_TYPE) {
      startActivity(new Intent(this, EventTypeActivity.class));
      return true;
    } else if (item.getItemId() == MENU_EVENT_TYPES) {
      showEventTypes();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private void showEventTypes() {
    eventTypesAdapter = new NavDrawerEventTypesAdapter(new OperationCompletedCallback() {
      @Override
      public void operationCompleted(Object... args) {
        // A tap chooses nothing: the calendar shows the events of every type.
      }

      @Override
      public void itemLongClicked(Object... args) {
        Intent intent = new Intent(EventMainActivity.this, EventTypeActivity.class);
        intent.putExtra("category", ((EventType) args[0]).getId());
        startActivityForResult(intent, REQUEST_EVENT_TYPE);
      }
    }, this, DbHelper.getInstance().getEventTypes(), null, true);
    new MaterialDialog.Builder(this)
        .title(R.string.event_types)
        .adapter(eventTypesAdapter, null)
        .show();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // An event type was edited or deleted: the popup lists the types again (onResume reloads the
    // day's events).
    if (requestCode == REQUEST_EVENT_TYPE && resultCode != RESULT_CANCELED && eventTypesAdapter != null) {
      eventTypesAdapter.update(DbHelper.getInstance().getEventTypes());
    }
  }
}
