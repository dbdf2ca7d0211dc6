/*
 * Drives widgets, shortcuts and the floating recorder from the launcher's side, with Robolectric
 * shadows standing in for the system. Notes, categories and events are written straight through
 * DbHelper. Then place creates a widget id with size options, update sends the provider its update
 * broadcast and returns the view the shadow built, rows pulls rows from a list service by
 * reflection, and startNext builds the activity that a click recorded. Background work is awaited
 * by idling the main looper in a loop. NotifiedAppWidgetManager keeps data-changed notices in a
 * static list, and the only test that installs it clears that list first.
 */
package com.obsavan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.robolectric.RuntimeEnvironment;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.android.calendar.EventMainActivity;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.Category;
import com.obsavan.android.models.Event;
import com.obsavan.android.models.Note;
import com.obsavan.android.models.adapters.AttachmentAdapter;
import com.obsavan.android.models.holders.NoteBaseViewHolder;
import com.obsavan.android.services.FloatingViewService;
import com.obsavan.android.widget.CalendarListWidgetProvider;
import com.obsavan.android.widget.CalendarListWidgetService;
import com.obsavan.android.widget.CalendarWidgetConfigurationActivity;
import com.obsavan.android.widget.ListWidgetProvider;
import com.obsavan.android.widget.ListWidgetService;
import com.obsavan.android.widget.NoteWidgetConfigurationActivity;
import com.obsavan.android.widget.SimpleWidgetProvider;
import com.obsavan.android.widget.SingleNoteWidgetProvider;
import com.obsavan.android.widget.WidgetConfigurationActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowShortcutManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** The home-screen widgets, the note shortcut and the floating recorder, driven as the launcher drives them. */
@RunWith(AndroidRunner.class)
public class WidgetsTest {

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** A widget of the provider placed by the launcher at a list-sized cell. */
  static int place(Class<? extends AppWidgetProvider> provider, int layout) {
    AppWidgetManager manager = AppWidgetManager.getInstance(app());
    // The shadow makes a new widget id for the provider and inflates the given layout as its view.
    int id = shadowOf(manager).createWidget(provider, layout);
    Bundle size = new Bundle();
    size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
    size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180);
    // Stores these minimum sizes for the id, so a provider that reads getAppWidgetOptions(id)
    // later gets 250 by 180.
    manager.updateAppWidgetOptions(id, size);
    return id;
  }

  /** The launcher's update broadcast to the provider, then the widget's view. */
  static View update(Class<? extends AppWidgetProvider> provider, int id) {
    // The explicit component sends the broadcast only to this provider, and the ids array holds
    // only this widget.
    app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        .setComponent(new ComponentName(app(), provider))
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
    // Idling runs the broadcast delivery and the provider's update before the view is read.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
  }

  /** The rows the widget host gets through the list service's binder, applied into the widget's list. */
  static List<View> rows(Class<? extends RemoteViewsService> service, int id, ListView list) throws Exception {
    // onBind's result is used only through reflection by method name. onDataSetChanged runs before
    // getCount and getViewAt, as a widget host calls them.
    Object factory = Robolectric.setupService(service)
        .onBind(new Intent(app(), service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    factory.getClass().getMethod("onDataSetChanged").invoke(factory);
    int count = (Integer) factory.getClass().getMethod("getCount").invoke(factory);
    List<View> rows = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      RemoteViews row = (RemoteViews) factory.getClass().getMethod("getViewAt", int.class).invoke(factory, i);
      // Each RemoteViews is inflated with the list as parent, so rows get list layout parameters.
      rows.add(row.apply(app(), list));
    }
    // The adapter hands back the prebuilt rows and ignores convertView, so clicks and layout act
    // on the same objects this method returns.
    list.setAdapter(new ArrayAdapter<View>(app(), 0, rows) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        return getItem(position);
      }
    });
    list.measure(0, 0);
    // A ListView creates child views only when laid out; 480 by 4000 px is tall enough to lay out
    // every row.
    list.layout(0, 0, 480, 4000);
    return rows;
  }

  /** The activity the last click or pending intent started, as Android starts it. */
  static MainActivity startNext() {
    // Takes the recorded intent off Robolectric's queue, so each call consumes one start.
    Intent next = shadowOf(app()).getNextStartedActivity();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  /** The note the editor shows, or null when the editor is not the current screen. */
  static Note editorNote(MainActivity activity) {
    Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    // The container's child manager marks its top screen as the primary navigation fragment; any
    // fragment other than DetailFragment gives null.
    Fragment current = host.getChildFragmentManager().getPrimaryNavigationFragment();
    return current instanceof DetailFragment ? ((DetailFragment) current).getCurrentNote() : null;
  }

  /** The main screen with the editor opened on the first note of the list, as a tap on it opens it. */
  static MainActivity editFirstNote() {
    MainActivity activity = MainScreenTest.start();
    RecyclerView list = activity.findViewById(R.id.list);
    list.measure(0, 0);
    // Without a layout pass the RecyclerView has no view holders and
    // findViewHolderForAdapterPosition returns null.
    list.layout(0, 0, 480, 4000);
    ((NoteBaseViewHolder) list.findViewHolderForAdapterPosition(0)).cardLayout.performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  /** Runs the main looper until the condition holds, for up to 5 s of background work. */
  static void await(BooleanSupplier condition) throws InterruptedException {
    // Up to 250 rounds of 20 ms sleep, about 5 s; the final assertTrue fails the test if the
    // condition still does not hold.
    for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    assertTrue(condition.getAsBoolean());
  }

  @Test
  public void listWidgetShowsConfiguredNotesAndOpensThem() throws Exception {
    Category red = new Category();
    red.setName("Red");
    red.setColor(String.valueOf(Color.RED));
    Note beta = MainScreenTest.note("Beta", "second", 1000L);
    beta.setCategory(DbHelper.getInstance().updateCategory(red));
    DbHelper.getInstance().updateNote(beta, false);
    MainScreenTest.note("Alpha", "first", 2000L);
    Note trashed = MainScreenTest.note("Gone", "trashed", 3000L);
    trashed.setTrashed(true);
    // Three notes: Beta with the red notebook, Alpha, and Gone, which is trashed and so must not
    // reach the widget, leaving two rows.
    DbHelper.getInstance().updateNote(trashed, false);
    int id = place(ListWidgetProvider.class, R.layout.widget_layout_list);

    Activity config = Robolectric.buildActivity(WidgetConfigurationActivity.class,
        new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
    ((Spinner) config.findViewById(R.id.spinner_sort_by)).setSelection(1);
    ((RadioButton) config.findViewById(R.id.sort_order_ascending)).setChecked(true);
    ((Spinner) config.findViewById(R.id.spinner_colors)).setSelection(2);
    // With these choices the rows come out Alpha then Beta, and Beta's card takes its notebook's
    // red, as asserted below.
    config.findViewById(R.id.widget_config_confirm).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());

    View widget = update(ListWidgetProvider.class, id);
    assertEquals(View.VISIBLE, widget.findViewById(R.id.toolbar).getVisibility());
    ListView list = widget.findViewById(R.id.widget_list);
    List<View> rows = rows(ListWidgetService.class, id, list);
    assertEquals(2, rows.size());
    assertTrue(MainScreenTest.texts(rows.get(0)).contains("Alpha"));
    assertTrue(MainScreenTest.texts(rows.get(1)).contains("Beta"));
    assertEquals(Color.RED, ((ColorDrawable) rows.get(1).findViewById(R.id.card_layout).getBackground()).getColor());

    // Position 1 is the Beta row; the editor it opens must show Beta.
    list.performItemClick(rows.get(1), 1, 1);
    assertEquals("Beta", editorNote(startNext()).getTitle());

    // Parallel arrays: each button must start MainActivity with the action at the same index and a
    // widget_id extra equal to this widget's id.
    int[] buttons = {R.id.add, R.id.add_checklist, R.id.camera, R.id.audio, R.id.list, R.id.calendar};
    String[] actions = {"action_widget", "action_widget_take_checklist", "action_widget_take_photo",
        "action_widget_take_audio", "action_widget_show_list", "action_widget_show_calendar"};
    for (int i = 0; i < buttons.length; i++) {
      widget.findViewById(buttons[i]).performClick();
      Intent started = shadowOf(app()).getNextStartedActivity();
      assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
      assertEquals(actions[i], started.getAction());
      assertEquals(id, started.getIntExtra("widget_id", -1));
    }
  }

  @Test
  public void aNotebooksWidgetStaysOneWhenConfiguredAgain() throws Exception {
    Category red = new Category();
    red.setName("Red");
    DbHelper.getInstance().updateCategory(red);
    MainScreenTest.note("Beta", "second", 1000L);
    int id = place(ListWidgetProvider.class, R.layout.widget_layout_list);
    // Two configurations of the same id. The first selects show-type index 1, and the second (-1)
    // confirms without touching that spinner. The single row that holds "Red" is what the test
    // expects after both.
    for (int type : new int[] {1, -1}) {
      Activity config = Robolectric.buildActivity(WidgetConfigurationActivity.class,
          new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
      if (type >= 0) {
        ((Spinner) config.findViewById(R.id.spinner_show_types)).setSelection(type);
      }
      config.findViewById(R.id.widget_config_confirm).performClick();
      shadowOf(Looper.getMainLooper()).idle();
    }
    List<View> rows = rows(ListWidgetService.class, id, update(ListWidgetProvider.class, id).findViewById(R.id.widget_list));
    assertEquals(1, rows.size());
    assertTrue(MainScreenTest.texts(rows.get(0)).contains("Red"));
  }

  @Test
  public void singleNoteWidgetShowsThePickedNoteAndIsPinnedFromTheEditor() throws Exception {
    MainScreenTest.note("Recipe", "flour and eggs", 1000L);
    int id = place(SingleNoteWidgetProvider.class, R.layout.single_note_widget_layout);
    NoteWidgetConfigurationActivity config = Robolectric.buildActivity(NoteWidgetConfigurationActivity.class,
        new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
    RecyclerView notes = config.findViewById(R.id.list);
    // The note list is filled in the background, so the test waits for its single item before
    // laying it out.
    await(() -> notes.getAdapter() != null && notes.getAdapter().getItemCount() == 1);
    notes.measure(0, 0);
    notes.layout(0, 0, 480, 2000);
    // Picking the note finishes the configuration with RESULT_OK.
    notes.getChildAt(0).performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());

    View widget = update(SingleNoteWidgetProvider.class, id);
    List<View> rows = rows(ListWidgetService.class, id, widget.findViewById(R.id.widget_list));
    assertEquals(1, rows.size());
    // The row texts are passed as the failure message.
    assertTrue(MainScreenTest.texts(rows.get(0)), MainScreenTest.texts(rows.get(0)).contains("flour and eggs"));

    // Makes the shadow report pinning as supported before the editor's add-widget item is used.
    shadowOf(AppWidgetManager.getInstance(app())).setRequestPinAppWidgetSupported(true);
    MainActivity editor = editFirstNote();
    shadowOf(editor).clickMenuItem(R.id.menu_add_widget);
    Intent configure = shadowOf(app()).getNextStartedActivity();
    assertEquals(NoteWidgetConfigurationActivity.class.getName(), configure.getComponent().getClassName());
    assertEquals(editorNote(editor).get_id(), configure.getStringExtra("id"));
    // The configuration intent must carry a widget id for the pinned widget, and the activity
    // started with it must stay open.
    int pinned = configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    assertTrue(pinned != AppWidgetManager.INVALID_APPWIDGET_ID);
    assertFalse(Robolectric.buildActivity(NoteWidgetConfigurationActivity.class, configure).setup().get().isFinishing());
  }

  @Test
  public void noteShortcutOpensItsNoteUntilTheNoteIsTrashed() throws Exception {
    MainScreenTest.note("Tickets", "row 12", 1000L);
    MainActivity editor = editFirstNote();
    String noteId = editorNote(editor).get_id();
    shadowOf(editor).clickMenuItem(R.id.menu_add_shortcut);
    ShortcutManager shortcuts = app().getSystemService(ShortcutManager.class);
    assertEquals(1, shortcuts.getPinnedShortcuts().size());
    ShortcutInfo shortcut = shortcuts.getPinnedShortcuts().get(0);
    // The shortcut's short label is the note's title.
    assertEquals("Tickets", shortcut.getShortLabel().toString());

    // Launching the shortcut's own intent must open the editor on the same note.
    MainActivity opened = Robolectric.buildActivity(MainActivity.class, shortcut.getIntent()).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(noteId, editorNote(opened).get_id());

    shadowOf(opened).clickMenuItem(R.id.menu_trash);
    // Trashing completes in the background, so the database is polled.
    await(() -> DbHelper.getInstance().getNote(noteId).isTrashed());
    // Robolectric keeps the disabled pinned shortcuts apart, without clearing their enabled flag.
    Map<String, ShortcutInfo> disabled =
        ReflectionHelpers.getStaticField(ShadowShortcutManager.class, "disabledPinnedShortcuts");
    // The disabled shortcut is found under the note's id.
    assertTrue(disabled.containsKey(noteId));
  }

  @Test
  public void simpleWidgetButtonsAndCalendarWidgetWithItsColoursAndEvents() throws Exception {
    int simple = place(SimpleWidgetProvider.class, R.layout.widget_layout);
    View buttons = update(SimpleWidgetProvider.class, simple);
    // The settings button must open the list configuration for this same widget id.
    buttons.findViewById(R.id.settings).performClick();
    Intent settings = shadowOf(app()).getNextStartedActivity();
    assertEquals(WidgetConfigurationActivity.class.getName(), settings.getComponent().getClassName());
    assertEquals(simple, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    buttons.findViewById(R.id.calendar).performClick();
    // The calendar button starts MainActivity, which must finish at once and start
    // EventMainActivity.
    MainActivity main = startNext();
    assertTrue(main.isFinishing());
    assertEquals(EventMainActivity.class.getName(),
        shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

    Event event = new Event();
    event.setTitle("Dentist");
    Calendar noon = Calendar.getInstance();
    noon.set(Calendar.HOUR_OF_DAY, 12);
    event.getLocalStart().setTimeInMillis(noon.getTimeInMillis());
    // A one-hour event from noon today: 3,600,000 ms after the start.
    event.getLocalEnd().setTimeInMillis(noon.getTimeInMillis() + 3600000L);
    DbHelper.getInstance().updateEvent(event, null);
    int id = place(CalendarListWidgetProvider.class, R.layout.widget_layout_list);
    Activity config = Robolectric.buildActivity(CalendarWidgetConfigurationActivity.class,
        new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
    ((SeekBar) config.findViewById(R.id.config_bg_seekbar)).setProgress(50);
    config.findViewById(R.id.config_save).performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());

    View widget = update(CalendarListWidgetProvider.class, id);
    int background = ((ColorDrawable) widget.findViewById(R.id.layout_parent).getBackground()).getColor();
    // Color.alpha reads the top byte of the ARGB colour.
    assertEquals(128, Color.alpha(background));
    List<View> rows = rows(CalendarListWidgetService.class, id, widget.findViewById(R.id.widget_list));
    // The event is expected in the second row, not the first.
    assertTrue(MainScreenTest.texts(rows.get(1)), MainScreenTest.texts(rows.get(1)).contains("Dentist"));
  }

  /** Records the data-changed notices a launcher gets; Robolectric's widget manager drops them. */
  @Implements(AppWidgetManager.class)
  public static class NotifiedAppWidgetManager extends ShadowAppWidgetManager {
    /**
     * Static, so it outlives one test; the test using this shadow clears it first.
     */
    static final List<Integer> notified = new ArrayList<>();

    @Implementation
    protected void notifyAppWidgetViewDataChanged(int[] ids, int viewId) {
      for (int id : ids) {
        // A notice for any other view id is recorded as -1, so an id list notified for widget 3
        // and another view records [-1] per id and fails the comparison.
        notified.add(viewId == R.id.widget_list ? id : -1);
      }
    }
  }

  @Test
  @Config(shadows = NotifiedAppWidgetManager.class)
  public void widgetsRefreshAfterANoteIsSaved() throws Exception {
    NotifiedAppWidgetManager.notified.clear();
    MainScreenTest.note("Plan", "draft", 1000L);
    int list = place(ListWidgetProvider.class, R.layout.widget_layout_list);
    int single = place(SingleNoteWidgetProvider.class, R.layout.single_note_widget_layout);
    MainActivity editor = editFirstNote();
    String noteId = editorNote(editor).get_id();
    ((EditText) editor.findViewById(R.id.detail_title)).setText("Plan B");
    // Leaving the editor by back press is what saves the edited title.
    editor.onBackPressed();
    await(() -> "Plan B".equals(DbHelper.getInstance().getNote(noteId).getTitle()));
    await(() -> NotifiedAppWidgetManager.notified.size() == 2);
    // Exactly two list notices, first the list widget and then the single-note widget, in the
    // order they were placed.
    assertEquals(Arrays.asList(list, single), NotifiedAppWidgetManager.notified);
  }

  @Test
  public void floatingRecorderSavesTheRecordingAsANoteWithAudio() throws Exception {
    // commit writes synchronously, so the preference is set before MainActivity reads it.
    ObsaVan.getSharedPreferences().edit().putBoolean("settings_use_floating_view_to_record", true).commit();
    ShadowSettings.setCanDrawOverlays(true);
    shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // With the floating preference on, the audio action must start FloatingViewService rather than
    // open the editor.
    Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)
        .setAction("action_widget_take_audio")).setup();
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(app()).getNextStartedService();
    assertEquals(FloatingViewService.class.getName(), started.getComponent().getClassName());

    // Created as the system creates it, without idling the main looper: while recording, the
    // service's label timer reposts itself at once, so the looper is idle again only after onDestroy.
    FloatingViewService recorder = Robolectric.buildService(FloatingViewService.class, started).get();
    recorder.onCreate();
    // The window manager shadow lists every view added to it; the last one is taken as the
    // recorder's floating window.
    List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(recorder.getSystemService(Context.WINDOW_SERVICE)))
        .getViews();
    View floating = windows.get(windows.size() - 1);
    assertTrue(MainScreenTest.texts(floating), MainScreenTest.texts(floating).contains("Stop"));
    floating.findViewById(R.id.stop_btn).performClick();
    // The stop button must make the service call stopSelf.
    assertTrue(shadowOf(recorder).isStoppedBySelf());
    recorder.onDestroy();
    Intent confirm = shadowOf(app()).getNextStartedActivity();
    Uri recording = confirm.getParcelableExtra("intent_uri");
    // Three bytes are written at the recording's path, so the file exists with content when the
    // note is saved.
    Files.write(new File(recording.getPath()).toPath(), new byte[] {1, 2, 3});

    Activity dialog = Robolectric.buildActivity(ConfirmSaveDialogActivity.class, confirm).setup().get();
    dialog.findViewById(R.id.save).performClick();
    MainActivity editor = startNext();
    RecyclerView attachments = editor.findViewById(R.id.gridview);
    // Waits until at least one attachment in the editor has finished loading.
    await(() -> attachments.getAdapter() != null && ((AttachmentAdapter) attachments.getAdapter())
        .getAttachmentsList().stream().anyMatch(attachment -> !attachment.isLoading()));
    editor.onBackPressed();
    // The note is stored before its attachments: wait for both.
    await(() -> DbHelper.getInstance().getAllNotes().size() == 1
        && !DbHelper.getInstance().getAllNotes().get(0).getAttachmentsList().isEmpty());
    Note saved = DbHelper.getInstance().getAllNotes().get(0);
    assertEquals(1, saved.getAttachmentsList().size());
    assertEquals("audio/amr", saved.getAttachmentsList().get(0).getMime_type());
  }

  @Test
  public void recordAudioActionOpensTheEditorRecordingAndSavesTheAudio() throws Exception {
    shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    int id = place(ListWidgetProvider.class, R.layout.widget_layout_list);
    update(ListWidgetProvider.class, id).findViewById(R.id.audio).performClick();
    MainActivity editor = startNext();
    // The first dialog must be the recording one; its positive button, then the next dialog's
    // positive button, are pressed in order.
    androidx.appcompat.app.AlertDialog recording = EditorMoreTest.dialog();
    assertTrue(EditorMoreTest.texts(recording), EditorMoreTest.texts(recording).contains("Recording"));
    recording.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    EditorMoreTest.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    editor.onBackPressed();
    await(() -> DbHelper.getInstance().getAllNotes().size() == 1
        && !DbHelper.getInstance().getAllNotes().get(0).getAttachmentsList().isEmpty());
    assertEquals("audio/amr", DbHelper.getInstance().getAllNotes().get(0).getAttachmentsList().get(0).getMime_type());
  }

  @Test
  public void widgetsScreenOpensFromTheDrawerFooterAndAddsAWidget() throws Exception {
    MainActivity main = MainScreenTest.start();
    ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
    RecyclerView drawer = main.findViewById(R.id.drawer_list);
    // The drawer list is filled in the background, so the test waits for items before laying it
    // out.
    await(() -> drawer.getAdapter() != null && drawer.getAdapter().getItemCount() > 0);
    drawer.measure(0, 0);
    drawer.layout(0, 0, 480, 8000);
    View footer = null;
    // Every laid-out row is checked, and the last whose whole text trims to "Widgets" is kept.
    for (int i = 0; i < drawer.getChildCount(); i++) {
      if (MainScreenTest.texts(drawer.getChildAt(i)).trim().equals("Widgets")) {
        footer = drawer.getChildAt(i);
      }
    }
    footer.findViewById(R.id.layout_parent).performClick();
    Intent next = shadowOf(app()).getNextStartedActivity();
    WidgetsActivity widgets = Robolectric.buildActivity(WidgetsActivity.class, next).setup().get();
    ViewGroup items = widgets.findViewById(R.id.widgets_list);
    String names = MainScreenTest.texts(items);
    // Each of the four widget names must appear somewhere in the list's texts.
    for (String name : new String[] {"Shortcuts", "Notes list", "Calendar", "Single note"}) {
      assertTrue(names, names.contains(name));
    }

    shadowOf(AppWidgetManager.getInstance(app())).setRequestPinAppWidgetSupported(true);
    // The third item's add button, with pin support enabled first.
    items.getChildAt(2).findViewById(R.id.widget_add).performClick();
    Intent configure = shadowOf(app()).getNextStartedActivity();
    assertEquals(WidgetConfigurationActivity.class.getName(), configure.getComponent().getClassName());
    // The default 0 makes a missing extra fail as well as an invalid id.
    assertTrue(configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) > 0);
  }
}
