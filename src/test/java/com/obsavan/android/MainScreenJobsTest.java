/*
 * Drives the launcher MainActivity under Robolectric, checking both what its list shows and what
 * DbHelper then holds. Each test seeds notes and notebooks straight into DbHelper with saved(),
 * note() or notebook() before start(). It then acts through view helpers: open the drawer, click a
 * row by its text, long-press or tap cards, tap the action-mode bar, or confirm a dialog. Most of
 * these helpers idle the main looper afterwards. Results that appear only after queued or delayed
 * work runs are polled with await(), which assertTitles wraps around the final assert.
 */
package com.obsavan.android;

import static com.obsavan.android.MainScreenTest.note;
import static com.obsavan.android.MainScreenTest.rows;
import static com.obsavan.android.MainScreenTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.github.angads25.toggle.widget.LabeledSwitch;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.Category;
import com.obsavan.android.models.Note;
import com.obsavan.android.models.Tag;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The jobs of the main screen after the start: the drawer's filters, notebooks and tags, search,
 * the actions on selected notes, the drawer's switches and footer, and the intents MainActivity
 * handles. Each starts from the launcher MainActivity and works through its views.
 */
@RunWith(AndroidRunner.class)
public class MainScreenJobsTest {

  /**
   * ObsaVan keeps its preferences in a static field, which here outlives the test (on a phone, the
   * process): the next test's start must not see this one's navigation, modes or user.
   */
  @After
  public void clearPreferences() {
    // commit() writes synchronously, so the cleared state is in place before the next test starts.
    ObsaVan.getSharedPreferences().edit().clear().commit();
  }

  /** Runs the main looper (its clock too) until done holds, for at most about 5 s. */
  static void await(BooleanSupplier done) {
    // Each round advances the looper's clock by 100 ms and sleeps 20 ms of real time, letting
    // background threads post back. After 100 rounds it returns without failing, and the caller's
    // assert then reports the state last seen.
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** The titles of the list's notes (each note's first word), sorted. */
  static List<String> titles(MainActivity activity) {
    List<String> titles = new ArrayList<>();
    // With no list shown (as when a note is open in the editor), the result is an empty list
    // rather than a failure.
    if (activity.findViewById(R.id.list) == null) {
      return titles;
    }
    for (String row : rows(activity)) {
      // Only the first space-separated word is kept, e.g. the row "Work work text" gives "Work".
      titles.add(row.split(" ")[0]);
    }
    Collections.sort(titles);
    return titles;
  }

  static void assertTitles(MainActivity activity, String... expected) {
    List<String> sorted = new ArrayList<>(Arrays.asList(expected));
    Collections.sort(sorted);
    // The wait may end on its timeout, and the assert then shows the titles actually listed.
    await(() -> titles(activity).equals(sorted));
    assertEquals(sorted, titles(activity));
  }

  static Note saved(Note note, String title, long created) {
    note.setTitle(title);
    // Content is the lowercased title plus " text", e.g. "Work" gives "work text".
    note.setContent(title.toLowerCase() + " text");
    note.setCreation(created);
    note.setLastModification(created);
    // The returned note is what the tests keep in order to look it up later by get_id().
    return DbHelper.getInstance().createNote(note, false, false);
  }

  static Category notebook(String name) {
    Category category = new Category();
    category.setName(name);
    // The ARGB int is stored as its decimal string; 0xFF3366CC is negative as an int, giving
    // "-13408564".
    category.setColor(String.valueOf(0xFF3366CC));
    return DbHelper.getInstance().updateCategory(category);
  }

  /** Clicks the row of the list that shows the text, as a finger would (its clickable view). */
  static boolean click(RecyclerView list, String text) {
    list.measure(0, 0);
    // A 4000 px high layout binds every row of a short list as a child, so find() can reach it.
    list.layout(0, 0, 480, 4000);
    View found = find(list, text);
    // Climbs from the matching text view to its first ancestor with a click listener; reaching the
    // list itself means the row has none, and the method returns false.
    while (found != null && found != list && !found.hasOnClickListeners()) {
      found = (View) found.getParent();
    }
    if (found == null || found == list) {
      return false;
    }
    found.performClick();
    return true;
  }

  static View find(View view, String text) {
    // The whole text must match exactly; the first match in depth-first order wins.
    if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
      return view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Opens the drawer: its list, once the drawer's menu is built. */
  static RecyclerView openDrawer(MainActivity activity) {
    activity.getDrawerLayout().openDrawer(GravityCompat.START, false);
    RecyclerView list = activity.findViewById(R.id.drawer_list);
    // Both conditions are polled, because the adapter and full alpha appear only after queued work
    // runs.
    await(() -> list.getAdapter() != null && list.getAlpha() == 1f);
    list.measure(0, 0);
    list.layout(0, 0, 480, 4000);
    return list;
  }

  /** Opens the drawer and taps its entry showing the text. */
  static void drawer(MainActivity activity, String entry) {
    assertTrue("drawer entry " + entry, click(openDrawer(activity), entry));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Long-presses the row of the note (the action mode starts), or taps it while selecting. */
  static void select(MainActivity activity, String title, boolean first) {
    RecyclerView list = activity.findViewById(R.id.list);
    list.measure(0, 0);
    list.layout(0, 0, 480, 4000);
    // The title must be shown, or find() returns null and this throws. The climb stops at the
    // card_layout view, which carries the click and long-click listeners.
    View card = ((View) find(list, title).getParent());
    while (card.getId() != R.id.card_layout) {
      card = (View) card.getParent();
    }
    // Only the first note of a selection is long-pressed, which starts the action mode. Later
    // notes are tapped, which adds them to the selection.
    if (first) {
      card.performLongClick();
    } else {
      card.performClick();
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Taps an item of the action mode's bar (shown or in its overflow). */
  static void action(MainActivity activity, int id) {
    ActionMenuView bar = actionBar(activity.findViewById(R.id.action_mode_bar));
    // An item the mode hides for the current selection fails here instead of being invoked.
    assertTrue(bar.getMenu().findItem(id).isVisible());
    bar.getMenu().performIdentifierAction(id, 0);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Depth-first search returning the first RecyclerView found, or null.
   */
  static RecyclerView recycler(View view) {
    if (view instanceof RecyclerView) {
      return (RecyclerView) view;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      RecyclerView found = recycler(((ViewGroup) view).getChildAt(i));
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /**
   * Depth-first search returning the first ActionMenuView found (the action mode's bar), or null.
   */
  static ActionMenuView actionBar(View view) {
    if (view instanceof ActionMenuView) {
      return (ActionMenuView) view;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      ActionMenuView found = actionBar(((ViewGroup) view).getChildAt(i));
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  static void confirm(int button) {
    // The latest dialog must be an AppCompat AlertDialog; button is one of its BUTTON_ constants.
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    dialog.getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void drawerFiltersShowOnlyTheirNotes() {
    saved(new Note(), "Plain", 1000L);
    Note archived = new Note();
    archived.setArchived(true);
    saved(archived, "Old", 2000L);
    Note reminder = new Note();
    // An alarm a day (86,400,000 ms) ahead of now.
    reminder.setAlarm(System.currentTimeMillis() + 86_400_000L);
    saved(reminder, "Meeting", 3000L);
    Note checklist = new Note();
    checklist.setChecklist(true);
    saved(checklist, "Groceries", 4000L);
    Note trashed = new Note();
    trashed.setTrashed(true);
    saved(trashed, "Junk", 5000L);
    Note filed = new Note();
    filed.setCategory(notebook("Office"));
    saved(filed, "Work", 6000L);
    MainActivity activity = start();
    // The expected lists show the order this relies on: 1 archive, 2 reminders, 3 checklists, 4
    // trash, and 5 notes without a notebook, archived ones included. Entry 0 lists active notes,
    // which leave out archived and trashed notes but include filed ones.
    String[] entries = activity.getResources().getStringArray(R.array.navigation_list);
    assertTitles(activity, "Plain", "Meeting", "Groceries", "Work");
    drawer(activity, entries[1]);
    assertTitles(activity, "Old");
    drawer(activity, entries[2]);
    assertTitles(activity, "Meeting");
    drawer(activity, entries[3]);
    assertTitles(activity, "Groceries");
    drawer(activity, entries[4]);
    assertTitles(activity, "Junk");
    drawer(activity, entries[5]);
    assertTitles(activity, "Plain", "Old", "Meeting", "Groceries");
    drawer(activity, entries[0]);
    assertTitles(activity, "Plain", "Meeting", "Groceries", "Work");
  }

  @Test
  public void drawerNotebookAndTagShowOnlyTheirNotes() {
    saved(new Note(), "Plain", 1000L);
    Note filed = new Note();
    filed.setCategory(notebook("Office"));
    saved(filed, "Work", 2000L);
    Tag tag = new Tag();
    tag.setText("urgent");
    Note tagged = new Note();
    tagged.setTags(Collections.singletonList(tag));
    saved(tagged, "Call", 3000L);
    MainActivity activity = start();
    drawer(activity, "Office");
    assertTitles(activity, "Work");
    // The tags show under their header once it is expanded.
    RecyclerView list = openDrawer(activity);
    View header = find(list, activity.getString(R.string.tags));
    ((View) header.getParent()).findViewById(R.id.iv_expandcollapse).performClick();
    drawer(activity, "# urgent");
    assertTitles(activity, "Call");
  }

  @Test
  public void rowsScrolledIntoRecycledHoldersShowOnlyTheirOwnTags() {
    // With this option on, each row shows its tags as "#" and the tag's text.
    ObsaVan.getSharedPreferences().edit().putBoolean("show_options_tag", true).commit();
    for (int i = 0; i < 20; i++) {
      Tag tag = new Tag();
      tag.setText("t" + i);
      Note note = new Note();
      note.setTags(Collections.singletonList(tag));
      saved(note, "Note" + i, 1000L + i);
    }
    MainActivity activity = start();
    RecyclerView list = activity.findViewById(R.id.list);
    scrollRows(list, (view, row) -> {
      // For a row like "Note12 note12 text #t12", substring(4) of "Note12" gives "12", so the only
      // tag allowed is "#t12". Stripping everything before the first "#" must leave exactly that,
      // so a tag left over from a recycled holder, as in "#t12 #t3", fails.
      String own = "#t" + row.split(" ")[0].substring(4);
      assertEquals(row, Collections.singletonList(own), Arrays.asList(row.replaceAll("^[^#]*", "").split(" ")));
    });
    // Guards against check never having run because no row was laid out.
    assertTrue(list.getChildCount() > 0);
  }

  /**
   * Lays the list out 600 px high and scrolls it down 100 px at a time, so the rows that leave it
   * hand their holders to the rows that come in. After each step, each shown row and its text go
   * to check.
   */
  static void scrollRows(RecyclerView list, BiConsumer<View, String> check) {
    // Exact 480 by 600 specs let only some rows fit, unlike the 4000 px layouts elsewhere, so
    // scrolling has to recycle holders.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 600);
    // Forty steps of 100 px ask for 4000 px in all; scrollBy stops at the list's end.
    for (int step = 0; step < 40; step++) {
      list.scrollBy(0, 100);
      for (int i = 0; i < list.getChildCount(); i++) {
        check.accept(list.getChildAt(i), MainScreenTest.texts(list.getChildAt(i)).trim());
      }
    }
  }

  @Test
  public void searchFromTheToolbarFiltersAndClearingBringsAllBack() {
    note("Shopping", "milk and bread", 1000L);
    note("Ideas", "a garden on the roof", 2000L);
    MainActivity activity = start();
    assertTitles(activity, "Ideas", "Shopping");
    android.view.MenuItem search = activity.getToolbar().getMenu().findItem(R.id.menu_search);
    search.expandActionView();
    ((SearchView) search.getActionView()).setQuery("garden", true);
    assertTitles(activity, "Ideas");
    // The cancel view clears the search and brings back the full list.
    activity.findViewById(R.id.search_cancel).performClick();
    assertTitles(activity, "Ideas", "Shopping");
  }

  @Test
  public void archiveTrashRestoreAndDeleteSelectedNotes() {
    Note one = note("One", "first", 1000L);
    Note two = note("Two", "second", 2000L);
    note("Three", "third", 3000L);
    MainActivity activity = start();
    String[] entries = activity.getResources().getStringArray(R.array.navigation_list);
    assertTitles(activity, "One", "Three", "Two");
    select(activity, "One", true);
    action(activity, R.id.menu_archive);
    assertTitles(activity, "Three", "Two");
    assertTrue(DbHelper.getInstance().getNote(one.get_id()).isArchived());
    select(activity, "Two", true);
    select(activity, "Three", false);
    action(activity, R.id.menu_trash);
    // One is archived and Two and Three are trashed, so the main list is empty.
    assertTitles(activity);
    assertTrue(DbHelper.getInstance().getNote(two.get_id()).isTrashed());
    // Entry 4 is the trash.
    drawer(activity, entries[4]);
    assertTitles(activity, "Three", "Two");
    select(activity, "Three", true);
    // Three returns to the active list, as the last assert confirms.
    action(activity, R.id.menu_untrash);
    assertTitles(activity, "Two");
    select(activity, "Two", true);
    action(activity, R.id.menu_delete);
    // Deleting asks first; the positive button removes the note for good, so getNote returns null.
    confirm(AlertDialog.BUTTON_POSITIVE);
    assertTitles(activity);
    assertNull(DbHelper.getInstance().getNote(two.get_id()));
    drawer(activity, entries[0]);
    assertTitles(activity, "Three");
  }

  @Test
  public void emptyTrashPinMergeAndCategorizeSelectedNotes() {
    Note junk = new Note();
    junk.setTrashed(true);
    junk = saved(junk, "Junk", 500L);
    Note one = note("One", "first", 1000L);
    note("Two", "second", 2000L);
    Note three = note("Three", "third", 3000L);
    notebook("Office");
    MainActivity activity = start();
    String[] entries = activity.getResources().getStringArray(R.array.navigation_list);
    drawer(activity, entries[4]);
    assertTitles(activity, "Junk");
    // Emptying the trash is a toolbar item that also asks for confirmation.
    activity.getToolbar().getMenu().performIdentifierAction(R.id.list_menu_empty_trash, 0);
    confirm(AlertDialog.BUTTON_POSITIVE);
    assertTitles(activity);
    assertNull(DbHelper.getInstance().getNote(junk.get_id()));
    drawer(activity, entries[0]);
    assertTitles(activity, "One", "Three", "Two");
    // Pinned on top: the oldest note comes first.
    select(activity, "One", true);
    action(activity, R.id.menu_pin_to_top);
    // Both the count and the first row are polled, since the reorder lands after the pin.
    await(() -> rows(activity).size() == 3 && rows(activity).get(0).startsWith("One"));
    assertTrue(rows(activity).get(0), rows(activity).get(0).startsWith("One"));
    assertTrue(DbHelper.getInstance().getNote(one.get_id()).isPinToTop());
    // Categorize into the notebook chosen in the dialog.
    select(activity, "Three", true);
    action(activity, R.id.menu_category);
    // The categorize dialog lists the notebooks in a RecyclerView inside its window.
    await(() -> ShadowDialog.getLatestDialog().isShowing()
        && recycler(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null);
    RecyclerView notebooks = recycler(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    assertTrue(click(notebooks, "Office"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Office", DbHelper.getInstance().getNote(three.get_id()).getCategory().getName());
    // Merge, deleting the merged notes: the new note opens in the editor.
    select(activity, "One", true);
    select(activity, "Two", false);
    action(activity, R.id.list_menu_merge);
    // With One, Two and Three active, merging One and Two without keeping them leaves the merged
    // note and Three: two notes.
    confirm(AlertDialog.BUTTON_NEGATIVE);
    await(() -> DbHelper.getInstance().getNotesActive().size() == 2);
    assertNull(DbHelper.getInstance().getNote(one.get_id()));
    List<Note> notes = DbHelper.getInstance().getNotesActive();
    assertEquals(2, notes.size());
    // The merged note takes the first selected note's title, "One".
    Note merged = "One".equals(notes.get(0).getTitle()) ? notes.get(0) : notes.get(1);
    // (?s) lets "." cross newlines, since the content joins One's text with Two's title and text.
    assertTrue(merged.getContent(), merged.getContent().matches("(?s)first.*Two.*second.*"));
  }

  @Test
  public void notebooksWithoutAColourKeepThePlainIconInTheScrolledCategorizeDialog() {
    note("One", "first", 1000L);
    // Listed by name: BookA to BookF with a colour, BookG to BookT (rows that reuse theirs) without.
    for (int i = 0; i < 20; i++) {
      Category category = new Category();
      category.setName("Book" + (char) ('A' + i));
      // An empty colour marks a notebook without one; i of 6 and above gives BookG to BookT.
      category.setColor(i < 6 ? String.valueOf(0xFF3366CC) : "");
      DbHelper.getInstance().updateCategory(category);
    }
    MainActivity activity = start();
    select(activity, "One", true);
    action(activity, R.id.menu_category);
    await(() -> ShadowDialog.getLatestDialog() != null
        && recycler(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null);
    scrollRows(recycler(ShadowDialog.getLatestDialog().getWindow().getDecorView()), (view, row) -> {
      // For the notebooks without a colour, a filter carried over from a recycled BookA to BookF
      // row would fail here.
      if (row.startsWith("Book") && row.charAt(4) >= 'G') {
        assertNull(row, ((ImageView) view.findViewById(R.id.icon)).getDrawable().getColorFilter());
      }
    });
  }

  @Test
  public void drawerSwitchesDarkThemeFoldersModeAndForceSync() {
    note("Plain", "text", 1000L);
    notebook("Office");
    // One hour (3,600,000 ms) before now.
    long longAgo = System.currentTimeMillis() - 3_600_000L;
    ObsaVan.getSharedPreferences().edit().putLong("PREF_LAST_SYNC_TIME", longAgo)
        .putString("user_object", "{\"id\":\"u1\",\"email\":\"user@app.example\",\"createdAt\":1}").apply();
    MainActivity activity = start();
    assertTitles(activity, "Plain");
    // The start syncs a logged-in user too: the label's time is set back to tell the tap's sync.
    ObsaVan.getSharedPreferences().edit().putLong("PREF_LAST_SYNC_TIME", longAgo).apply();
    activity.getDrawerLayout().openDrawer(GravityCompat.START, false);
    activity.findViewById(R.id.switch_folderView).performClick();
    // Folders mode shows the notebooks on the list, beside the notes.
    assertTitles(activity, "Office", "Plain");
    assertTrue(ObsaVan.getSharedPreferences().getBoolean("pref_folders_mode", false));
    // Turning on folders mode must not sync, so the time set back above stays.
    assertEquals(longAgo, ObsaVan.getSharedPreferences().getLong("PREF_LAST_SYNC_TIME", 0));
    activity.findViewById(R.id.tv_last_sync).performClick();
    // Tapping the last-sync label asks for confirmation; the positive button starts a sync, which
    // moves the time past longAgo.
    confirm(AlertDialog.BUTTON_POSITIVE);
    await(() -> ObsaVan.getSharedPreferences().getLong("PREF_LAST_SYNC_TIME", 0) > longAgo);
    assertTrue(ObsaVan.getSharedPreferences().getLong("PREF_LAST_SYNC_TIME", 0) > longAgo);
    // The default night mode is static and outlives the test, so it is saved here and restored in
    // finally.
    int nightMode = AppCompatDelegate.getDefaultNightMode();
    try {
      // The switch recreates the activity twice (AppCompat's night mode, then the app's
      // recreate()); Robolectric fails destroying it the second time, so the looper stays put.
      // The dark theme is on by default: the switch turns it off.
      LabeledSwitch dark = activity.findViewById(R.id.switch_darkTheme);
      assertTrue(dark.isChecked());
      dark.performClick();
      assertFalse(ObsaVan.getSharedPreferences().getBoolean("pref_dark_mode", true));
      assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    } finally {
      AppCompatDelegate.setDefaultNightMode(nightMode);
    }
  }

  @Test
  public void drawerFooterStartsShareSettingsWidgetsAndSupportMail() {
    MainActivity activity = start();
    // The footer entries are used in this order: 0 a share chooser whose text holds the app's
    // package name, 1 widgets, 2 settings, and 3 a chooser around a mailto SENDTO.
    String[] entries = activity.getResources().getStringArray(R.array.footer_items_list);
    drawer(activity, entries[0]);
    // Each getNextStartedActivity call takes the oldest started intent off the shadow's queue.
    Intent share = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, share.getAction());
    Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("com.obsavan.android"));
    drawer(activity, entries[1]);
    assertEquals(WidgetsActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    drawer(activity, entries[2]);
    assertEquals(SettingsActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    drawer(activity, entries[3]);
    Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    assertEquals("mailto", mail.getData().getScheme());
  }

  @Test
  public void widgetListViewAndSendAndExitIntents() {
    saved(new Note(), "Plain", 1000L);
    Category office = notebook("Office");
    Note filed = new Note();
    filed.setCategory(office);
    saved(filed, "Work", 2000L);
    // A list widget opens the list on the notebook of its query.
    ObsaVan.getSharedPreferences().edit()
        .putString("widgetquery_7", "{\"category_id\":\"" + office.getId() + "\"}").apply();
    Intent widget = new Intent("action_widget_show_list").putExtra("widget_id", 7);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, widget).setup();
    MainActivity activity = controller.get();
    assertTitles(activity, "Work");
    // The navigation preference is left on the notebook's id.
    assertEquals(office.getId(), ObsaVan.getSharedPreferences().getString("navigation", null));
    // A note link (ACTION_VIEW) brings the list back from the editor.
    RecyclerView list = activity.findViewById(R.id.list);
    assertTrue(click(list, "Work"));
    // Clicking a note opens the editor, which takes the list off the screen.
    await(() -> activity.findViewById(R.id.list) == null);
    assertNull(activity.findViewById(R.id.list));
    controller.newIntent(new Intent(Intent.ACTION_VIEW,
        android.net.Uri.parse("http://www.app.example/note/x")));
    assertTitles(activity, "Work");
    // A shared text saved as a note, and the activity closes.
    Intent send = new Intent("action_send_and_exit").putExtra(Intent.EXTRA_SUBJECT, "Shared")
        .putExtra(Intent.EXTRA_TEXT, "from another app");
    // A fresh activity receives the shared subject and text, and finishes on its own.
    MainActivity exit = Robolectric.buildActivity(MainActivity.class, send).setup().get();
    assertTrue(exit.isFinishing());
    boolean saved = false;
    for (Note note : DbHelper.getInstance().getNotesActive()) {
      // The shared note is found by its title, the intent's subject.
      saved |= "Shared".equals(note.getTitle());
    }
    assertTrue(saved);
  }
}
