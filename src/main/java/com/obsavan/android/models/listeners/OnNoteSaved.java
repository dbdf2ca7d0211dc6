package com.obsavan.android.models.listeners;

import com.obsavan.android.models.Note;

/**
 * Told when a note has been saved; the flag says whether the screen should close or, for the
 * save task, whether the user asked for the save.
 */
public interface OnNoteSaved {

  void onNoteSaved(Note note, boolean closeActivity);
}
