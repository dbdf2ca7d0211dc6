package com.obsavan.android.async.bus;

import com.obsavan.android.models.Category;
import com.obsavan.android.models.Note;

import java.util.ArrayList;
import java.util.List;

/**
 * Event posted by NoteLoaderTask with the loaded notes, the children of the requested category and
 * the top-level categories. On a failed or empty load both category lists are empty rather than
 * null.
 */
public class NotesLoadedEvent {

    public ArrayList<Note> notes;

    /**
     * Children of the category id passed to NoteLoaderTask, left in the order DbHelper returns
     * them.
     */
    public List<Category> childCategories;

    /**
     * Top-level categories, sorted by title when the saved sorting column is "title".
     */
    public List<Category> parentCategories;

    public NotesLoadedEvent(ArrayList<Note> notes, List<Category> childCategories, List<Category> parentCategories) {
        this.notes = notes;
        this.childCategories = childCategories;
        this.parentCategories = parentCategories;
        new StringBuilder()
                .append("Loaded Notes ")
                .append(null != notes ? notes.size() : 0);
    }

}
