/*
 * Turns a note's tag list into plain text arrays or colored chip view items, and adds, removes or
 * renames tags through the DbHelper singleton. Colors travel as decimal strings of ARGB ints:
 * addTag writes them with String.valueOf and the chip builder parses them back. Text matching
 * ignores case, and new or renamed text is stored lowercased.
 */
package com.obsavan.android.utils;

import android.content.Context;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.obsavan.android.R;
import com.obsavan.android.commons.models.BaseTag;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.Note;
import com.obsavan.android.models.Tag;
import com.obsavan.android.models.TagViewItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TagsHelper {

    /**
     * Returns each tag's text in list order; a null list gives an empty array.
     */
    public static String[] getTags(List<Tag> tags) {
        if (tags == null) return new String[]{};
        String[] result = new String[tags.size()];

        int i = 0;
        for (Tag tag : tags) {
            result[i] = tag.getText();
            ++i;
        }
        return result;
    }

    public static List<TagViewItem> getTags(List<Tag> tags, Context context) {
        return getTags(tags, context, true);
    }

    /**
     * Each item keeps the tag's database id and gets a '#' prefix when its text lacks one: 'work'
     * becomes '#work', and a null text becomes just '#'.
     */
    public static List<TagViewItem> getTags(List<Tag> tags, Context context, boolean enableDelete) {
        if (tags == null) return new ArrayList<>();
        List<TagViewItem> result = new ArrayList<>();

        for (Tag tag : tags) {
            BaseTag baseTag = tag;
            String text = baseTag.getText();
            text = (text != null ? (!text.startsWith("#") ? "#" + text : text) : "#");
            TagViewItem newTag = new TagViewItem(baseTag.getDbId(), text);

            newTag.setRadius(20f);

            int colorInt = 0;

            // A stored color of 0 falls back to the primary color
            if (!TextUtils.isEmpty(baseTag.getColor()) && StringUtils.isNumeric(StringUtils.removeStart(baseTag.getColor(), "-"))) {
                // The minus is stripped only for the digit check, so a negative ARGB string such
                // as "-16777216" still parses back to the same int.
                int tagColor = Integer.parseInt(baseTag.getColor());
                tagColor = tagColor == 0 ? ContextCompat.getColor(context, R.color.colorPrimary) : tagColor;
                colorInt = tagColor;
                newTag.setLayoutColor(tagColor);
            } else if (context != null) {
                // An empty or non-numeric color gets the red fallback, but only with a context.
                // Without one, no layout color is set and colorInt stays 0 for the text color
                // below.
                colorInt = ContextCompat.getColor(context, R.color.redd_color);
                newTag.setLayoutColor(colorInt);
            }

            newTag.setDeletable(enableDelete);
            newTag.setTagTextColor(Utilities.getColorAsPerBackground(colorInt, context));
            result.add(newTag);
        }
        return result;
    }

    /**
     * Removes only the first tag whose database id equals the item's id, ignoring case; a null
     * item or id removes nothing.
     */
    public static void deleteTag(Note note, TagViewItem value) {
        Iterator<Tag> iterator = note.getTags().iterator();

        while (iterator.hasNext()) {
            BaseTag currentTag = iterator.next();
            if (value != null && value.getId() != null && currentTag.getDbId() != null &&
                    value.getId().equalsIgnoreCase(currentTag.getDbId())) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * Reuses a stored tag whose text matches after trimming and ignoring case. Otherwise it
     * creates one with count 1 and lowercased, untrimmed text. An existing tag is added only if
     * the note's list does not already contain it.
     */
    public static void addTag(Note note, String value, int color) {
        if (note == null || value == null) return;
        DbHelper dbHelper = DbHelper.getInstance();
        Tag tag = null;

        // Reuse an existing tag with the same text, ignoring case and surrounding spaces
        for (Tag currentDbTag : dbHelper.getAllTags()) {
            if (currentDbTag != null && currentDbTag.getText() != null &&
                    currentDbTag.getText().toLowerCase().trim().equalsIgnoreCase(value.toLowerCase().trim())) {
                tag = currentDbTag;
                break;
            }
        }

        if (tag == null) {
            tag = new Tag();
            tag.setCount(1);
            tag.setText(value.toLowerCase());
            note.getTags().add(tag);
        } else if (!note.getTags().contains(tag)) {
            note.getTags().add(tag);
        }

        // This also applies to a reused tag and replaces its stored color; for example -65536 is
        // kept as "-65536".
        tag.setColor(String.valueOf(color));
    }

    /**
     * A change only in case or outer spaces skips the duplicate lookup. Any other name that is
     * already stored shows a dialog and returns false, as does a null value. Both save paths reset
     * the count to 1.
     */
    public static boolean updateTag(Tag tag, String newValue, Context context) {
        if (newValue != null) {
            if (StringUtils.equalsIgnoreCase(newValue.trim(), tag.getText().trim())) {
                tag.setCount(1);
                tag.setText(newValue.toLowerCase());
                DbHelper.getInstance().updateTag(tag, null);
                return true;
            } else {
                List<Tag> existingTags = DbHelper.getInstance().getTagsByName(newValue);

                if (existingTags != null && !existingTags.isEmpty()) {
                    Utilities.showMessageDialog(context, R.string.info, R.string.already_exists);
                } else {
                    tag.setCount(1);
                    tag.setText(newValue.toLowerCase());
                    DbHelper.getInstance().updateTag(tag, null);
                    return true;
                }
            }
        }
        return false;
    }

}
