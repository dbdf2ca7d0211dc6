/*
 * Checks the statistics screen against data written straight through DbHelper. The first test
 * seeds one notebook, one tag, one 5-byte image and two notes, reads the usage summary on the
 * settings screen, then builds StatsActivity from the intent that the settings click recorded. The
 * second test checks that a note longer than a short preview is counted in full and that a
 * repeated tag counts once. Both tests wait, through SettingsTest.waitFor, until the total field
 * is filled before asserting.
 */
package com.obsavan.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.format.Formatter;
import android.widget.TextView;

import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.Category;
import com.obsavan.android.models.Note;
import com.obsavan.android.models.Tag;
import com.obsavan.android.utils.StorageHelper;
import com.obsavan.android.utils.TagsHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Statistics, opened from the settings' usage entry. */
@RunWith(AndroidRunner.class)
public class StatsTest {

  /** A note in notebook "Work" with tag "urgent" and a 5-byte JPEG, and an archived note. */
  static Note sampleData() throws Exception {
    Category notebook = new Category();
    notebook.setName("Work");
    // The category that updateCategory returns replaces the local one, so the note is given that
    // returned instance.
    notebook = DbHelper.getInstance().updateCategory(notebook);
    File image = StorageHelper.createNewAttachmentFile(RuntimeEnvironment.getApplication(), ".jpg");
    // The file holds five bytes and the attachment size is set to the same 5, the value the usage
    // summary is compared with.
    Files.write(image.toPath(), new byte[] {1, 2, 3, 4, 5});
    Attachment attachment = new Attachment(Uri.fromFile(image), "image/jpeg");
    attachment.setSize(5);
    Tag tag = new Tag();
    tag.setText("urgent");
    Note note = new Note();
    note.setTitle("Plan");
    note.setContent("three short words");
    note.setCategory(notebook);
    note.setTags(Collections.singletonList(tag));
    note.setAttachmentsList(Collections.singletonList(attachment));
    note = DbHelper.getInstance().createNote(note, false, false);
    Note archived = new Note();
    archived.setTitle("Old");
    archived.setContent("done");
    // With this note the expected counts are total 2, active 1 and archived 1.
    archived.setArchived(true);
    DbHelper.getInstance().createNote(archived, false, false);
    return note;
  }

  static String text(StatsActivity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  @Test
  public void usageShowsTheAttachmentSizeAndOpensTheCounts() throws Exception {
    sampleData();
    SettingsActivity settings = SettingsTest.openSettings();
    SettingsTest.waitFor(() -> SettingsTest.pref(settings, "settings_usage").getSummary() != null);
    // Compared against Formatter's own output for 5 bytes, so the assertion holds in any locale.
    assertEquals(Formatter.formatShortFileSize(settings, 5), SettingsTest.pref(settings, "settings_usage").getSummary());

    SettingsTest.click(settings, "settings_usage");
    // Robolectric only records the started intent; the statistics activity is built from it by
    // hand below.
    Intent intent = org.robolectric.Shadows.shadowOf(settings).getNextStartedActivity();
    StatsActivity stats = Robolectric.buildActivity(StatsActivity.class, intent).setup().get();
    SettingsTest.waitFor(() -> text(stats, R.id.stat_notes_total).length() > 0);
    assertEquals("2", text(stats, R.id.stat_notes_total));
    assertEquals("1", text(stats, R.id.stat_notes_active));
    assertEquals("1", text(stats, R.id.stat_notes_archived));
    assertEquals("1", text(stats, R.id.stat_categories));
    assertEquals("1", text(stats, R.id.stat_tags));
    assertEquals("1", text(stats, R.id.stat_attachments));
    assertEquals("1", text(stats, R.id.stat_attachments_images));
    // The count includes titles and the archived note: "Plan" 1 + "three short words" 3 + "Old" 1
    // + "done" 1 = 6.
    assertEquals("6", text(stats, R.id.stat_words));
  }

  @Test
  public void aLongNoteCountsInFullAndATagAddedTwiceIsStoredOnce() throws Exception {
    // The content is 150 words; with the title "Long" the expected total is 151.
    Note note = MainScreenTest.note("Long", "word ".repeat(150), 1000L);
    TagsHelper.addTag(note, "work", Color.RED);
    // The same tag text and colour twice; stat_tags must still be 1.
    TagsHelper.addTag(note, "work", Color.RED);
    DbHelper.getInstance().updateNote(note, false);
    // Built without an intent, unlike the first test, which follows the settings click.
    StatsActivity stats = Robolectric.buildActivity(StatsActivity.class).setup().get();
    SettingsTest.waitFor(() -> text(stats, R.id.stat_notes_total).length() > 0);
    assertEquals("151", text(stats, R.id.stat_words));
    assertEquals("1", text(stats, R.id.stat_tags));
  }
}
