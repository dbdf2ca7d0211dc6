package com.obsavan.android.async.bus;

/**
 * Event carrying whether merged notes should be kept after a merge.
 */
public class NotesMergeEvent {

    public final boolean keepMergedNotes;

    public NotesMergeEvent(boolean keepMergedNotes) {
        this.keepMergedNotes = keepMergedNotes;
    }
}
