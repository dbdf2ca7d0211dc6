/*
 * Tests the launcher screen by writing notes straight into the database, starting MainActivity
 * through Robolectric and reading back the text of each list row. note() stores the fixtures.
 * start() builds the activity and runs the main looper until the list has an adapter. rows() lays
 * the RecyclerView out and flattens each row's TextViews into one string. As a result, the order
 * assertions compare joined title and content text rather than note objects.
 */
package com.obsavan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.Note;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The main screen, started as Android starts it: ObsaVan, then the launcher MainActivity with its ListFragment. */
@RunWith(AndroidRunner.class)
public class MainScreenTest {

  /**
   * Creation and last modification both get the same timestamp, so a test sets a note's place in
   * the newest-first order with this one number; the note returned is the one createNote gives
   * back.
   */
  static Note note(String title, String content, long created) {
    Note note = new Note();
    note.setTitle(title);
    note.setContent(content);
    note.setCreation(created);
    note.setLastModification(created);
    return DbHelper.getInstance().createNote(note, false, false);
  }

  /** Starts the launcher activity and waits (5 s at most) for the notes list, which loads in the background. */
  static MainActivity start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    RecyclerView list = activity.findViewById(R.id.list);
    // The list is looked up again on every round because it can still be null before the
    // fragment's layout exists. The loop does not fail on timeout; whatever the caller asserts
    // next does.
    for (int i = 0; i < 250 && (list == null || list.getAdapter() == null); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
      list = activity.findViewById(R.id.list);
    }
    // One more idle after the loop runs work that was posted when the adapter was set, so rows are
    // bound before the caller reads them.
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  /** The texts of the rows of the notes list, in order. */
  static List<String> rows(MainActivity activity) {
    RecyclerView list = activity.findViewById(R.id.list);
    // Measuring and laying out are needed because RecyclerView only creates child views during
    // layout; without them getChildCount stays 0. The 4000 px height bounds how many rows become
    // children, and rows past it are not returned.
    list.measure(0, 0);
    list.layout(0, 0, 480, 4000);
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      rows.add(texts(list.getChildAt(i)).trim());
    }
    return rows;
  }

  static String texts(View view) {
    if (view instanceof TextView) {
      // Each TextView adds its text plus a space, so a title "Ideas" and content "a garden on the
      // roof" join as "Ideas a garden on the roof ", and rows() trims the trailing space.
      return ((TextView) view).getText() + " ";
    }
    StringBuilder all = new StringBuilder();
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        all.append(texts(((ViewGroup) view).getChildAt(i)));
      }
    }
    return all.toString();
  }

  @Test
  public void startListsTheNotesNewestFirst() {
    note("Shopping", "milk and bread", 1000L);
    note("Ideas", "a garden on the roof", 2000L);
    MainActivity activity = start();
    List<String> rows = rows(activity);
    assertEquals(2, rows.size());
    // startsWith is used because a row can show more text after its title and content.
    assertTrue(rows.get(0), rows.get(0).startsWith("Ideas a garden on the roof"));
    assertTrue(rows.get(1), rows.get(1).startsWith("Shopping milk and bread"));
  }
}
