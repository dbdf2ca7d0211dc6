package com.obsavan.android.async.bus;

import com.obsavan.android.models.Note;

import java.util.ArrayList;

/**
 * Event posted by WidgetNoteLoaderTask with the notes loaded for widget configuration.
 */
public class WidgetConfigurationNotesLoadedEvent {

    public ArrayList<Note> notes;
    public WidgetConfigurationNotesLoadedEvent(ArrayList<Note> notes) {
        this.notes = notes;
    }
}
