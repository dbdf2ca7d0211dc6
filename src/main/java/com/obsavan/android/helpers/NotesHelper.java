package com.obsavan.android.helpers;

import com.obsavan.android.models.Note;

/**
 * Small comparisons between notes.
 */
public class NotesHelper {

  private NotesHelper() {
  }

  /**
   * True when both notes exist and carry the same stored id. Unsaved notes (no id) never match.
   */
  public static boolean haveSameId(Note note, Note note2) {
    return note != null && note2 != null && note.get_id() != null
        && note.get_id().equals(note2.get_id());
  }
}
