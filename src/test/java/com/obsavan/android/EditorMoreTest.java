/*
 * Holds the helpers that the editor tests import statically, and tests for the editor's remaining
 * menu jobs. The helpers open a note from the main list, pump the main looper with idle and
 * waitFor, pick toolbar menu items, and fetch the latest dialog. Others search a view tree by type
 * or by text and click rows of a dialog's list. The tests cover text and note colours with undo
 * and redo, full screen, link previews from a local HttpServer, copied note links, revision
 * history, lock, pin, shortcut and widget. They also cover share and export, the AI assist for a
 * guest, text and URLs shared in by intent, and widget actions. Stored results are read back
 * through DbHelper with stored.
 */
package com.obsavan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.Note;
import com.obsavan.android.utils.EncryptionUtils;
import com.obsavan.android.widget.NoteWidgetConfigurationActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.wordpress.aztec.AztecText;

/** The editor's further jobs, each driven from the main screen. */
@RunWith(AndroidRunner.class)
public class EditorMoreTest {


  // ---- Helpers: the main screen, the editor's menu, dialogs

  /** Starts the main screen and opens the note of the list whose row starts with the title. */
  static MainActivity open(String title) {
    // Starts a fresh main screen each call, so a test that needs a second note uses openRow on the
    // same activity instead.
    MainActivity activity = MainScreenTest.start();
    openRow(activity, title);
    return activity;
  }

  static void openRow(MainActivity activity, String title) {
    // Waits until some row starts with the title, since the list fills after loading.
    waitFor("the row " + title, () -> MainScreenTest.rows(activity).stream().anyMatch(row -> row.startsWith(title)));
    RecyclerView list = activity.findViewById(R.id.list);
    // Only rows with a child view are searched; a matching row outside the laid-out part ends in
    // the AssertionError below.
    for (int i = 0; i < list.getChildCount(); i++) {
      if (MainScreenTest.texts(list.getChildAt(i)).trim().startsWith(title)) {
        View card = list.getChildAt(i).findViewById(R.id.card_layout);
        (card != null ? card : list.getChildAt(i)).performClick();
        // A checklist note shows detail_content_checklist instead of the AztecText, so either one
        // counts as the editor being open.
        waitFor("the editor", () -> editor(activity) != null || activity.findViewById(R.id.detail_content_checklist) != null);
        return;
      }
    }
    throw new AssertionError("no row " + title + " in " + MainScreenTest.rows(activity));
  }

  static void idle() {
    // Runs the tasks queued on the main looper that are due now; delayed ones need idleFor.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Idles the main looper until the condition holds, up to 5 s. */
  static void waitFor(String what, BooleanSupplier condition) {
    // The deadline is wall-clock time, so background threads such as database or network work have
    // real time to finish.
    long end = System.currentTimeMillis() + 5000;
    while (true) {
      // Idles before each check, so results posted back to the main thread are applied first.
      idle();
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      try {
        // Sleeps 20 ms between rounds; a condition that becomes true after 300 ms is met within
        // about 15 rounds.
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Picks a visible item of the editor's menu in the toolbar. */
  static void menu(MainActivity activity, int id) {
    // Idles first, so a pending menu update is applied before the item is looked up.
    idle();
    Toolbar toolbar = activity.getToolbar();
    MenuItem item = toolbar.getMenu().findItem(id);
    StringBuilder all = new StringBuilder();
    for (int i = 0; i < toolbar.getMenu().size(); i++) {
      // Builds a list of every title followed by + when visible or - when hidden, used only in the
      // failure message.
      all.append(toolbar.getMenu().getItem(i).getTitle()).append(toolbar.getMenu().getItem(i).isVisible() ? "+ " : "- ");
    }
    assertNotNull("menu item " + activity.getResources().getResourceEntryName(id) + " in " + all, item);
    assertTrue(item.getTitle() + " visible", item.isVisible());
    // performIdentifierAction runs the item's action as if it had been chosen from the toolbar.
    toolbar.getMenu().performIdentifierAction(id, 0);
    idle();
  }

  static AztecText editor(Activity activity) {
    return activity.findViewById(R.id.detail_content);
  }

  static Note stored(String id) {
    return DbHelper.getInstance().getNote(id);
  }

  static AlertDialog dialog() {
    idle();
    // Takes the most recently created dialog, which must still be showing. A dialog that is not an
    // AlertDialog fails the cast.
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertNotNull("a dialog", dialog);
    assertTrue("dialog showing", dialog.isShowing());
    return (AlertDialog) dialog;
  }

  static String texts(Dialog dialog) {
    return MainScreenTest.texts(dialog.getWindow().getDecorView());
  }

  @SuppressWarnings("unchecked")
  static <T extends View> T find(View root, Class<T> type) {
    // Depth-first search, root included, returning the first view of the type found in child
    // order, or null when none matches.
    if (type.isInstance(root)) {
      return (T) root;
    }
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        T found = find(((ViewGroup) root).getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** The view under the root whose text equals the given one. */
  static View withText(View root, String text) {
    // contentEquals compares the characters of any CharSequence, so styled text with the same
    // letters also matches.
    if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
      return root;
    }
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        View found = withText(((ViewGroup) root).getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Opens a note and asks the AI assist about it with the prompt (its intro already seen). */
  static MainActivity askAI(String prompt) {
    // Sets the intro flag itself, since this file has no setup method that sets it.
    ObsaVan.getSharedPreferences().edit().putBoolean("pref_ai_assist_intro_shown", true).commit();
    MainScreenTest.note("Essay", "<p>draft</p>", 1000L);
    MainActivity activity = open("Essay");
    // Finds the view labelled AI in the editor's layout; if none exists, withText returns null and
    // the click throws.
    withText(activity.findViewById(R.id.layout_editor), "AI").performClick();
    AlertDialog input = dialog();
    ((EditText) input.findViewById(R.id.et_input)).setText(prompt);
    input.findViewById(R.id.ok).performClick();
    return activity;
  }

  /** Clicks the row of a dialog's list at the position. */
  static void clickItem(Dialog dialog, int position) {
    // Clicks inside the first RecyclerView of the dialog, which holds the list.
    RecyclerView list = find(dialog.getWindow().getDecorView(), RecyclerView.class);
    list.measure(0, 0);
    // Lays the list out at 480 by 2000, so view holders exist; a position with no laid-out row
    // gives null and the click throws.
    list.layout(0, 0, 480, 2000);
    list.findViewHolderForAdapterPosition(position).itemView.performClick();
    idle();
  }

  // ---- Text colours, undo and redo, note colours and full screen

  @Test
  public void textColourUndoRedoAndNoteColours() {
    // Undo and redo appear in the menu only with this setting on, as the menu checks below require
    // them visible.
    ObsaVan.getSharedPreferences().edit().putBoolean("settings_enable_undo_redo", true).commit();
    Note note = MainScreenTest.note("Paint", "<p>red words</p>", 1000L);
    MainActivity activity = open("Paint");
    AztecText editor = editor(activity);
    editor.requestFocus();
    // Selects the first three characters, "red", as the span the colour is applied to.
    editor.setSelection(0, 3);
    withText(activity.findViewById(R.id.layout_editor), "A").performClick();
    // The A button opens a colour dialog; the first swatch of its GridLayout is picked, and its
    // hex value must then appear in the HTML.
    find(dialog().getWindow().getDecorView(), GridLayout.class).getChildAt(0).performClick();
    idle();
    assertTrue(editor.toFormattedHtmlNow(), editor.toFormattedHtmlNow().toLowerCase().contains("f44336"));

    editor.setSelection(editor.length());
    editor.getText().insert(editor.length(), " more");
    // Advances the clock two seconds, so delayed tasks queued after the insert have run before
    // undo.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    menu(activity, R.id.undo);
    // Undo removes the inserted " more", and redo then brings it back.
    assertEquals("red words", editor.getText().toString().trim());
    menu(activity, R.id.redo);
    assertEquals("red words more", editor.getText().toString().trim());

    menu(activity, R.id.menu_color);
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(NoteColorChooserActivity.class.getName(), chooser.getComponent().getClassName());
    NoteColorChooserActivity colours = Robolectric.buildActivity(NoteColorChooserActivity.class, chooser)
        .setup().get();
    colours.findViewById(R.id.bg_color_chooser).performClick();
    // Swatch 9 of the background dialog, saved; the result intent is fed back to the editor as the
    // chooser's result.
    find(dialog().getWindow().getDecorView(), GridLayout.class).getChildAt(9).performClick();
    colours.findViewById(R.id.save).performClick();
    assertTrue(colours.isFinishing());
    shadowOf(activity).receiveResult(chooser, shadowOf(colours).getResultCode(),
        shadowOf(colours).getResultIntent());
    idle();

    menu(activity, R.id.menu_save);
    waitFor("saved", () -> stored(note.get_id()).getContent().contains("more"));
    Note saved = stored(note.get_id());
    assertTrue(saved.getContent(), saved.getContent().toLowerCase().contains("f44336"));
    // After saving, the stored note keeps both the text colour in its content and this background
    // colour value.
    assertEquals(0xFF4CAF50, saved.getSelectedBgColor());
  }

  @Test
  public void fullScreenHidesTheBarsUntilBack() {
    MainScreenTest.note("Trip", "<p>pack the tent and the stove</p>", 1000L);
    MainActivity activity = open("Trip");
    menu(activity, R.id.menu_fullscreen);
    // Full screen hides the toolbar, and back restores it instead of leaving the editor.
    assertEquals(View.GONE, activity.getToolbar().getVisibility());
    activity.onBackPressed();
    idle();
    assertEquals(View.VISIBLE, activity.getToolbar().getVisibility());
  }

  // ---- Link previews and note links

  @Test
  public void aUrlInTheTextGetsAPreviewRow() throws Exception {
    // Port 0 lets the system choose a free port on the loopback address; the URL below reads the
    // chosen port back.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/page", exchange -> {
      byte[] page = ("<html><head><title>Local page</title>"
          + "<meta name=\"description\" content=\"Served for the preview\"></head>"
          + "<body><p>hello</p></body></html>").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
      // The declared length equals the page's byte count, so the response is sent with a fixed
      // length.
      exchange.sendResponseHeaders(200, page.length);
      exchange.getResponseBody().write(page);
      exchange.close();
    });
    server.start();
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
      MainScreenTest.note("Reading", "<p>see " + url + " later</p>", 1000L);
      MainActivity activity = open("Reading");
      RecyclerView links = activity.findViewById(R.id.listviewLinks);
      assertNotNull(links);
      // Lays the list out again on each poll, because preview rows are added once the page has
      // been fetched.
      waitFor("preview", () -> {
        links.measure(0, 0);
        links.layout(0, 0, 480, 2000);
        return MainScreenTest.texts(links).contains("Local page");
      });
      assertTrue(MainScreenTest.texts(links), MainScreenTest.texts(links).contains("Served for the preview"));
    } finally {
      // Stops the server even when the test fails, so its port and thread are released.
      server.stop(0);
    }
  }

  @Test
  public void aCopiedNoteLinkIsInsertedIntoAnotherNote() {
    Note target = MainScreenTest.note("Recipes", "<p>soup</p>", 1000L);
    MainScreenTest.note("Plans", "<p>cook </p>", 2000L);
    MainActivity activity = open("Recipes");
    // Copies the Recipes note's link, then returns to the list to open Plans in the same activity.
    menu(activity, R.id.menu_copy_link);
    activity.onBackPressed();
    waitFor("the list", () -> activity.findViewById(R.id.list) != null);
    openRow(activity, "Plans");
    AztecText editor = editor(activity);
    editor.requestFocus();
    editor.setSelection(editor.length());
    // With the cursor at the end, the insert-link dialog lists notes, and Recipes must be among
    // them.
    menu(activity, R.id.menu_insert_link);
    waitFor("links dialog", () -> ShadowDialog.getLatestDialog() != null
        && ShadowDialog.getLatestDialog().isShowing() && texts(dialog()).contains("Recipes"));
    clickItem(dialog(), 0);
    URLSpan[] spans = editor.getText().getSpans(0, editor.length(), URLSpan.class);
    // Exactly one link span results, and its URL is the note-link form with the target's id.
    assertEquals(1, spans.length);
    // The form the app's VIEW intent filter, its link previews and its link taps take as a note of its own
    assertEquals("http://www.app.example/note/shared/" + target.get_id(), spans[0].getURL());
  }

  // ---- History of earlier versions

  @Test
  public void historyListsEarlierVersionsAndRestoringAsksAFreeUserToUpgrade() {
    Note note = MainScreenTest.note("Diary", "<p>first day</p>", 1000L);
    MainActivity activity = open("Diary");
    AztecText editor = editor(activity);
    editor.getText().append(" then rain");
    menu(activity, R.id.menu_save);
    waitFor("saved", () -> stored(note.get_id()).getContent().contains("rain"));
    // One save after the text change leaves exactly one stored revision.
    assertEquals(1, stored(note.get_id()).getRevisions().size());

    menu(activity, R.id.menu_history);
    waitFor("revisions", () -> ShadowDialog.getLatestDialog() != null
        && texts(ShadowDialog.getLatestDialog()).contains(activity.getString(R.string.revisions)));
    AlertDialog revisions = dialog();
    // Picks the first revision and confirms; for a free user the restore is refused with the
    // feature_not_available dialog.
    clickItem(revisions, 0);
    revisions.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AlertDialog upgrade = dialog();
    assertTrue(texts(upgrade), texts(upgrade).contains(activity.getString(R.string.feature_not_available)));
    upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    // Its positive button starts SubscriptionPlansActivity.
    assertEquals(SubscriptionPlansActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    // The editor still holds the newer text, since no revision was restored.
    assertTrue(editor.getText().toString().contains("rain"));
  }

  // ---- Lock, pin to top, shortcut and widget

  @Test
  public void lockWithThePasswordPinAddShortcutAndWidget() {
    // The password preference holds EncryptionUtils.md5 of the same digits typed into the lock
    // dialog below.
    ObsaVan.getSharedPreferences().edit().putString("password", EncryptionUtils.md5("4321")).commit();
    Note note = MainScreenTest.note("Bank", "<p>pin codes</p>", 1000L);
    MainActivity activity = open("Bank");
    menu(activity, R.id.menu_lock);
    AlertDialog password = dialog();
    ((EditText) password.findViewById(R.id.password_request)).setText("4321");
    password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    // Pinning is chosen while the lock is still unsaved; one save then stores both flags.
    menu(activity, R.id.menu_pin_to_top);
    menu(activity, R.id.menu_save);
    waitFor("locked", () -> stored(note.get_id()).isLocked());
    assertTrue(stored(note.get_id()).isPinToTop());

    menu(activity, R.id.menu_unlock);
    menu(activity, R.id.menu_save);
    waitFor("unlocked", () -> !stored(note.get_id()).isLocked());

    menu(activity, R.id.menu_add_shortcut);
    ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
    // Exactly one pinned shortcut results, and its id is the note's id.
    assertEquals(1, shortcuts.getPinnedShortcuts().size());
    assertEquals(note.get_id(), shortcuts.getPinnedShortcuts().get(0).getId());

    AppWidgetManager widgets = AppWidgetManager.getInstance(activity);
    ((ShadowAppWidgetManager) org.robolectric.shadow.api.Shadow.extract(widgets))
        .setRequestPinAppWidgetSupported(true);
    menu(activity, R.id.menu_add_widget);
    // Read from the application rather than the activity, because the configuration activity is
    // checked there.
    Intent configure = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(NoteWidgetConfigurationActivity.class.getName(), configure.getComponent().getClassName());
    assertEquals(note.get_id(), configure.getStringExtra("id"));
  }
  // ---- Share and export

  @Test
  public void shareAsTextAndExportAsksForAFolder() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    MainScreenTest.note("Minutes", "<p>budget approved</p>", 1000L);
    MainActivity activity = open("Minutes");
    menu(activity, R.id.menu_share);
    // The negative button shares plain text: an ACTION_SEND wrapped in a chooser.
    dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    Intent chooser = EditorAttachmentsTest.started(activity);
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, text.getAction());
    assertTrue(text.getStringExtra(Intent.EXTRA_TEXT), text.getStringExtra(Intent.EXTRA_TEXT).contains("budget approved"));

    menu(activity, R.id.menu_export);
    AlertDialog formats = dialog();
    // HTML export with no folder chosen yet opens the folder picker.
    clickItem(formats, 1);
    formats.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, EditorAttachmentsTest.started(activity).getAction());
  }

  // ---- AI assist

  @Test
  public void aiAssistTellsAGuestToLogInBeforeAsking() {
    // No login is set up here, so the assist answers with the txt_login message.
    MainActivity activity = askAI("Summarise my draft");
    AlertDialog info = dialog();
    assertTrue(texts(info), texts(info).contains(activity.getString(R.string.txt_login)));
  }

  // ---- Shared text and links, and widget actions

  @Test
  public void sharedTextArrivesInANewNote() {
    // The subject becomes the new note's title, and the text goes into its body.
    Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, "Holiday").putExtra(Intent.EXTRA_TEXT, "the beach at noon");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, send).setup().get();
    waitFor("the editor", () -> editor(activity) != null);
    assertEquals("Holiday", ((TextView) activity.findViewById(R.id.detail_title)).getText().toString());
    assertTrue(editor(activity).getText().toString().contains("the beach at noon"));
  }

  @Test
  public void aSharedUrlIsClippedAsWebContent() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/article", exchange -> {
      byte[] page = ("<html><head><title>T</title></head><body><nav>menu</nav>"
          + "<p>Tides turn twice a day.</p></body></html>").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
      exchange.sendResponseHeaders(200, page.length);
      exchange.getResponseBody().write(page);
      exchange.close();
    });
    server.start();
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/article";
      Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
      MainActivity activity = Robolectric.buildActivity(MainActivity.class, send).setup().get();
      waitFor("the clipper", () -> ShadowDialog.getLatestDialog() != null
          && texts(ShadowDialog.getLatestDialog()).contains(activity.getString(R.string.web_url_detected)));
      // The negative button of the clipper dialog fetches the page; the text comes through while
      // the nav's "menu" is left out.
      dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
      waitFor("the clipped page", () -> editor(activity).getText().toString().contains("Tides turn twice a day."));
      assertFalse(editor(activity).getText().toString().contains("menu"));
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void widgetActionsTakeAPhotoOrStartAChecklist() {
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
    // The widget's take-photo action starts an image capture request.
    MainActivity photo = Robolectric.buildActivity(MainActivity.class, new Intent("action_widget_take_photo"))
        .setup().get();
    assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, EditorAttachmentsTest.started(photo).getAction());

    MainActivity checklist = Robolectric.buildActivity(MainActivity.class, new Intent("action_widget_take_checklist"))
        .setup().get();
    // The take-checklist action opens a new note with a CheckListView somewhere in the window.
    waitFor("the checklist", () -> find(checklist.getWindow().getDecorView(),
        it.feio.android.checklistview.models.CheckListView.class) != null);
  }
}
