/*
 * Contract for list entries that expose a string id and an item type.
 */
package com.obsavan.android.utils;

public interface NotesAndNotebooksItem {
    String getId();

    int getItemType();
}
