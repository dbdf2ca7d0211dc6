/*
 * Robolectric tests for the note editor, DetailFragment, opened from the main list or from the
 * floating button as a user would open it. Static helpers do the shared work: await polls the main
 * looper for up to 5 s, editor finds the shown fragment, open, openNew and back move in and out of
 * it, and menu, press, dialogView and pickDateTime drive the toolbar and the dialogs. Each test
 * seeds notes with MainScreenTest.note, starts MainActivity, edits, and usually leaves the editor
 * with back, which stores the changes. It then reads the note back with stored and checks the
 * database or the scheduled alarm. Preferences are cleared after each test because they persist
 * across tests.
 */
package com.obsavan.android;

import static com.obsavan.android.EditorMoreTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.Category;
import com.obsavan.android.models.Note;
import com.obsavan.android.models.Tag;

import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import it.feio.android.checklistview.models.CheckListView;

import org.wordpress.aztec.AztecText;

/** The note editor (DetailFragment), opened from the main screen as the program opens it. */
@RunWith(AndroidRunner.class)
public class EditorTest {

  /** Runs the main looper until the condition holds, up to 5 s (background saves and loads). */
  static void await(BooleanSupplier condition) {
    // The deadline is 5000 ms of wall-clock time; a condition that already holds returns after one
    // idle pass.
    long end = System.currentTimeMillis() + 5000;
    while (true) {
      // Idling runs the main-looper tasks queued so far, including results that background work
      // posted.
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      // The deadline is checked only after the condition, so the last pass still counts.
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("condition not met in 5 s");
      }
      try {
        // The 20 ms sleep gives background threads time to post their results before the next
        // pass.
        Thread.sleep(20);
      } catch (InterruptedException e) {
        // The method declares no checked exceptions, so an interruption becomes a test failure.
        throw new AssertionError(e);
      }
    }
  }

  static DetailFragment editor(MainActivity activity) {
    // The container holds a navigation host, and the visible screen is its child manager's primary
    // navigation fragment; the result is null for an empty container or for any screen that is not
    // the editor, which callers treat as being back on the list.
    Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    Fragment shown = host == null ? null : host.getChildFragmentManager().getPrimaryNavigationFragment();
    return shown instanceof DetailFragment ? (DetailFragment) shown : null;
  }

  /** Opens a new note from the FAB's menu and waits for the editor's views. */
  static DetailFragment openNew(MainActivity activity) {
    // The expand button must be clicked first, because it reveals the note item of the menu.
    activity.findViewById(R.id.fab_expand_menu_button).performClick();
    activity.findViewById(R.id.fab_note).performClick();
    // The wait needs both the fragment and its content field, since the views exist only after the
    // fragment's view has been created.
    await(() -> editor(activity) != null && editor(activity).content != null);
    return editor(activity);
  }

  /** The row of the list showing the note of the given title, -1 if none (the list loads in the background). */
  static int row(MainActivity activity, String title) {
    List<String> rows = MainScreenTest.rows(activity);
    for (int i = 0; i < rows.size(); i++) {
      // Each row starts with the title, a space, then the text, for example "Groceries buy milk";
      // matching title plus a space keeps "Plan" from matching a row titled "Planner".
      if (rows.get(i).startsWith(title + " ")) {
        return i;
      }
    }
    return -1;
  }

  /** Opens the note of the given title from the list. */
  static DetailFragment open(MainActivity activity, String title) {
    await(() -> row(activity, title) >= 0);
    RecyclerView list = activity.findViewById(R.id.list);
    // The row index is used as a child index of the RecyclerView, which holds only attached rows,
    // so the note must be among the rows on screen.
    list.getChildAt(row(activity, title)).findViewById(R.id.card_layout).performClick();
    // A checklist note shows a CheckListView instead of the content field, so either of the two
    // counts as opened.
    await(() -> editor(activity) != null && (editor(activity).content != null
        || editor(activity).toggleChecklistView instanceof CheckListView));
    return editor(activity);
  }

  /** Leaves the editor with the back key and waits for the list. */
  static void back(MainActivity activity) {
    activity.onBackPressed();
    // Waiting until no editor is shown gives the exit, and with it the save, time to finish before
    // callers read the database.
    await(() -> editor(activity) == null);
  }

  /** Runs an item of the editor's options menu, as the toolbar shows it. */
  static void menu(MainActivity activity, int id) {
    // Idling first lets the options menu update to the shown fragment before the item is looked
    // up.
    shadowOf(Looper.getMainLooper()).idle();
    Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    MenuItem item = menu.findItem(id);
    // The resource entry name becomes the failure message when the item is missing or hidden.
    assertTrue(activity.getResources().getResourceEntryName(id), item != null && item.isVisible());
    // The item runs as if it were tapped, and the idle afterwards executes the work it posts.
    menu.performIdentifierAction(id, 0);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Presses a button of the showing dialog. */
  static void press(int which) {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The showing dialog's view. */
  static View dialogView() {
    shadowOf(Looper.getMainLooper()).idle();
    // The decor view lets findViewById reach any view in the dialog's content.
    return ShadowDialog.getLatestDialog().getWindow().getDecorView();
  }

  /** Opens the editor's tags dialog and returns its view. */
  static View tagsDialog(MainActivity activity) {
    menu(activity, R.id.menu_tags);
    await(() -> dialogView().findViewById(R.id.tag_group) != null);
    return dialogView();
  }

  /** Answers the platform date then time pickers that are showing. */
  static void pickDateTime(int year, int month, int day, int hour, int minute) {
    shadowOf(Looper.getMainLooper()).idle();
    // The date picker must be the latest dialog; only after its OK does the time picker show, so
    // date and then time is the only order that works. Months are Calendar's zero-based constants.
    DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
    date.updateDate(year, month, day);
    date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
    time.updateTime(hour, minute);
    time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Starts the main screen on the given list (a code of navigation_list_codes). */
  static MainActivity startOn(String navigation) {
    // commit writes synchronously, so the list code is stored before the new activity reads it.
    ObsaVan.getSharedPreferences().edit().putString("navigation", navigation).commit();
    return MainScreenTest.start();
  }

  /** The stored note of the given title, read in full. */
  static Note stored(String title) {
    // The first note whose title matches is reread in full by id; null means no such note, which
    // the delete test relies on.
    for (Note note : DbHelper.getInstance().getAllNotes()) {
      if (title.equals(note.getTitle())) {
        return DbHelper.getInstance().getNote(note.get_id());
      }
    }
    return null;
  }

  /**
   * Searches the view tree depth first for a TextView whose text equals the label, such as "B" for
   * the bold button, and returns null when none matches.
   */
  static View button(ViewGroup toolbar, String label) {
    for (int i = 0; i < toolbar.getChildCount(); i++) {
      View child = toolbar.getChildAt(i);
      // contentEquals compares against the CharSequence itself, so styled text matches as well.
      if (child instanceof TextView && label.contentEquals(((TextView) child).getText())) {
        return child;
      }
      if (child instanceof ViewGroup) {
        View found = button((ViewGroup) child, label);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** The preferences outlive a test (ObsaVan keeps them in a static field): the next test starts without them. */
  @After
  public void clearPreferences() {
    ObsaVan.getSharedPreferences().edit().clear().commit();
  }

  @Test
  public void newNoteIsSavedAsHtmlAndListedOnlyOnce() {
    MainActivity activity = MainScreenTest.start();
    openNew(activity);
    ((EditText) activity.findViewById(R.id.detail_title)).setText("Groceries");
    AztecText content = activity.findViewById(R.id.detail_content);
    content.setText("buy ");
    // Bold is switched on after "buy ", so only the text appended afterwards is wrapped, giving
    // "buy <b>milk</b>".
    button(activity.findViewById(R.id.layout_editor), "B").performClick();
    content.append("milk");
    back(activity);

    Note saved = stored("Groceries");
    assertEquals("buy <b>milk</b>", saved.getContent());
    await(() -> row(activity, "Groceries") >= 0);
    List<String> rows = MainScreenTest.rows(activity);
    assertEquals(1, rows.size());
    // The row shows the content without its HTML tags.
    assertTrue(rows.get(0), rows.get(0).startsWith("Groceries buy milk"));

    // Reopened and left unchanged: not saved again; a new empty note is not saved at all
    long modified = saved.getLastModification();
    // Reopening and leaving without edits must keep the last-modification time; the empty new note
    // that follows must not add a second note.
    open(activity, "Groceries");
    back(activity);
    openNew(activity);
    back(activity);
    assertEquals(1, DbHelper.getInstance().getAllNotes().size());
    assertEquals(modified, (long) stored("Groceries").getLastModification());
  }

  @Test
  public void discardedEditsLeaveTheStoredNote() {
    MainScreenTest.note("Shopping", "milk and bread", 1000L);
    MainActivity activity = MainScreenTest.start();
    open(activity, "Shopping");
    ((EditText) activity.findViewById(R.id.detail_title)).setText("Errands");
    ((AztecText) activity.findViewById(R.id.detail_content)).append(" and eggs");
    // Discarding closes the editor, and the stored note keeps both its old title and its old
    // content.
    menu(activity, R.id.menu_discard_changes);
    await(() -> editor(activity) == null);

    Note stored = stored("Shopping");
    assertEquals("milk and bread", stored.getContent());
    assertEquals(1, DbHelper.getInstance().getAllNotes().size());
  }

  @Test
  public void archiveTrashRestoreAndDeleteFromTheMenu() {
    // Plan is newer than Old, at 2000 against 1000.
    MainScreenTest.note("Plan", "a trip", 2000L);
    MainScreenTest.note("Old", "a draft", 1000L);
    MainActivity activity = MainScreenTest.start();
    open(activity, "Plan");
    menu(activity, R.id.menu_archive);
    await(() -> editor(activity) == null);
    assertTrue(stored("Plan").isArchived());
    open(activity, "Old");
    menu(activity, R.id.menu_trash);
    await(() -> editor(activity) == null);
    assertTrue(stored("Old").isTrashed());
    // An empty main list shows that the archived note and the trashed note have both left it.
    await(() -> MainScreenTest.rows(activity).isEmpty());

    // Each list is opened in a new activity, chosen by its navigation code.
    MainActivity archive = startOn("archived");
    open(archive, "Plan");
    menu(archive, R.id.menu_trash);
    await(() -> editor(archive) == null);

    MainActivity trash = startOn("trashed");
    // The trash holds both notes: Old was trashed from the main list and Plan from the archive.
    await(() -> MainScreenTest.rows(trash).size() == 2);
    open(trash, "Old");
    menu(trash, R.id.menu_untrash);
    await(() -> editor(trash) == null);
    assertFalse(stored("Old").isTrashed());
    open(trash, "Plan");
    menu(trash, R.id.menu_delete);
    // Deleting asks for confirmation, which the positive button gives.
    press(DialogInterface.BUTTON_POSITIVE);
    await(() -> editor(trash) == null);
    assertNull(stored("Plan"));
    assertEquals(1, DbHelper.getInstance().getAllNotes().size());
  }

  @Test
  public void checklistOnAndOffKeepsLinesAndCheckedState() {
    // The <br> splits the content into two lines, eggs and ham, which become two checklist items.
    MainScreenTest.note("Shopping", "eggs<br>ham", 1000L);
    MainActivity activity = MainScreenTest.start();
    open(activity, "Shopping");
    menu(activity, R.id.menu_checklist_on);
    ViewGroup checklist = activity.findViewById(R.id.detail_content_checklist);
    ((ViewGroup) checklist.getChildAt(0)).getChildAt(0).performClick();
    back(activity);
    Note stored = stored("Shopping");
    assertTrue(stored.isChecklist());
    // Each item is stored as "[x] " or "[ ] " plus its text, with items joined by \n.
    assertEquals("[x] eggs\n[ ] ham", stored.getContent());

    open(activity, "Shopping");
    menu(activity, R.id.menu_checklist_off);
    // Switching the checklist off asks for confirmation.
    press(DialogInterface.BUTTON_POSITIVE);
    back(activity);
    stored = stored("Shopping");
    assertFalse(stored.isChecklist());
    // The regex accepts either \n or <br> between the lines; the check marks remain as plain text.
    assertTrue(stored.getContent(), stored.getContent().matches("\\[x\\] eggs(\n|<br>)\\[ \\] ham"));
  }

  @Test
  public void categorizePicksANotebookOrAddsOne() {
    Category work = new Category();
    work.setName("Work");
    // updateCategory returns the stored category, whose id the assertion uses.
    work = DbHelper.getInstance().updateCategory(work);
    MainScreenTest.note("Report", "figures", 1000L);
    MainActivity activity = MainScreenTest.start();
    open(activity, "Report");
    menu(activity, R.id.menu_category);
    await(() -> find(dialogView(), RecyclerView.class) != null);
    RecyclerView notebooks = find(dialogView(), RecyclerView.class);
    // A measure and layout pass at 480 by 2000 lets the RecyclerView create its rows; without it
    // the list has no child to click.
    notebooks.measure(0, 0);
    notebooks.layout(0, 0, 480, 2000);
    notebooks.getChildAt(0).findViewById(R.id.layout_parent).performClick();
    back(activity);
    assertEquals(work.getId(), stored("Report").getCategory().getId());

    open(activity, "Report");
    menu(activity, R.id.menu_category);
    await(() -> find(dialogView(), RecyclerView.class) != null);
    // The positive button of the notebook dialog starts CategoryActivity for a result.
    press(DialogInterface.BUTTON_POSITIVE);
    Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
    CategoryActivity adding = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
    ((EditText) adding.findViewById(R.id.category_title)).setText("Home");
    adding.findViewById(R.id.save).performClick();
    // The result is handed back to the editor as if CategoryActivity had returned.
    shadowOf(activity).receiveResult(intent, shadowOf(adding).getResultCode(), shadowOf(adding).getResultIntent());
    back(activity);
    assertEquals("Home", stored("Report").getCategory().getName());
    // Two categories now exist: Work, made above, and Home, added from the dialog.
    assertEquals(2, DbHelper.getInstance().getCategories().size());
  }

  @Test
  public void tagsAreAddedWithTheirColourAndRemoved() {
    MainScreenTest.note("Report", "figures", 1000L);
    MainActivity activity = MainScreenTest.start();
    open(activity, "Report");
    View tags = tagsDialog(activity);
    // The colour chooser opens a grid of colours, and its first cell is picked.
    tags.findViewById(R.id.color_chooser).performClick();
    ((ViewGroup) find(dialogView(), GridLayout.class)).getChildAt(0).performClick();
    EditText input = tags.findViewById(R.id.auto_complete_tags);
    input.setText("urgent");
    tags.findViewById(R.id.btn_add_tag).performClick();
    input.setText("later");
    tags.findViewById(R.id.btn_add_tag).performClick();
    // Every tag added shows as one chip in the tag group.
    assertEquals(2, ((ViewGroup) tags.findViewById(R.id.tag_group)).getChildCount());
    back(activity);
    assertEquals(2, stored("Report").getTags().size());

    open(activity, "Report");
    ViewGroup chips = tagsDialog(activity).findViewById(R.id.tag_group);
    for (int i = 0; i < chips.getChildCount(); i++) {
      // Chip texts start with "#" before the tag; clicking the "later" chip removes that tag.
      if (((TextView) chips.getChildAt(i)).getText().toString().startsWith("#later")) {
        chips.getChildAt(i).performClick();
      }
    }
    back(activity);
    List<Tag> stored = stored("Report").getTags();
    assertEquals(1, stored.size());
    assertEquals("urgent", stored.get(0).getText());
    // The colour is stored as the decimal string of the signed int: 0xFFF44336 becomes "-769226".
    assertEquals(String.valueOf(0xFFF44336), stored.get(0).getColor());
  }

  @Test
  public void timeReminderIsPickedAndScheduledOnSave() {
    Note dentist = MainScreenTest.note("Dentist", "check-up", 1000L);
    dentist.setRecurrenceRule("FREQ=WEEKLY");
    // The recurrence rule is stored before the editor opens, and the test checks that picking a
    // time keeps it.
    DbHelper.getInstance().updateNote(dentist, false);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // The permission and the exact-alarm setting are in place before start, because the scheduled
    // alarm is read back at the end.
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    MainActivity activity = MainScreenTest.start();
    open(activity, "Dentist");
    activity.findViewById(R.id.reminder_layout).performClick();
    // Next year keeps the picked time in the future.
    int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
    pickDateTime(year, Calendar.MARCH, 14, 9, 30);
    back(activity);

    Calendar expected = Calendar.getInstance();
    // clear zeroes the seconds and milliseconds, so the expected time is exactly 09:30:00.000
    // local time on 14 March of next year.
    expected.clear();
    expected.set(year, Calendar.MARCH, 14, 9, 30);
    Note stored = stored("Dentist");
    assertEquals(expected.getTimeInMillis(), (long) stored.getAlarm());
    assertEquals("FREQ=WEEKLY", stored.getRecurrenceRule());
    AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
    assertEquals(expected.getTimeInMillis(), alarm.getTriggerAtMs());
    // The alarm's PendingIntent carries the note's id in the "note_id" extra.
    assertEquals(stored.get_id(), shadowOf(alarm.operation).getSavedIntent().getStringExtra("note_id"));
  }

  @Test
  public void newNoteTakesTheDeviceLocation() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    // Automatic location is switched on before the activity starts.
    ObsaVan.getSharedPreferences().edit().putBoolean("settings_auto_location", true).commit();
    MainActivity activity = MainScreenTest.start();
    openNew(activity);
    Location here = new Location(LocationManager.GPS_PROVIDER);
    here.setLatitude(45.46);
    here.setLongitude(9.19);
    here.setTime(System.currentTimeMillis());
    // The location is delivered only after the new note is open.
    shadowOf(locations).simulateLocation(here);
    shadowOf(Looper.getMainLooper()).idle();
    ((EditText) activity.findViewById(R.id.detail_title)).setText("Pharmacy");

    back(activity);

    Note stored = stored("Pharmacy");
    assertEquals(45.46, stored.getLatitude(), 1e-6);
    assertEquals(9.19, stored.getLongitude(), 1e-6);
  }

  @Test
  public void creationDateAndInsertedTimestampComeFromThePickers() {
    MainScreenTest.note("Diary", "today", 1000L);
    MainActivity activity = MainScreenTest.start();
    open(activity, "Diary");
    activity.findViewById(R.id.creation).performClick();
    pickDateTime(2020, Calendar.JUNE, 1, 8, 15);
    menu(activity, R.id.menu_insert_timestamp);
    pickDateTime(2021, Calendar.JANUARY, 2, 10, 5);
    back(activity);

    Calendar created = Calendar.getInstance();
    created.clear();
    created.set(2020, Calendar.JUNE, 1, 8, 15);
    Note stored = stored("Diary");
    // Dividing by 60000 compares whole minutes, so seconds and milliseconds in the stored value
    // are ignored.
    assertEquals(created.getTimeInMillis() / 60000, stored.getCreation() / 60000);
    // The inserted timestamp is appended underlined after the old text; the optional comma and the
    // single wildcard before AM let formats such as "Jan 2, 2021, 10:05 AM" match whatever
    // separator character is used.
    assertTrue(stored.getContent(), stored.getContent().matches("today<u>Jan 2, 2021,? 10:05.AM</u>"));
  }
}
