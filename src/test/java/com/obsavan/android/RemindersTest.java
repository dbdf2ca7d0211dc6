/*
 * Robolectric tests that drive reminders through the app's own screens and receivers. A time
 * reminder picked in the note editor becomes an RTC_WAKEUP alarm, and its broadcast posts a
 * notification whose snooze, postpone and tap intents are then opened; boot and
 * exact-alarm-permission broadcasts re-register unfired reminders. Location reminders are checked
 * through geofence broadcasts and the map picker, and calendar events and event types through
 * their screens. Tests share the DbHelper singleton, the application's alarm and notification
 * services and the main looper, which each step idles explicitly because posted work runs only
 * then. Static helpers play the system's part, such as firing an alarm or starting an activity
 * from an intent.
 */
package com.obsavan.android;

import static com.obsavan.android.EditorMoreTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.GridLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.os.Parcel;
import android.os.Parcelable;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.android.calendar.CalendarUtils;
import com.obsavan.android.calendar.EventMainActivity;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.Event;
import com.obsavan.android.models.EventType;
import com.obsavan.android.models.Note;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.obsavan.android.receiver.AlarmReceiver;
import com.obsavan.android.receiver.GeofenceBroadcastReceiver;
import com.obsavan.android.utils.date.DateUtils;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Note reminders: set in the editor, fired by the alarm, acted on from the notification. */
@RunWith(AndroidRunner.class)
public class RemindersTest {

  /**
   * Runs before each test: exact alarms are reported as schedulable and POST_NOTIFICATIONS is
   * granted, so neither permission is missing when the app schedules alarms or posts
   * notifications.
   */
  @Before
  public void allowAlarms() {
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  /**
   * Alternates idling the main looper with 20 ms sleeps so that background threads, which run in
   * real time, can finish. It stops when the condition holds or 5 s of wall time pass; on timeout
   * it returns without failing, so the caller's next assertion reports the problem.
   */
  static void idleUntil(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 5000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
        return;
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Services come from the application context; an activity's own AlarmManager can be a separate
   * shadow, which is why the calendar test reads the edit screen's instead.
   */
  static AlarmManager alarms() {
    return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
  }

  static NotificationManager notifications() {
    return (NotificationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /** Presses OK on the picker dialog showing now. */
  static void pickerOk() {
    // The cast to the platform AlertDialog covers DatePickerDialog and TimePickerDialog, which
    // both extend it; a null latest dialog fails the assertion first.
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertNotNull(dialog);
    ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling lets the OK click's follow-up run, such as the next picker being shown.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * The editor's reminder row opens a date picker, set here to tomorrow, and a second picker is
   * confirmed at its preset. Going back saves the note, which schedules the alarm at the stored
   * time. Sending the alarm's PendingIntent delivers it as the system would at that time, and the
   * notification is looked up by the note's id as tag with id 0.
   */
  @Test
  public void reminderSetInEditorFiresNotification() throws Exception {
    Note note = MainScreenTest.note("Dentist", "call at nine", 1000L);
    MainActivity activity = MainScreenTest.start();
    MainScreenTest.rows(activity);
    RecyclerView list = activity.findViewById(R.id.list);
    list.getChildAt(0).findViewById(R.id.card_layout).performClick();
    idleUntil(() -> activity.findViewById(R.id.reminder_layout) != null);
    activity.findViewById(R.id.reminder_layout).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    android.app.DatePickerDialog date = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
    // Tomorrow keeps the picked time in the future whatever the preset time of day, so an alarm is
    // scheduled.
    java.util.Calendar tomorrow = java.util.Calendar.getInstance();
    tomorrow.add(java.util.Calendar.DAY_OF_MONTH, 1);
    date.getDatePicker().updateDate(tomorrow.get(java.util.Calendar.YEAR), tomorrow.get(java.util.Calendar.MONTH),
        tomorrow.get(java.util.Calendar.DAY_OF_MONTH));
    pickerOk();
    pickerOk();
    // Leaving the editor saves the note; the alarm appears asynchronously, hence the wait.
    activity.onBackPressed();
    idleUntil(() -> shadowOf(alarms()).peekNextScheduledAlarm() != null);
    ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
    assertNotNull(alarm);
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
    // The trigger must equal the alarm stored on the note, read back from the database.
    assertEquals(DbHelper.getInstance().getNote(note.get_id()).getAlarm(), alarm.getTriggerAtMs());

    alarm.operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    Notification shown = shadowOf(notifications()).getNotification(note.get_id(), 0);
    assertNotNull(shown);
    assertEquals("Dentist", shadowOf(shown).getContentTitle().toString());
    // Two actions in this order, snooze first and postpone second; the tests below open them by
    // these indexes.
    assertEquals(2, shown.actions.length);
    assertTrue(shown.actions[0].title.toString().startsWith("Snooze"));
    assertEquals("Postpone", shown.actions[1].title.toString());
    assertTrue(DbHelper.getInstance().getNote(note.get_id()).isReminderFired());
    // The channel's sound is a resource URI whose last segment is the numeric resource id;
    // resolving it back gives the entry name, so the check is that the app's own alert sound is
    // used.
    Uri sound = notifications().getNotificationChannel(shown.getChannelId()).getSound();
    assertEquals("alert", RuntimeEnvironment.getApplication().getResources()
        .getResourceEntryName(Integer.parseInt(sound.getLastPathSegment())));
  }

  /**
   * The recurrence list, shown after the second picker, takes the Weekly item. The stored rule is
   * FREQ=WEEKLY, and firing moves both the scheduled alarm and the stored alarm a week on.
   */
  @Test
  public void reminderPickedWithAWeeklyRuleRepeatsAWeekOn() throws Exception {
    Note note = MainScreenTest.note("Gym", "legs", 1000L);
    MainActivity activity = MainScreenTest.start();
    MainScreenTest.rows(activity);
    ((RecyclerView) activity.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.card_layout).performClick();
    idleUntil(() -> activity.findViewById(R.id.reminder_layout) != null);
    activity.findViewById(R.id.reminder_layout).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The pickers' preset, now, so that the reminder is due when it fires.
    pickerOk();
    pickerOk();
    SettingsTest.choose("Weekly");
    activity.onBackPressed();
    // The rule is written when the note is saved, so its appearance marks the save as done.
    idleUntil(() -> DbHelper.getInstance().getNote(note.get_id()).getRecurrenceRule() != null);
    Note stored = DbHelper.getInstance().getNote(note.get_id());
    assertEquals("FREQ=WEEKLY", stored.getRecurrenceRule());

    assertNotNull(fire(stored));
    // The expected time uses Calendar.add on the day field, so it keeps the wall-clock time across
    // a daylight-saving change, unlike adding 7 × 24 h of milliseconds.
    Calendar weekOn = DateUtils.getCalendar(stored.getAlarm());
    weekOn.add(Calendar.DAY_OF_MONTH, 7);
    assertEquals(weekOn.getTimeInMillis(), nextAlarm());
    assertEquals(weekOn.getTimeInMillis(), DbHelper.getInstance().getNote(note.get_id()).getAlarm());
  }

  /** Fires the note's alarm as AlarmManager would: the broadcast of ReminderHelper's intent. */
  static Notification fire(Note note) {
    Context context = RuntimeEnvironment.getApplication();
    // The start-up's re-registering of unfired reminders is over first, or it could replace the next alarm.
    idleUntil(() -> !alarmWork(context).isEmpty());
    // An explicit broadcast to AlarmReceiver carrying note_id. The notification is then looked up
    // by the note's id with id 0, and the result is null if none was posted.
    context.sendBroadcast(new Intent(context, AlarmReceiver.class).putExtra("note_id", note.get_id()));
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(notifications()).getNotification(note.get_id(), 0);
  }

  /** Sends a notification's PendingIntent and starts the activity it opens, as the launcher would. */
  static Activity open(PendingIntent pendingIntent) throws Exception {
    // send() records the activity start on the application's shadow. getNextStartedActivity takes
    // it off that queue, and start builds and resumes the named activity.
    pendingIntent.send();
    return start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
  }

  /**
   * The earliest scheduled alarm's trigger time. With nothing scheduled, peekNextScheduledAlarm
   * returns null and this throws.
   */
  static long nextAlarm() {
    return shadowOf(alarms()).peekNextScheduledAlarm().getTriggerAtMs();
  }

  /**
   * Worked numbers: the alarm is set 1 s in the past with a daily rule, so firing schedules fired
   * + 86,400,000 ms. Snooze is expected 5 min after the click, bounded by times read before and
   * after it. Postpone opens a date picker set three days on and stores that day. A tap opens an
   * activity that forwards to MainActivity, which shows the note's detail.
   */
  @Test
  public void notificationSnoozesPostponesOpensAndRecurs() throws Exception {
    Note note = MainScreenTest.note("Dentist", "call at nine", 1000L);
    // One second in the past, so the reminder is already due when it is fired.
    long fired = System.currentTimeMillis() - 1000;
    note.setAlarm(fired);
    note.setRecurrenceRule("FREQ=DAILY");
    DbHelper.getInstance().updateNoteAlarm(note, false);
    Notification shown = fire(note);
    assertEquals(fired + 24 * 3600 * 1000L, nextAlarm());
    assertEquals(fired + 24 * 3600 * 1000L, DbHelper.getInstance().getNote(note.get_id()).getAlarm());

    long before = System.currentTimeMillis();
    Activity snooze = open(shown.actions[0].actionIntent);
    long after = System.currentTimeMillis();
    // The snooze activity finishes on its own; the assertions after it check its effects, a new
    // alarm and the notification removed.
    assertTrue(snooze.isFinishing());
    assertTrue(nextAlarm() >= before + 5 * 60 * 1000L && nextAlarm() <= after + 5 * 60 * 1000L);
    assertEquals(null, shadowOf(notifications()).getNotification(note.get_id(), 0));

    // The postpone activity shows a date picker; its OK leads to a second picker, confirmed at its
    // preset.
    Activity postpone = open(shown.actions[1].actionIntent);
    Calendar later = Calendar.getInstance();
    later.add(Calendar.DAY_OF_MONTH, 3);
    ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().updateDate(later.get(Calendar.YEAR),
        later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
    pickerOk();
    pickerOk();
    long postponed = DbHelper.getInstance().getNote(note.get_id()).getAlarm();
    // Only the day of year is compared, since the time comes from the second picker's preset.
    assertEquals(later.get(Calendar.DAY_OF_YEAR), DateUtils.getCalendar(postponed).get(Calendar.DAY_OF_YEAR));
    assertEquals(postponed, nextAlarm());
    assertTrue(postpone.isFinishing());

    Activity tap = open(shown.contentIntent);
    // The tap's activity starts MainActivity with the action_notification_click action; building
    // MainActivity from that intent opens the note's detail view.
    Intent main = shadowOf(tap).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    assertEquals("action_notification_click", main.getAction());
    MainActivity opened = Robolectric.buildActivity(MainActivity.class, main).setup().get();
    idleUntil(() -> opened.findViewById(R.id.detail_title) != null);
    assertEquals("Dentist", ((TextView) opened.findViewById(R.id.detail_title)).getText().toString());
  }

  /**
   * A note with this alarm, saved through DbHelper alone; the Note returned by updateNoteAlarm is
   * what callers keep.
   */
  static Note reminder(String title, long alarm) {
    Note note = MainScreenTest.note(title, "", 1000L);
    note.setAlarm(alarm);
    return DbHelper.getInstance().updateNoteAlarm(note, false);
  }

  /**
   * Three reminders are stored after start-up finishes, each hours ahead: one due, one marked
   * fired and one trashed. The exact-alarm permission broadcast and the boot broadcast each end
   * with exactly one alarm, at the due reminder's time, so the fired and trashed reminders are
   * left out.
   */
  @Test
  public void bootAndAlarmPermissionRescheduleUnfiredReminders() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // The start-up (ObsaVan's background init) re-registers reminders and ends by scheduling the alarm work.
    idleUntil(() -> !alarmWork(context).isEmpty());
    long now = System.currentTimeMillis();
    Note due = reminder("Due", now + 2 * 3600 * 1000L);
    DbHelper.getInstance().setReminderFired(reminder("Fired", now + 3 * 3600 * 1000L).get_id(), true);
    DbHelper.getInstance().trashNote(reminder("Trashed", now + 4 * 3600 * 1000L), true);
    // Storing reminders through DbHelper schedules nothing by itself; the broadcasts below are
    // what create the alarm.
    assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());

    context.sendBroadcast(new Intent(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
    assertEquals(due.getAlarm(), nextAlarm());

    // The permission path's alarm is cancelled so that the boot path has to schedule its own.
    alarms().cancel(shadowOf(alarms()).peekNextScheduledAlarm().operation);
    context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    // AlarmWorker runs after its 10 s initial delay, on the looper's clock and on WorkManager's (the real one).
    for (int i = 0; i < 60 && shadowOf(alarms()).getScheduledAlarms().isEmpty(); i++) {
      // Up to 60 rounds of 500 ms on both clocks, so about 30 s at most; the loop ends as soon as
      // an alarm is scheduled.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      Thread.sleep(500);
    }
    assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
    assertEquals(due.getAlarm(), nextAlarm());
  }

  /**
   * Blocks on the future for the unique work named alarmWork and wraps any failure as unchecked;
   * the tests take a non-empty list as the sign that start-up has finished.
   */
  static List<WorkInfo> alarmWork(Context context) {
    try {
      return WorkManager.getInstance(context).getWorkInfosForUniqueWork("alarmWork").get();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }


  /**
   * A note with a location reminder at these coordinates and a radius of 200, stored through
   * DbHelper.
   */
  static Note place(String title, double latitude, double longitude) {
    Note note = MainScreenTest.note(title, "at the place", 1000L);
    note.setLocationReminderLatitude(latitude);
    note.setLocationReminderLongitude(longitude);
    note.setLocationReminderRadius(200);
    return DbHelper.getInstance().updateNoteLocationReminder(note, false);
  }

  /** A geofence ENTER event for the note, with the extras Play services puts on the geofence's intent. */
  static void enter(Note note) {
    // The result of Geofence.Builder is cast to Parcelable so its bytes can be marshalled. The
    // list of byte arrays goes under the geofence_list extra next to the transition type, and the
    // parcel is recycled once marshall has copied it out.
    Parcel parcel = Parcel.obtain();
    ((Parcelable) new Geofence.Builder().setRequestId("cmn-geofence-" + note.get_id())
        .setCircularRegion(note.getLocationReminderLatitude(), note.getLocationReminderLongitude(), 200)
        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).setExpirationDuration(Geofence.NEVER_EXPIRE)
        .build()).writeToParcel(parcel, 0);
    ArrayList<byte[]> geofences = new ArrayList<>();
    geofences.add(parcel.marshall());
    parcel.recycle();
    Context context = RuntimeEnvironment.getApplication();
    // The broadcast is explicit to GeofenceBroadcastReceiver, so it arrives without any geofence
    // being registered.
    context.sendBroadcast(new Intent(context, GeofenceBroadcastReceiver.class).putExtra("note_id", note.get_id())
        .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
        .putExtra("com.google.android.location.intent.extra.geofence_list", geofences));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Entering the shop's geofence posts one notification with a single action and records a fired
   * time for the shop only; the office, never entered, stays at 0. After the notifications are
   * cleared, a second entry posts nothing, so a location reminder notifies once.
   */
  @Test
  public void enteringAPlaceNotifiesItsNoteOnce() {
    Note shop = place("Shop", 45.07, 7.68);
    Note office = place("Office", 45.46, 9.19);
    enter(shop);
    Notification shown = shadowOf(notifications()).getNotification(shop.get_id(), 0);
    assertEquals("Shop", shadowOf(shown).getContentTitle().toString());
    assertEquals(1, shown.actions.length);
    assertTrue(DbHelper.getInstance().getNote(shop.get_id()).getLocationReminderFiredAt() > 0);
    assertEquals(null, shadowOf(notifications()).getNotification(office.get_id(), 0));
    assertEquals(0, DbHelper.getInstance().getNote(office.get_id()).getLocationReminderFiredAt());

    notifications().cancelAll();
    enter(shop);
    assertEquals(0, shadowOf(notifications()).size());
  }

  /** A tap on a view at a point of it. */
  static void tap(View view, float x, float y) {
    // A down at time 0 and an up at 10 ms at the same point make one tap.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * A GPS fix stamped with the current wall time, for the shadow LocationManager to deliver.
   */
  static Location at(double latitude, double longitude) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location.setTime(System.currentTimeMillis());
    return location;
  }

  @Test
  public void locationReminderPickedOnTheMapNotifiesOnArrival() throws Exception {
    arriveAtPickedPlace(true);
  }

  /** Location switched on from the settings that the picker opens: the geofence's receiver still hears the arrival. */
  @Test
  public void locationReminderNotifiesOnArrivalAfterLocationWasSwitchedOn() throws Exception {
    arriveAtPickedPlace(false);
  }

  /** The picker turned after the radius was moved comes back at that radius. */
  @Test
  public void locationPickerIsTurnedAfterTheRadiusWasMoved() throws Exception {
    // Background location is not granted here, unlike in arriveAtPickedPlace, because the picker
    // is only driven up to the radius step.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION);
    LocationManager device = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    shadowOf(device).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    shadowOf(device).simulateLocation(at(45.07, 7.68));
    ActivityController<NewLocationBasedReminderActivity> picker =
        Robolectric.buildActivity(NewLocationBasedReminderActivity.class).setup();
    shadowOf(Looper.getMainLooper()).idle();
    View view = picker.get().findViewById(R.id.map);
    // Tapping the map's bottom-right corner picks a place, after which next moves on to the radius
    // bar.
    tap(view, view.getWidth() - 1, view.getHeight() - 1);
    picker.get().findViewById(R.id.next).performClick();
    ((SeekBar) picker.get().findViewById(R.id.radiusBar)).setProgress(1);
    // recreate destroys and rebuilds the activity as a configuration change would; the picker must
    // come back at the radius step with progress 1 rather than finishing.
    picker.recreate();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(picker.get().isFinishing());
    assertEquals(1, ((SeekBar) picker.get().findViewById(R.id.radiusBar)).getProgress());
  }

  /** A place tapped on the map with the radius tapped a quarter along the bar, then the device arrives there. */
  private static void arriveAtPickedPlace(boolean locationOn) throws Exception {
    // Background location is granted along with fine and coarse, and the device sits at the shop's
    // coordinates before the editor opens the picker.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    LocationManager device = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    shadowOf(device).setProviderEnabled(LocationManager.GPS_PROVIDER, locationOn);
    shadowOf(device).simulateLocation(at(45.07, 7.68));
    Note note = MainScreenTest.note("Shop", "buy bread", 1000L);
    MainActivity activity = MainScreenTest.start();
    EditorTest.open(activity, "Shop");
    EditorTest.menu(activity, R.id.menu_location_based_reminder);
    // The editor starts the picker for a result; the same intent is later used to hand the
    // picker's result back.
    Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
    Activity picker = start(pick);
    // Location off: the picker starts a checking activity for a result, and that activity starts
    // the location source settings. The provider is switched on meanwhile, the settings screen
    // returns RESULT_CANCELED, and the checking activity's own result is relayed to the picker,
    // which must stay open.
    if (!locationOn) {
      Intent check = shadowOf(picker).getNextStartedActivityForResult().intent;
      Activity checking = start(check);
      Intent settings = shadowOf(checking).getNextStartedActivityForResult().intent;
      assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
      shadowOf(device).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
      shadowOf(checking).receiveResult(settings, Activity.RESULT_CANCELED, null); // back from the device's settings
      shadowOf(picker).receiveResult(check, shadowOf(checking).getResultCode(), shadowOf(checking).getResultIntent());
      assertFalse(picker.isFinishing());
    }
    // A one-element array lets the callback store the map. The idle runs the callback, and the
    // camera must then be centred on the simulated fix.
    GoogleMap[] map = new GoogleMap[1];
    ((SupportMapFragment) ((NewLocationBasedReminderActivity) picker).getSupportFragmentManager()
        .findFragmentById(R.id.map)).getMapAsync(ready -> map[0] = ready);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(45.07, map[0].getCameraPosition().target.latitude, 1e-9);
    assertEquals(7.68, map[0].getCameraPosition().target.longitude, 1e-9);

    View view = picker.findViewById(R.id.map);
    // The bottom-right tap picks a point south-east of the centre: the later assertions check a
    // latitude below 45.07, a longitude above 7.68, and that the camera's target latitude is the
    // stored one.
    tap(view, view.getWidth() - 1, view.getHeight() - 1);
    picker.findViewById(R.id.next).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame lays the shown bar out
    SeekBar bar = picker.findViewById(R.id.radiusBar);
    // The x is a quarter of the bar's track inside its paddings; for example, a width of 400 with
    // paddings of 20 gives 20 + 360 / 4 = 110. That position stores a radius of 400.
    tap(bar, bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 4f, bar.getHeight() / 2f);
    picker.findViewById(R.id.next).performClick();
    assertTrue(picker.isFinishing());
    // The picker's result code and intent go back to the editor as the result of the pick intent;
    // leaving the editor then saves the note and shows the success toast.
    shadowOf(activity).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    EditorTest.back(activity);
    Note stored = DbHelper.getInstance().getNote(note.get_id());
    assertEquals(400d, stored.getLocationReminderRadius(), 1e-9);
    assertEquals(map[0].getCameraPosition().target.latitude, stored.getLocationReminderLatitude(), 1e-9);
    assertTrue(stored.getLocationReminderLatitude() < 45.07 && stored.getLocationReminderLongitude() > 7.68);
    assertEquals(activity.getString(R.string.success), ShadowToast.getTextOfLatestToast());
    // Saving posts no notification; only the arrival below does.
    assertEquals(0, shadowOf(notifications()).size());

    // A fix at the stored point is the arrival; the note's notification must then be posted and
    // its fired time recorded.
    shadowOf(device).simulateLocation(at(stored.getLocationReminderLatitude(), stored.getLocationReminderLongitude()));
    shadowOf(Looper.getMainLooper()).idle();
    Notification shown = shadowOf(notifications()).getNotification(note.get_id(), 0);
    assertEquals("Shop", shadowOf(shown).getContentTitle().toString());
    assertTrue(DbHelper.getInstance().getNote(note.get_id()).getLocationReminderFiredAt() > 0);
  }

  /** The platform geocoder of the device, answering with the address of the place. */
  @Implements(Geocoder.class)
  public static class PlaceGeocoder {
    /**
     * Set by the test before the screen asks, and returned by getFromLocation whatever the
     * coordinates or maxResults.
     */
    static Address place;

    @Implementation
    protected static boolean isPresent() {
      return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
      return Collections.singletonList(place);
    }
  }

  /**
   * The geocoder shadow answers with a Turin address, and the location reminder dialog's address
   * field is filled asynchronously. The expected text joins the parts with ", " and keeps two
   * empty parts as blanks, one of them between the address line and the locality.
   */
  @Test
  @Config(shadows = PlaceGeocoder.class)
  public void locationReminderShowsTheAddressOfItsPlace() {
    PlaceGeocoder.place = new Address(Locale.ITALY);
    PlaceGeocoder.place.setAddressLine(0, "Via Roma 1");
    PlaceGeocoder.place.setLocality("Torino");
    PlaceGeocoder.place.setPostalCode("10121");
    PlaceGeocoder.place.setCountryName("Italia");
    place("Shop", 45.07, 7.68);
    MainActivity activity = MainScreenTest.start();
    MainScreenTest.rows(activity);
    ((RecyclerView) activity.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.card_layout).performClick();
    idleUntil(() -> activity.findViewById(R.id.reminder_layout) != null);
    shadowOf(activity).clickMenuItem(R.id.menu_location_based_reminder);
    TextView address = ShadowDialog.getLatestDialog().findViewById(R.id.tvAddress);
    idleUntil(() -> address.getText().length() > 0);
    assertEquals("Via Roma 1, , Torino, , 10121, Italia", address.getText().toString());
  }

  /** Starts the activity a started intent names, as Android would. */
  static Activity start(Intent intent) throws Exception {
    // The class is loaded by the intent's component name and built with that intent through
    // create, start and resume; an intent without a component throws.
    Activity activity = Robolectric.buildActivity(
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  /**
   * The event editor's first alarm is set to the list's second item, "At start", and the
   * recurrence spinner to its third entry, which stores FREQ=WEEKLY. The alarm triggers at the
   * event's start, and the calendar opened on that day lists the event. Firing posts a
   * notification tagged with the event's id plus event_alarm_one, and its snooze reschedules 5 min
   * on.
   */
  @Test
  public void calendarEventWithReminderIsListedAndNotifies() throws Exception {
    EventMainActivity calendar = Robolectric.buildActivity(EventMainActivity.class).setup().get();
    calendar.findViewById(R.id.add_event).performClick();
    Activity edit = start(shadowOf(calendar).getNextStartedActivity());
    ((EditText) edit.findViewById(R.id.event_title)).setText("Team meeting");
    edit.findViewById(R.id.event_alarm_one).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    // performItemClick with no view at position 1 selects the second choice, which the button then
    // shows as its text.
    choices.performItemClick(null, 1, 1);
    assertEquals("At start", ((Button) edit.findViewById(R.id.event_alarm_one)).getText().toString());
    ((Spinner) edit.findViewById(R.id.event_recurrence)).setSelection(2);
    edit.findViewById(R.id.event_save).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(edit.isFinishing());

    // The range 0 to Long.MAX_VALUE takes every stored event; the test has just one.
    Event event = DbHelper.getInstance().getEventsBetweenDates(0, Long.MAX_VALUE).get(0);
    assertEquals("FREQ=WEEKLY", event.getRecurrenceRule1());
    // Robolectric keeps one AlarmManager per context (Android has one system service): the screen's.
    ShadowAlarmManager.ScheduledAlarm alarm =
        shadowOf((AlarmManager) edit.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    assertEquals(event.getStartDateTime(), alarm.getTriggerAtMs());
    // selected_day carries the start day's date-only millis and is passed as saved state, so the
    // screen opens on that day.
    Bundle day = new Bundle();
    day.putLong("selected_day", CalendarUtils.getDateOnlyMillis(event.getStartDateTime()));
    EventMainActivity onItsDay = Robolectric.buildActivity(EventMainActivity.class).setup(day).get();
    shadowOf(Looper.getMainLooper()).idle();
    RecyclerView list = onItsDay.findViewById(R.id.event_list);
    // Measured and laid out by hand at 480 by 2000 so the RecyclerView creates its rows; the event
    // is expected in the second row.
    list.measure(0, 0);
    list.layout(0, 0, 480, 2000);
    assertTrue(MainScreenTest.texts(list.getChildAt(1)), MainScreenTest.texts(list.getChildAt(1)).contains("Team meeting"));

    alarm.operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    // Event notifications use the event's id followed by the alarm's name as their tag.
    Notification shown = shadowOf(notifications()).getNotification(event.getDbId() + "event_alarm_one", 0);
    assertEquals("Team meeting", shadowOf(shown).getContentTitle().toString());
    long before = System.currentTimeMillis();
    Activity snooze = open(shown.actions[0].actionIntent);
    assertTrue(snooze.isFinishing());
    // Bounds: no earlier than 5 min after the time read before the click, and no later than 5 min
    // after now.
    assertTrue(nextAlarm() >= before + 5 * 60 * 1000L && nextAlarm() <= System.currentTimeMillis() + 5 * 60 * 1000L);
    assertEquals(null, shadowOf(notifications()).getNotification(event.getDbId() + "event_alarm_one", 0));
  }

  /**
   * Menu item 1 adds a type and item 2 lists the types. The list's edit button opens the type,
   * first to rename it and then to delete it, and each result is handed back to the calendar so
   * the list refreshes.
   */
  @Test
  public void eventTypesAreAddedEditedAndDeleted() throws Exception {
    EventMainActivity calendar = Robolectric.buildActivity(EventMainActivity.class).setup().get();
    shadowOf(calendar).clickMenuItem(1);
    Activity add = start(shadowOf(calendar).getNextStartedActivity());
    // An event type keeps only a title and a colour, so no description is offered to type.
    assertEquals(View.GONE, add.findViewById(R.id.category_description).getVisibility());
    ((EditText) add.findViewById(R.id.category_title)).setText("Work");
    add.findViewById(R.id.color_chooser).performClick();
    // The sixth swatch of the colour grid. The type stores its colour as the decimal text of the
    // signed ARGB int, so 0xFF2196F3 becomes "-14575885".
    find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridLayout.class).getChildAt(5).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    add.findViewById(R.id.save).performClick();
    EventType type = DbHelper.getInstance().getEventTypes().get(0);
    assertEquals("Work", type.getTitle());
    assertEquals(String.valueOf(0xFF2196F3), type.getColor());

    // The calendar's list of event types: its edit button opens the type to edit, then to delete.
    shadowOf(calendar).clickMenuItem(2);
    shadowOf(Looper.getMainLooper()).idle();
    RecyclerView types = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class);
    NotebooksTest.laidOut(types).getChildAt(0).findViewById(R.id.btn_edit).performClick();
    Intent open = shadowOf(calendar).getNextStartedActivity();
    Activity edit = start(open);
    EditText title = edit.findViewById(R.id.category_title);
    assertEquals("Work", title.getText().toString());
    title.setText("Office");
    edit.findViewById(R.id.save).performClick();
    // The edit screen's result goes back to the calendar as the result of the intent it was opened
    // with; the idle lets the list reload.
    shadowOf(calendar).receiveResult(open, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
    shadowOf(Looper.getMainLooper()).idle();
    // Still one type: the rename updates it in place under the same id.
    assertEquals(1, DbHelper.getInstance().getEventTypes().size());
    assertEquals("Office", DbHelper.getInstance().getEventType(type.getId()).getTitle());
    assertTrue(MainScreenTest.texts(NotebooksTest.laidOut(types).getChildAt(0)).startsWith("Office"));

    NotebooksTest.laidOut(types).getChildAt(0).findViewById(R.id.btn_edit).performClick();
    open = shadowOf(calendar).getNextStartedActivity();
    Activity delete = start(open);
    delete.findViewById(R.id.delete).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The delete button asks for confirmation; its positive button removes the type and finishes
    // the screen.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(DbHelper.getInstance().getEventTypes().isEmpty());
    assertTrue(delete.isFinishing());
    // After the result is relayed with no data, the list shows no rows.
    shadowOf(calendar).receiveResult(open, shadowOf(delete).getResultCode(), null);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, NotebooksTest.laidOut(types).getChildCount());
  }
}
