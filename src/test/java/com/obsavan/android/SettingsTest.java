/*
 * Robolectric tests of the settings screen. openSettings reaches it as a user would, through the
 * main screen's drawer, and the tests then click preferences, pick list items or type into edit
 * dialogs. Each test checks the stored SharedPreferences value or its visible effect, covering
 * text scale, font, night mode, theme colour, tag cleanup, ringtone, language and the overlay
 * permission. Theme and locale apply when an activity starts, so results are read from newly built
 * SettingsActivity instances. The static helpers idle the main looper after each action, and the
 * reminder tests also use choose for their list dialogs.
 */
package com.obsavan.android;

import static com.obsavan.android.EditorMoreTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.Note;
import com.obsavan.android.models.Tag;
import com.obsavan.android.utils.Utilities;

import java.security.Permission;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/** The settings screen, opened from the main screen's drawer footer, and what its preferences change. */
@RunWith(AndroidRunner.class)
public class SettingsTest {

  /** The settings screen openSettings started, to move it through its lifecycle. */
  static ActivityController<SettingsActivity> controller;

  /** Starts the main screen, clicks Settings in the drawer footer and starts the activity it asked for. */
  static SettingsActivity openSettings() throws InterruptedException {
    // The drawer opens without animation and is laid out by hand at 480 by 8000, so every row
    // exists as a child. Each row whose text is the Settings label is clicked, and the intent that
    // click starts must name SettingsActivity before it is built and kept in controller.
    MainActivity main = MainScreenTest.start();
    ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
    RecyclerView drawer = main.findViewById(R.id.drawer_list);
    // The adapter is set after start, so the layout waits for it.
    waitFor(() -> drawer.getAdapter() != null);
    drawer.measure(0, 0);
    drawer.layout(0, 0, 480, 8000);
    for (int i = 0; i < drawer.getChildCount(); i++) {
      View row = drawer.getChildAt(i);
      if (MainScreenTest.texts(row).trim().equals(main.getString(R.string.settings))) {
        row.performClick();
      }
    }
    Intent intent = shadowOf(main).getNextStartedActivity();
    assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
    controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    idle();
    return controller.get();
  }

  /**
   * The SettingsFragment hosted in settings_content; the cast fails if another fragment sits
   * there.
   */
  static SettingsFragment fragment(SettingsActivity activity) {
    return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings_content);
  }

  static Preference pref(SettingsActivity activity, String key) {
    Preference preference = fragment(activity).findPreference(key);
    // The key doubles as the failure message, so a missing preference names itself.
    assertNotNull(key, preference);
    return preference;
  }

  /** Clicks the preference as its row does. */
  static void click(SettingsActivity activity, String key) {
    pref(activity, key).performClick();
    idle();
  }

  /** Picks the item with this label in the list dialog that shows. */
  static void choose(String label) {
    // Each adapter item is compared by its String.valueOf text and every match is clicked; with no
    // match nothing happens, and the failure is left to the caller's assertions.
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ListView list = dialog.getListView();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      if (String.valueOf(list.getAdapter().getItem(i)).equals(label)) {
        list.performItemClick(list, i, i);
      }
    }
    idle();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the condition holds, for at most 5 s of background work. */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // 250 rounds of 20 ms give about 5 s. Unlike RemindersTest.idleUntil, this fails the test if
    // the condition still does not hold.
    for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
      idle();
      Thread.sleep(20);
    }
    idle();
    assertTrue(condition.getAsBoolean());
  }

  static SharedPreferences prefs() {
    // The app's own preferences as ObsaVan exposes them; the tests read stored values from here as
    // strings or booleans.
    return ObsaVan.getSharedPreferences();
  }

  /** The resource of a theme attribute in a newly started settings screen (themes and fonts apply at start). */
  static int themed(int attr) {
    // resolveAttribute follows references here, so resourceId is the final resource; 0 means the
    // attribute resolved to no resource.
    TypedValue value = new TypedValue();
    Robolectric.buildActivity(SettingsActivity.class).setup().get().getTheme().resolveAttribute(attr, value, true);
    return value.resourceId;
  }

  /**
   * Every listed key must exist on the screen, and then each setting is changed and its effect
   * read. Large text gives a scale of 1.3, Roboto becomes the theme font, and List becomes the
   * interface colour option. The notebooks switch turns notebooks mode on, and the dark switch
   * sets MODE_NIGHT_NO.
   */
  @Test
  public void preferencesChangeWhatTheAppShows() throws Exception {
    SettingsActivity activity = openSettings();
    for (String key : new String[] {"settings_email", "settings_changepassword", "settings_sync", "settings_usage",
        "settings_signout", "pref_dark_mode", "pref_theme_color", "pref_notebooks_mode", "settings_colors_note",
        "settings_text_size", "settings_font_style", "settings_language", "textview_max_lines_expanded",
        "textview_max_lines_grid", "note_content_image_width", "settings_notebook_launch", "settings_notifications",
        "settings_notification_ringtone", "settings_notification_snooze_delay", "settings_notification_sound_time",
        "settings_grant_alarm_permission", "settings_auto_location", "settings_use_floating_view_to_record",
        "settings_password", "settings_password_access", "settings_use_biometric",
        "settings_hide_locked_notes_content", "settings_hide_locked_notes_content_widget",
        "settings_automatic_backup", "settings_export_data", "settings_import_data", "settings_remove_unused_tag",
        "pref_compact_db", "settings_support", "settings_privacy", "preference_version_name"}) {
      pref(activity, key);
    }

    click(activity, "settings_text_size");
    choose("Large");
    assertEquals(1.3f, ObsaVan.getSelectedTextSize(activity), 0.001f);
    click(activity, "settings_font_style");
    choose("Roboto");
    assertEquals(R.font.roboto, themed(R.attr.fontFamily));
    click(activity, "settings_colors_note");
    choose("List");
    assertEquals("list", Utilities.getInterfaceColorOption());
    click(activity, "pref_notebooks_mode");
    assertTrue(Utilities.isNotebooksModeEnabled());

    // Dark is the default; the switch turns it off.
    assertTrue(((TwoStatePreference) pref(activity, "pref_dark_mode")).isChecked());
    click(activity, "pref_dark_mode");
    assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());

    // A new screen is built after the night mode change. The theme colour dialog is a platform
    // DialogFragment found under its preference key, and its second swatch makes colorPrimary
    // resolve to the alert colour.
    activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    idle();
    click(activity, "pref_theme_color");
    Dialog colors = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("pref_theme_color")).getDialog();
    find(colors.getWindow().getDecorView(), GridLayout.class).getChildAt(1).performClick();
    idle();
    assertEquals(R.color.alert, themed(R.attr.colorPrimary));
  }

  /** Types the text into the preference's edit dialog and confirms it. */
  static void enter(SettingsActivity activity, String key, String text) {
    // android.R.id.edit is the EditText in the preference's edit dialog, and the positive button
    // submits the typed text.
    click(activity, key);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
  }

  /** The texts of the latest dialog. */
  static String dialogText() {
    return MainScreenTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
  }

  /**
   * The summary shows the stored width with a px suffix: 800 by default, and 640 in a new screen
   * after 640 is entered and stored as a string.
   */
  @Test
  public void imageWidthInTheRangeIsStoredAndShown() throws Exception {
    SettingsActivity activity = openSettings();
    assertEquals("800 px", pref(activity, "note_content_image_width").getSummary());
    enter(activity, "note_content_image_width", "640");
    assertEquals("640", prefs().getString("note_content_image_width", null));
    SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    idle();
    assertEquals("640 px", pref(again, "note_content_image_width").getSummary());
  }

  /**
   * A tag on a note and a tag on no note are stored before the screen opens. Removing unused tags
   * lists only the unused one in a MaterialDialog, and selecting it and confirming leaves just the
   * used tag. Compacting the database ends in a success dialog, and the URI returned by the
   * ringtone picker is stored as text.
   */
  @Test
  public void languageDatabaseTagsAndReminderSettings() throws Exception {
    Tag used = new Tag();
    used.setText("used");
    Note note = new Note();
    note.setTitle("Tagged");
    note.setContent("text");
    note.setTags(Collections.singletonList(used));
    DbHelper.getInstance().createNote(note, false, false);
    Tag unused = new Tag();
    unused.setText("unused");
    DbHelper.getInstance().updateTag(unused, null);
    SettingsActivity activity = openSettings();

    click(activity, "settings_remove_unused_tag");
    // The dialog's content appears after the click, so the wait checks both the dialog's type and
    // its text.
    waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && dialogText().contains("unused"));
    AlertDialog tags = (AlertDialog) ShadowDialog.getLatestDialog();
    RecyclerView list = find(tags.getWindow().getDecorView(), RecyclerView.class);
    list.getChildAt(0).performClick();
    tags.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertEquals(Collections.singletonList("used"),
        DbHelper.getInstance().getAllTags().stream().map(Tag::getText).collect(Collectors.toList()));

    click(activity, "pref_compact_db");
    waitFor(() -> dialogText().contains(activity.getString(R.string.success)));

    click(activity, "settings_notification_ringtone");
    Intent picker = shadowOf(activity).getNextStartedActivity();
    assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
    Uri sound = Uri.parse("content://media/internal/audio/media/7");
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
        new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
    assertEquals(sound.toString(), prefs().getString("settings_notification_ringtone", null));

    enter(activity, "settings_notification_snooze_delay", "12");
    assertEquals("12", prefs().getString("settings_notification_snooze_delay", null));
    // A sound time of 61 is not stored as typed; 35 is stored instead, while 20 is stored as it
    // is.
    enter(activity, "settings_notification_sound_time", "61");
    assertEquals("35", prefs().getString("settings_notification_sound_time", null));
    enter(activity, "settings_notification_sound_time", "20");
    assertEquals("20", prefs().getString("settings_notification_sound_time", null));

    // The new language is saved, then the process ends so the next start uses it.
    SecurityManager none = System.getSecurityManager();
    // checkPermission allows everything, including restoring the old manager. checkExit turns the
    // System.exit that follows the language change into a SecurityException whose message carries
    // the status, here 0.
    System.setSecurityManager(new SecurityManager() {
      @Override
      public void checkPermission(Permission permission) {
      }

      @Override
      public void checkExit(int status) {
        throw new SecurityException("exit " + status);
      }
    });
    try {
      click(activity, "settings_language");
      choose("Deutsch");
      fail("the process goes on");
    } catch (SecurityException exit) {
      assertEquals("exit 0", exit.getMessage());
    } finally {
      // The previous manager is restored whatever happens, so later tests run without this one.
      System.setSecurityManager(none);
    }
    // A new screen reads the saved language: its configuration's first locale is German.
    assertEquals("de", Robolectric.buildActivity(SettingsActivity.class).setup().get()
        .getResources().getConfiguration().getLocales().get(0).getLanguage());
  }

  /**
   * With overlays not allowed, turning the floating recorder on starts the overlay permission
   * screen for a result, and both the switch and its stored value stay off.
   */
  @Test
  public void floatingRecorderStaysOffWhileTheOverlayPermissionIsMissing() throws Exception {
    ShadowSettings.setCanDrawOverlays(false);
    SettingsActivity activity = openSettings();
    click(activity, "settings_use_floating_view_to_record");
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    assertFalse(prefs().getBoolean("settings_use_floating_view_to_record", false));
    assertFalse(((TwoStatePreference) pref(activity, "settings_use_floating_view_to_record")).isChecked());
  }
}
