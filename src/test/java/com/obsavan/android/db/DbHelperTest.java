/*
 * Tests DbHelper against a live notes database. Each test saves notes through the note helper and
 * then stores a navigation in the shared preferences. It then reads back the list, count or search
 * results, and expects them to change with that navigation. navigate must therefore run before
 * each query, and the After method clears the navigation between tests.
 */
package com.obsavan.android.db;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.obsavan.android.AndroidRunner;
import com.obsavan.android.ObsaVan;
import com.obsavan.android.models.Category;
import com.obsavan.android.models.Note;
import com.obsavan.android.models.Tag;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The notes database (the stubs' Couchbase Lite replacement) as DbHelper uses it: saving and reading notes, the
 * notes-list queries of the navigations (as NoteLoaderTask calls them), search, counts and a restart.
 */
@RunWith(AndroidRunner.class)
public class DbHelperTest {

  private final DbHelper db = DbHelper.getInstance();

  /**
   * Creation and last modification get the same value, so the timestamps alone fix the expected
   * order. The returned note is the one createNote gives back, and later calls use its id.
   */
  private Note note(String title, String content, long created, Category category, Tag... tags) {
    Note note = new Note();
    note.setTitle(title);
    note.setContent(content);
    note.setCreation(created);
    note.setLastModification(created);
    note.setCategory(category);
    // With no tags passed, asList gives an empty list rather than null.
    note.setTags(asList(tags));
    return db.createNote(note, false, false);
  }

  /** The current navigation, stored as BaseActivity.updateNavigation stores it. */
  private static void navigate(String navigation, int type) {
    ObsaVan.getSharedPreferences().edit().putString("navigation", navigation)
        .putInt("navigation_type", type).apply();
  }

  /** ObsaVan's preferences are static and outlive the test's application: the next test starts on the notes. */
  @After
  public void leaveTheNavigation() {
    // commit, unlike the apply in navigate, writes synchronously before the method returns.
    ObsaVan.getSharedPreferences().edit().remove("navigation").remove("navigation_type").commit();
  }

  /** The notes list of the current navigation, as NoteLoaderTask loads it for ListFragment. */
  private List<String> listed() {
    return titles(db.getAllNotes(Boolean.TRUE));
  }

  private static List<String> titles(List<Note> notes) {
    List<String> titles = new ArrayList<>();
    for (Note note : notes) {
      titles.add(note.getTitle());
    }
    return titles;
  }

  @Test
  public void savedNoteIsReadBackAlsoAfterTheDatabaseIsReopened() throws Exception {
    Note saved = note("Shopping", "milk and bread", 1000L, null);
    assertEquals("milk and bread", db.getNote(saved.get_id()).getContent());

    // A restart: the database is closed and the application opens it again as at its start.
    ObsaVan app = ObsaVan.getInstance();
    app.getDatabase().close();
    // The private field is set to null by reflection, as in a fresh process, so that initializeDB
    // runs on a clean start.
    Field field = ObsaVan.class.getDeclaredField("mDatabase");
    field.setAccessible(true);
    field.set(app, null);
    app.initializeDB();

    Note read = db.getNote(saved.get_id());
    assertNotNull(read);
    assertEquals("Shopping", read.getTitle());
    assertEquals("milk and bread", read.getContent());
    // getCreation is boxed, so the cast picks the long overload of assertEquals.
    assertEquals(1000L, (long) read.getCreation());
  }

  @Test
  public void notesListAndCountFollowTheNavigation() {
    note("Plain", "", 1000L, null);
    db.archiveNote(note("Old archive", "", 2000L, null), true);
    db.archiveNote(note("New archive", "", 3000L, null), true);
    db.trashNote(note("Bin", "", 4000L, null), true);

    // Each navigation string goes with its type number. Here archived is 1 and trashed is 4, which
    // are the same numbers the counts below take.
    navigate("notes", 0);
    assertEquals(asList("Plain"), listed());
    navigate("archived", 1);
    // Newest first: New archive (3000) comes before Old archive (2000). The plain and trashed
    // notes are left out.
    assertEquals(asList("New archive", "Old archive"), listed());
    navigate("trashed", 4);
    assertEquals(asList("Bin"), listed());
    assertEquals(2, db.getAllNotesCount(1));
    assertEquals(1, db.getAllNotesCount(4));
  }

  @Test
  public void searchMatchesTitleOrContentIgnoringCaseWithinTheNavigation() {
    note("Garden plan", "roses", 1000L, null);
    note("Shopping", "seeds for the GARDEN", 2000L, null);
    note("Work", "report", 3000L, null);
    db.archiveNote(note("Old garden", "", 4000L, null), true);

    navigate("notes", 0);
    // Shopping matches on its content GARDEN and Garden plan on its title, and newer comes first.
    // Old garden is archived, so the notes navigation hides it.
    assertEquals(asList("Shopping", "Garden plan"), titles(db.getNotesByPattern("Garden")));
    navigate("archived", 1);
    assertEquals(asList("Old garden"), titles(db.getNotesByPattern("garden")));
  }

  @Test
  public void notebookAndTagNavigationsListTheirNotes() {
    Category work = new Category();
    work.setName("Work");
    work = db.updateCategory(work);
    Tag urgent = new Tag();
    urgent.setText("urgent");
    note("Report", "", 1000L, work, urgent);
    note("Meeting", "", 2000L, work);
    note("Call mum", "", 3000L, null, urgent);
    db.trashNote(note("Old memo", "", 4000L, work), true);

    // Type 6 takes the category id. Meeting (2000) comes before Report (1000), and the trashed Old
    // memo is excluded, which leaves 2 in the count too.
    navigate(work.getId(), 6);
    assertEquals(asList("Meeting", "Report"), listed());
    assertEquals(2, (int) db.getNotesCountByCategory(asList(work.getId()), false).get(work.getId()).first);
    navigate(urgent.getDbId(), 9);
    List<String> tagged = listed();
    // No order is asserted for the tag navigation, so the titles are sorted before comparing.
    Collections.sort(tagged);
    assertEquals(asList("Call mum", "Report"), tagged);
  }
}
