package com.obsavan.android.async.notes;

import com.obsavan.android.ObsaVan;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.Note;
import com.obsavan.android.models.misc.DynamicNavigationLookupTable;
import com.obsavan.android.utils.GeofenceUtils;
import com.obsavan.android.utils.ReminderHelper;
import com.obsavan.android.utils.ShortcutHelper;
import com.obsavan.android.utils.Utilities;

import java.util.List;

/**
 * Deletes notes for good: each note's reminder, shortcut and geofence are removed, then the note
 * and its attachments are deleted from the database. The deletion runs on the calling thread, so
 * callers can refresh lists and widgets right after; the navigation counts are then refreshed in
 * the background.
 */
public class NoteProcessorDelete {

  private final List<Note> notes;

  public NoteProcessorDelete(List<Note> notes) {
    this.notes = notes;
  }

  public void process() {
    for (Note note : notes) {
      if (note == null) {
        continue;
      }
      // A failure on one note does not stop the others.
      try {
        ReminderHelper.removeReminder(ObsaVan.getAppContext(), note);
        ShortcutHelper.removeshortCut(ObsaVan.getAppContext(), note);
        GeofenceUtils.removeGeofence(ObsaVan.getAppContext(), note);
      } catch (Exception e) {
        Utilities.handleException(e);
      }
      DbHelper.getInstance().deleteNote(note);
    }
    DynamicNavigationLookupTable.getInstance().updateInBackground();
  }
}
