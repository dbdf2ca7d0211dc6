package com.obsavan.android.async.bus;

import com.obsavan.android.models.Note;

import java.util.List;

/**
 * Event posted by RevisionsLoaderTask with the revisions of one note, newest first, and that
 * note's id.
 */
public class RevisionsLoadedEvent {

    public List<Note> revisions;

    public String noteId;

    public RevisionsLoadedEvent(List<Note> revisions, String noteId) {
        this.revisions = revisions;
        this.noteId = noteId;
    }
}
