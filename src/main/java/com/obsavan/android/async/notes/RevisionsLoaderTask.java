package com.obsavan.android.async.notes;

import android.os.AsyncTask;

import com.obsavan.android.async.bus.RevisionsLoadedEvent;
import com.obsavan.android.commons.models.BaseNote;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.Note;
import com.obsavan.android.utils.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * AsyncTask that loads every stored revision of one note and posts them, newest first, as a
 * RevisionsLoadedEvent together with the note id. doInBackground reads the note, looks up each of
 * its revision ids, and sorts the revisions found. onPostExecute posts the result on the main
 * thread.
 */
public class RevisionsLoaderTask extends AsyncTask<Object, Void, List<Note>> {

    private String noteId;

    public RevisionsLoaderTask(String noteId) {
        this.noteId = noteId;
    }

    @Override
    protected List<Note> doInBackground(Object... objects) {
        List<Note> revisions = new ArrayList<>();
        try {
            BaseNote note = DbHelper.getInstance().getNote(noteId);

            // A missing note yields an empty revision list. Revision ids with no stored revision
            // are skipped.
            if (note != null) {
                for (String revisionId : note.getRevisions()) {
                    Note revisionNote = DbHelper.getInstance().getNoteRevision(revisionId);
                    if (revisionNote != null) {
                        revisions.add(revisionNote);
                    }
                }
            }

            Collections.sort(revisions, new Comparator<Note>() {
                @Override
                public int compare(Note lhs, Note rhs) {
                    // The arguments are reversed to sort descending: creation times 100 and 200
                    // put the 200 revision first.
                    return Long.compare(rhs.getCreation(), lhs.getCreation());
                }
            });
        } catch (Exception ex) {
            Utilities.handleException(ex);
        }
        return revisions;
    }

    @Override
    protected void onPostExecute(List<Note> revisions) {
        super.onPostExecute(revisions);
        EventBus.getDefault().post(new RevisionsLoadedEvent(revisions, noteId));
    }
}
