package com.obsavan.android.async.bus;

import com.obsavan.android.models.Category;

import java.util.List;

/**
 * Event posted by NotebooksLoaderTask with the flattened list of categories it built.
 */
public class NotebooksLoadedEvent {
    public List<Category> categories;

    public NotebooksLoadedEvent(List<Category> categories) {
        this.categories = categories;
    }
}
