/*
 * Runs the event editor. The event is loaded or built once into a ViewModel-held data model, so it
 * survives rotation, and the views then change that object in place: the date and time pickers
 * move its local start and end Calendars, and the reminder slots hold absolute times in alarm1 to
 * alarm3. A custom reminder goes through EventBus: showAlarmChoices records the slot in the model
 * and posts PickReminderEvent, onEvent opens ReminderPickers, and the listener callbacks store the
 * picked time and clear the slot. save turns all-day days into stored UTC midnights, replaces the
 * scheduled reminders, writes the event and refreshes the calendar widgets.
 */
package com.obsavan.android.calendar;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.obsavan.android.BaseActivity;
import com.obsavan.android.EventTypeActivity;
import com.obsavan.android.ObsaVan;
import com.obsavan.android.R;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.events.PickReminderEvent;
import com.obsavan.android.helpers.PermissionsHelper;
import com.obsavan.android.helpers.date.DateHelper;
import com.obsavan.android.models.Event;
import com.obsavan.android.models.EventActivityModel;
import com.obsavan.android.models.EventType;
import com.obsavan.android.models.listeners.OnReminderPickedListener;
import com.obsavan.android.utils.ConstantsApp;
import com.obsavan.android.utils.ReminderHelper;
import com.obsavan.android.utils.Utilities;
import com.obsavan.android.utils.date.ReminderPickers;
import com.obsavan.android.widget.CalendarListWidgetProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Creates, edits or deletes a calendar event: title, description, start and end, all day, up to
 * three reminders sharing one repeat rule, and the event type. "extra:event" (an event id) opens
 * an event, as the calendar screen, the calendar widget and the event notification do;
 * "extra:event:start" (a day) starts a new event on that day.
 * While editing, the reminders are kept as times that move along with the start.
 */
public class EventEditActivity extends BaseActivity implements OnReminderPickedListener {

  private static final int REQUEST_EVENT_TYPE = 1;
  private static final long MINUTE_MILLIS = 60 * 1000L;
  /**
   * DAY_MILLIS is 86,400,000; save adds it to make an all-day event's stored end exclusive.
   */
  private static final long DAY_MILLIS = 24 * 60 * MINUTE_MILLIS;
  /** Reminder choices, in minutes before the start. */
  private static final int[] ALARM_MINUTES = {0, 5, 10, 15, 30, 60, 120, 1440, 10080};

  /**
   * Holds the edited event and the reminder slot awaiting a custom pick; a negative slot means no
   * pick is pending.
   */
  private EventActivityModel.EventDataModel dataModel;
  private EditText title;
  private EditText description;
  private Button startDate;
  private Button startTime;
  private Button endDate;
  private Button endTime;
  /**
   * Index 0 to 2 is the reminder slot, matching alarm1 to alarm3 of the event.
   */
  private Button[] alarmButtons;
  private Spinner recurrence;
  private Spinner eventType;
  /**
   * Same order as the recurrence spinner's labels, so a spinner position indexes its rule
   * directly.
   */
  private final List<String> recurrenceRules = new ArrayList<>();
  /**
   * Spinner position 0 is "none", so type i is at position i + 1.
   */
  private final List<EventType> eventTypes = new ArrayList<>();
  /** Held here because the picker dialogs keep only a weak reference to it. */
  private ReminderPickers reminderPickers;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_event_edit);
    setToolbar(true);

    title = findViewById(R.id.event_title);
    description = findViewById(R.id.event_description);
    startDate = findViewById(R.id.event_start_date);
    startTime = findViewById(R.id.event_start_time);
    endDate = findViewById(R.id.event_end_date);
    endTime = findViewById(R.id.event_end_time);
    alarmButtons = new Button[] {findViewById(R.id.event_alarm_one),
        findViewById(R.id.event_alarm_two), findViewById(R.id.event_alarm_three)};
    recurrence = findViewById(R.id.event_recurrence);
    eventType = findViewById(R.id.event_type);

    // The model outlives a rotation, so the event is loaded only once.
    dataModel = new ViewModelProvider(this).get(EventActivityModel.class).getDataModel();
    // The text fields are filled only on first creation; after a rotation EditText restores its
    // own text.
    if (dataModel.getEvent() == null) {
      dataModel.setEvent(loadEvent(getIntent()));
      title.setText(dataModel.getEvent().getTitle());
      description.setText(dataModel.getEvent().getDescription());
    }
    final Event event = dataModel.getEvent();
    // A null database id marks an unsaved event.
    setTitle(event.getDbId() == null ? R.string.event_new : R.string.event_edit);

    CheckBox allDay = findViewById(R.id.event_all_day);
    allDay.setChecked(event.isAllDay());
    // Only the flag changes here; the times are converted to the stored all-day form in save.
    allDay.setOnCheckedChangeListener((button, checked) -> {
      event.setAllDay(checked);
      updateDateViews();
    });
    startDate.setOnClickListener(v -> pickDate(true));
    startTime.setOnClickListener(v -> pickTime(true));
    endDate.setOnClickListener(v -> pickDate(false));
    endTime.setOnClickListener(v -> pickTime(false));
    for (int i = 0; i < alarmButtons.length; i++) {
      final int slot = i;
      alarmButtons[i].setOnClickListener(v -> chooseAlarm(slot));
    }
    setupRecurrence(event);
    loadEventTypes(event.getEventType());
    findViewById(R.id.event_type_add).setOnClickListener(v ->
        startActivityForResult(new Intent(this, EventTypeActivity.class), REQUEST_EVENT_TYPE));

    View delete = findViewById(R.id.event_delete);
    // An unsaved event has nothing to delete.
    delete.setVisibility(event.getDbId() == null ? View.GONE : View.VISIBLE);
    delete.setOnClickListener(v -> confirmDelete());
    findViewById(R.id.event_save).setOnClickListener(v -> save());

    updateDateViews();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The subscriber is registered only while started, so PickReminderEvent reaches onEvent while
    // the screen is visible.
    EventBus.getDefault().register(this);
  }

  @Override
  protected void onStop() {
    EventBus.getDefault().unregister(this);
    super.onStop();
  }

  /**
   * The stored event of "extra:event", or a new one-hour event at the next full hour, on the day
   * of "extra:event:start" when given.
   */
  private Event loadEvent(Intent intent) {
    // A null result leads to a new event below.
    Event event = DbHelper.getInstance().getEvent(intent.getStringExtra("extra:event"));
    if (event != null) {
      long storedStart = event.getStartDateTime();
      // Alarms of up to 8 hours are offsets in seconds before the start (see ReminderHelper).
      for (int slot = 0; slot < 3; slot++) {
        long alarm = getAlarm(event, slot);
        // Larger values are already absolute times; an offset of 900 seconds becomes the time 15
        // minutes before the stored start.
        if (alarm > 0 && alarm <= ConstantsApp.MINUTE_SECONDS * 8 * 60) {
          setAlarm(event, slot, storedStart - Utilities.getMillisFromSecond(alarm));
        }
      }
      if (event.isAllDay()) {
        // Stored from UTC midnight to the UTC midnight after the last day; edited as local days.
        long start = CalendarUtils.toLocalTimeZone(storedStart);
        event.getLocalStart().setTimeInMillis(start);
        event.getLocalEnd().setTimeInMillis(CalendarUtils.toLocalTimeZone(event.getEndDateTime()));
        // The stored end is the midnight after the last day, so one day is taken off: a one-day
        // event stored up to the next midnight ends on its own day.
        event.getLocalEnd().add(Calendar.DAY_OF_MONTH, -1);
        // A stored end before the converted start is clamped to the start.
        if (event.getEndDateTime() < start) {
          event.getLocalEnd().setTimeInMillis(start);
        }
        // Absolute alarms move with the start, keeping their distance to it.
        shiftAlarms(event, start - storedStart);
      }
      return event;
    }
    event = new Event();
    event.setTimeZone(TimeZone.getDefault().getID());
    Calendar start = event.getLocalStart();
    // The hour is read before the day from the extra is applied. Calendar is lenient by default,
    // so an hour of 24 rolls to midnight of the next day.
    int nextHour = start.get(Calendar.HOUR_OF_DAY) + 1;
    long day = intent.getLongExtra("extra:event:start", 0);
    // 0, the default, means the extra is absent.
    if (day > 0) {
      start.setTimeInMillis(day);
    }
    start.set(Calendar.HOUR_OF_DAY, nextHour);
    start.set(Calendar.MINUTE, 0);
    start.set(Calendar.SECOND, 0);
    start.set(Calendar.MILLISECOND, 0);
    event.getLocalEnd().setTimeInMillis(start.getTimeInMillis());
    event.getLocalEnd().add(Calendar.HOUR_OF_DAY, 1);
    return event;
  }

  private void updateDateViews() {
    Event event = dataModel.getEvent();
    int dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL;
    startDate.setText(DateUtils.formatDateTime(this, event.getStartDateTime(), dateFlags));
    endDate.setText(DateUtils.formatDateTime(this, event.getEndDateTime(), dateFlags));
    startTime.setText(CalendarUtils.toTimeString(this, event.getStartDateTime()));
    endTime.setText(CalendarUtils.toTimeString(this, event.getEndDateTime()));
    // All-day events show dates only.
    startTime.setVisibility(event.isAllDay() ? View.GONE : View.VISIBLE);
    endTime.setVisibility(event.isAllDay() ? View.GONE : View.VISIBLE);
    for (int slot = 0; slot < alarmButtons.length; slot++) {
      long alarm = getAlarm(event, slot);
      // 0 means the slot has no reminder.
      alarmButtons[slot].setText(alarm > 0 ? getAlarmLabel(alarm) : getString(R.string.no_reminder));
    }
  }

  private void pickDate(boolean isStart) {
    // The event's own Calendar is changed in place, so the event sees the new date at once.
    final Calendar calendar = isStart ? dataModel.getEvent().getLocalStart() : dataModel.getEvent().getLocalEnd();
    new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
      // The old time gives the delta that onDateTimeChanged applies to the end and reminders.
      long before = calendar.getTimeInMillis();
      // Only the date changes; the time of day stays.
      calendar.set(year, month, dayOfMonth);
      onDateTimeChanged(isStart, calendar.getTimeInMillis() - before);
    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
  }

  private void pickTime(boolean isStart) {
    final Calendar calendar = isStart ? dataModel.getEvent().getLocalStart() : dataModel.getEvent().getLocalEnd();
    new TimePickerDialog(this, (view, hourOfDay, minute) -> {
      long before = calendar.getTimeInMillis();
      calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
      calendar.set(Calendar.MINUTE, minute);
      onDateTimeChanged(isStart, calendar.getTimeInMillis() - before);
    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(this)).show();
  }

  /**
   * Moving the start moves the end and the reminders with it.
   */
  private void onDateTimeChanged(boolean isStart, long delta) {
    Event event = dataModel.getEvent();
    if (isStart) {
      // The end moves by the same delta, keeping the duration; moving the end alone can put it
      // before the start, which save rejects.
      event.getLocalEnd().setTimeInMillis(event.getEndDateTime() + delta);
      shiftAlarms(event, delta);
    }
    updateDateViews();
  }

  private void chooseAlarm(int slot) {
    // The choices open only if the callback runs and exact alarms can be scheduled.
    PermissionsHelper.requestPermission(this, Manifest.permission.POST_NOTIFICATIONS,
        R.string.alarm_notification_settings, alarmButtons[slot], () -> {
          if (!ReminderHelper.canScheduleAlarm(this)) {
            alarmPermissionMissingDialog(false);
            return;
          }
          showAlarmChoices(slot);
        });
  }

  /**
   * No reminder, the preset times before the start, or a date and time picked in
   * ReminderPickers (through PickReminderEvent).
   */
  private void showAlarmChoices(int slot) {
    // Position 0 is no reminder, 1 to 9 the presets and the last one custom.
    String[] labels = new String[ALARM_MINUTES.length + 2];
    labels[0] = getString(R.string.no_reminder);
    for (int i = 0; i < ALARM_MINUTES.length; i++) {
      labels[i + 1] = getOffsetLabel(ALARM_MINUTES[i]);
    }
    labels[labels.length - 1] = getString(R.string.event_alarm_custom);
    new AlertDialog.Builder(this)
        .setTitle(R.string.reminder_title)
        .setItems(labels, (dialog, which) -> {
          Event event = dataModel.getEvent();
          if (which == 0) {
            setAlarm(event, slot, 0);
          } else if (which <= ALARM_MINUTES.length) {
            // The preset becomes an absolute time from the current start, e.g. position 4 is 15
            // minutes before.
            setAlarm(event, slot, event.getStartDateTime() - ALARM_MINUTES[which - 1] * MINUTE_MILLIS);
          } else {
            // The slot waits in the model for onEvent and onReminderPicked.
            dataModel.setRecurrenceReminderType(slot);
            // MAIN_ORDERED delivery queues onEvent on the main thread, so it runs after this
            // dialog handler returns.
            EventBus.getDefault().post(new PickReminderEvent());
          }
          updateDateViews();
        })
        .show();
  }

  /**
   * Opens the reminder pickers for the slot chosen in showAlarmChoices.
   */
  @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
  public void onEvent(PickReminderEvent pickReminderEvent) {
    int slot = dataModel.getRecurrenceReminderType();
    // A negative slot means no custom pick is pending.
    if (slot < 0) {
      return;
    }
    long alarm = getAlarm(dataModel.getEvent(), slot);
    // Chooses picker mode 1 or 0 from the setting, default true.
    boolean platformPickers = ObsaVan.getSharedPreferences().getBoolean("settings_simple_calendar", true);
    reminderPickers = new ReminderPickers(this, this, platformPickers ? 1 : 0);
    // The pickers start at the slot's current alarm, or at the event start when it has none, with
    // the spinner's rule.
    reminderPickers.pick(alarm > 0 ? alarm : dataModel.getEvent().getStartDateTime(),
        recurrenceRules.get(recurrence.getSelectedItemPosition()));
  }

  @Override
  public void onReminderPicked(long reminder) {
    int slot = dataModel.getRecurrenceReminderType();
    if (slot >= 0) {
      // The picked time is stored as an absolute alarm like the presets.
      setAlarm(dataModel.getEvent(), slot, reminder);
      updateDateViews();
    }
  }

  /**
   * The pickers hand back the repeat rule given to them; the rule is chosen in the spinner.
   */
  @Override
  public void onRecurrenceReminderPicked(String recurrenceRule) {
    // Clearing the slot makes later PickReminderEvent and onReminderPicked calls do nothing; the
    // handed back rule is not used.
    dataModel.setRecurrenceReminderType(-1);
  }

  /**
   * "At start", "15 minutes before"..., or the date and time of a reminder that is no whole
   * number of minutes before the start.
   */
  private String getAlarmLabel(long alarm) {
    // Start 10:00 and alarm 9:45 give an offset of 900,000 ms, so getOffsetLabel(15); an alarm
    // after the start has a negative offset and shows as a date.
    long offset = dataModel.getEvent().getStartDateTime() - alarm;
    if (offset >= 0 && offset % MINUTE_MILLIS == 0) {
      return getOffsetLabel((int) (offset / MINUTE_MILLIS));
    }
    return DateHelper.getDateTimeShort(this, alarm);
  }

  private String getOffsetLabel(int minutes) {
    if (minutes == 0) {
      return getString(R.string.at_start);
    } else if (minutes % 10080 == 0) {
      return getResources().getQuantityString(R.plurals.weeks_before, minutes / 10080, minutes / 10080);
    } else if (minutes % 1440 == 0) {
      return getResources().getQuantityString(R.plurals.days_before, minutes / 1440, minutes / 1440);
    } else if (minutes % 60 == 0) {
      return getResources().getQuantityString(R.plurals.hours_before, minutes / 60, minutes / 60);
    }
    return getResources().getQuantityString(R.plurals.minutes_before, minutes, minutes);
  }

  /**
   * The preset rules, plus the event's own rule when it is none of them.
   */
  private void setupRecurrence(Event event) {
    recurrenceRules.clear();
    recurrenceRules.addAll(Arrays.asList(getResources().getStringArray(R.array.event_recurrence_rules)));
    List<String> labels = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.event_recurrence_options)));
    String rule = "";
    // The three slots share one rule, so the first non-empty one is taken.
    for (String slotRule : new String[] {event.getRecurrenceRule1(), event.getRecurrenceRule2(), event.getRecurrenceRule3()}) {
      if (!TextUtils.isEmpty(slotRule)) {
        rule = slotRule;
        break;
      }
    }
    int selection = recurrenceRules.indexOf(rule);
    // A rule outside the presets is appended with its raw text as label so the spinner can still
    // show and keep it.
    if (selection < 0) {
      recurrenceRules.add(rule);
      labels.add(rule);
      selection = labels.size() - 1;
    }
    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    recurrence.setAdapter(adapter);
    recurrence.setSelection(selection);
  }

  private void loadEventTypes(String selectedId) {
    eventTypes.clear();
    eventTypes.addAll(DbHelper.getInstance().getEventTypes());
    List<String> titles = new ArrayList<>();
    titles.add(getString(R.string.none));
    int selection = 0;
    for (int i = 0; i < eventTypes.size(); i++) {
      titles.add(eventTypes.get(i).getTitle());
      // Comparing on the type's id tolerates a null selectedId.
      if (eventTypes.get(i).getId().equals(selectedId)) {
        selection = i + 1;
      }
    }
    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, titles);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    eventType.setAdapter(adapter);
    eventType.setSelection(selection);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A new event type is listed and chosen.
    if (requestCode == REQUEST_EVENT_TYPE && resultCode == RESULT_OK && data != null) {
      // The returned "category" extra is the new type's id, which becomes selected.
      loadEventTypes(data.getStringExtra("category"));
    }
  }

  private void save() {
    Event event = dataModel.getEvent();
    // A title of only spaces counts as missing.
    if (title.getText().toString().trim().length() == 0) {
      title.setError(getString(R.string.category_missing_title));
      return;
    }
    // Equal start and end are allowed.
    if (event.getEndDateTime() < event.getStartDateTime()) {
      Utilities.showMessage(this, R.string.event_end_before_start);
      return;
    }
    event.setTitle(title.getText().toString());
    event.setDescription(description.getText().toString());
    String rule = recurrenceRules.get(recurrence.getSelectedItemPosition());
    // Only slots with a reminder get the rule; the others get an empty one.
    event.setRecurrenceRule1(event.getAlarm1() > 0 ? rule : "");
    event.setRecurrenceRule2(event.getAlarm2() > 0 ? rule : "");
    event.setRecurrenceRule3(event.getAlarm3() > 0 ? rule : "");
    // Position 0 is none, so position p is type p - 1.
    EventType type = eventType.getSelectedItemPosition() > 0 ? eventTypes.get(eventType.getSelectedItemPosition() - 1) : null;
    event.setEventType(type != null ? type.getId() : "");
    event.setEventTypeObj(type);
    if (event.isAllDay()) {
      // The start is read before the conversion so the alarms can be moved by the same change.
      long start = event.getStartDateTime();
      long storedStart = toUtcMidnight(event.getLocalStart());
      // The end becomes UTC midnight after its last day, the exclusive end that loadEvent takes
      // one day off again.
      event.getLocalEnd().setTimeInMillis(toUtcMidnight(event.getLocalEnd()) + DAY_MILLIS);
      event.getLocalStart().setTimeInMillis(storedStart);
      shiftAlarms(event, storedStart - start);
    }
    // Cancels the alarms set before, so that a removed reminder does not ring.
    if (event.getDbId() != null) {
      ReminderHelper.manageReminder(this, event, true);
    }
    DbHelper.getInstance().updateEvent(event, null);
    // New alarms are set after the event is stored.
    ReminderHelper.manageReminder(this, event, false);
    refreshCalendarWidgets();
    Utilities.showMessage(this, R.string.event_saved);
    finish();
  }

  private void confirmDelete() {
    new AlertDialog.Builder(this)
        .setMessage(R.string.event_delete_confirmation)
        .setPositiveButton(R.string.confirm, (dialog, which) -> {
          Event event = dataModel.getEvent();
          // Reminders are cancelled before the event is deleted.
          ReminderHelper.manageReminder(this, event, true);
          DbHelper.getInstance().deleteEvent(event);
          refreshCalendarWidgets();
          Utilities.showMessage(this, R.string.deleted);
          finish();
        })
        .setNegativeButton(R.string.cancel, null)
        .show();
  }

  private void refreshCalendarWidgets() {
    AppWidgetManager manager = AppWidgetManager.getInstance(this);
    // Each calendar list widget reloads its widget_list collection.
    manager.notifyAppWidgetViewDataChanged(manager.getAppWidgetIds(
        new ComponentName(this, CalendarListWidgetProvider.class)), R.id.widget_list);
  }

  /**
   * UTC midnight of the calendar's local day, as all-day events are stored.
   */
  private static long toUtcMidnight(Calendar local) {
    Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    // clear leaves hour, minute and second at zero, so only the local date is carried: 23:30 local
    // on a day gives UTC midnight of that same day.
    utc.clear();
    utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
    return utc.getTimeInMillis();
  }

  private static void shiftAlarms(Event event, long delta) {
    for (int slot = 0; slot < 3; slot++) {
      // Slots without a reminder stay at 0.
      if (getAlarm(event, slot) > 0) {
        setAlarm(event, slot, getAlarm(event, slot) + delta);
      }
    }
  }

  private static long getAlarm(Event event, int slot) {
    // Any slot other than 0 and 1 maps to alarm3.
    return slot == 0 ? event.getAlarm1() : slot == 1 ? event.getAlarm2() : event.getAlarm3();
  }

  private static void setAlarm(Event event, int slot, long alarm) {
    if (slot == 0) {
      event.setAlarm1(alarm);
    } else if (slot == 1) {
      event.setAlarm2(alarm);
    } else {
      event.setAlarm3(alarm);
    }
  }

  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem item) {
    // The up arrow closes the editor without saving.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
