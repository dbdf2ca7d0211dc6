/*
 * Holds one category as plain get/set properties: id, name, description, color, note and folder
 * counts, lock and parent flags, an image with its id, a nesting level and a selection flag. The
 * two convenience constructors fill only the id, text, color and count, and every other field
 * keeps its Java default. Equality depends on the id alone and requires the exact same runtime
 * class. getItemType reports 3, which separates categories from notes, which report 1.
 */
package com.obsavan.android.commons.models;

import com.obsavan.android.models.Attachment;
import com.obsavan.android.utils.NavigationViewItem;
import com.obsavan.android.utils.NotesAndNotebooksItem;

import java.util.ArrayList;
import java.util.List;

public class BaseCategory extends NavigationViewItem implements NotesAndNotebooksItem {

    private String _id;
    private String name;
    private String description;
    private String color;
    private int count;
    private int countFolder;
    private boolean parentLocked;
    private String parentId;
    private boolean locked;
    /**
     * Package-private rather than private, starts false and is read and written through the
     * isSelected and setSelected overrides.
     */
    boolean selected = false;
    private String categoryImageId;
    private Attachment categoryImage;
    private int level;
    private List<String> members = new ArrayList<>();

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getCategoryImageId() {
        return categoryImageId;
    }

    public void setCategoryImageId(String categoryImageId) {
        this.categoryImageId = categoryImageId;
    }

    public Attachment getCategoryImage() {
        return categoryImage;
    }

    public void setCategoryImage(Attachment categoryImage) {
        this.categoryImage = categoryImage;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isParentLocked() {
        return parentLocked;
    }

    public void setParentLocked(boolean parentLocked) {
        this.parentLocked = parentLocked;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Maps a stored integer flag: only 1 gives true, so 0, 2 and -1 all give false.
     */
    public void setLocked(int locked) {

        this.locked = locked == 1;

    }

    public BaseCategory(){}

    /**
     * Delegates with a count of 0.
     */
    public BaseCategory(String id, String name, String description, String color){
        this(id, name, description, color, 0);
    }

    /**
     * countFolder, level, the lock flags, parentId and the image stay at their defaults of 0,
     * false or null.
     */
    public BaseCategory(String id, String name, String description, String color, int count){

        this._id = id;
        this.name = name;
        this.description = description;
        this.color = color;
        this.count = count;

    }

    @Override
    public String getId() {
        return _id;
    }

    public void setId(String _id) {
        this._id = _id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCountFolder() {
        return countFolder;
    }

    public void setCountFolder(int countFolder) {
        this.countFolder = countFolder;
    }

    @Override
    public boolean equals(Object obj){
        boolean result = false;
        // Because the runtime classes must match exactly, a subclass instance never equals a plain
        // BaseCategory, even when the ids are the same.
        if (obj != null && obj.getClass().equals(this.getClass())) {
            try {
                BaseCategory cat = (BaseCategory) obj;
                // If either id is null the result stays false, and this also holds when an object
                // is compared with itself.
                if(this.getId() != null && cat.getId() != null) {
                    // The reference check catches the same String instance, and equals then
                    // compares by value, so ids "a" and a separately built "a" match.
                    result = this.getId() == cat.getId() || this.getId().equals(cat.getId());
                }
            }catch(ClassCastException e){
                result = false;
            }
        }
        return result;
    }

    @Override
    public int getItemType() {
        // Type code for this item, distinct from the 1 that BaseNote returns.
        return 3;
    }
}
