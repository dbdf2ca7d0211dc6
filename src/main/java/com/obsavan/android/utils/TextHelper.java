/*
 * Builds the short title and content previews shown for notes and events. When a note, its
 * notebook or the app is locked and the matching setting hides locked content, the preview becomes
 * ".....". The private limit helper cuts text to its first line or to a maximum length and may
 * append dots. For checklist notes, "[x] " and "[ ] " markers become HTML check and square
 * entities before Html.fromHtml renders them. The class also turns the preferred sort column into
 * the date line shown under a note, and reads a category id from a widget's JSON string.
 */
package com.obsavan.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;

import com.obsavan.android.ObsaVan;
import com.obsavan.android.MainActivity;
import com.obsavan.android.R;
import com.obsavan.android.helpers.date.DateHelper;
import com.obsavan.android.models.Event;
import com.obsavan.android.models.Note;

import java.util.Locale;

import org.json.JSONObject;

public class TextHelper {

    public static int DEFAULT_MAX_LENGTH = 100;

    /**
     * These overloads pass false for both lock flags and DEFAULT_MAX_LENGTH where those values are
     * not given.
     */
    public static Spanned[] parseTitleAndContent(MainActivity context, Note tempNote, boolean showCompleteContent) {
        return parseTitleAndContent(context, tempNote, showCompleteContent, false, false);
    }

    public static Spanned[] parseTitleAndContent(MainActivity context, Note tempNote, boolean showCompleteContent, int maxLength) {
        return parseTitleAndContent(context, tempNote, showCompleteContent, false, false, maxLength);
    }

    public static Spanned[] parseTitleAndContent(MainActivity context, Note tempNote, boolean showCompleteContent,
                                                 boolean hasPasswordOrIsLocked, boolean isListView) {
        return parseTitleAndContent(context, tempNote, showCompleteContent, hasPasswordOrIsLocked, isListView, DEFAULT_MAX_LENGTH);
    }

    /**
     * Returns {title, content}. With showCompleteContent set, or with null content, the content
     * span is always empty; the title is masked only when the note is locked in a list view with
     * hasPasswordOrIsLocked. Otherwise a locked list view masks both parts only when
     * hasPasswordOrIsLocked is set, and other views mask both unless the locked-content setting is
     * on.
     */
    public static Spanned[] parseTitleAndContent(MainActivity context, Note tempNote, boolean showCompleteContent,
                                                 boolean hasPasswordOrIsLocked, boolean isListView, int maxLength) {

        int contentLength = tempNote.getContent() != null ? tempNote.getContent().length() : 0;
        String title = tempNote.getTitle();
        Spanned contentSpan;

        if (!showCompleteContent && tempNote.getContent() != null) {

            if ((Utilities.isNoteOrNotebookLocked(tempNote, context) || Utilities.isAppLocked(context))) {

                if (isListView) {
                    if (hasPasswordOrIsLocked) {
                        return new Spanned[]{new SpannedString("....."), new SpannedString(".....")};
                    }
                } else {
                    if (!Utilities.isShowLockedNotesContent()) {
                        return new Spanned[]{new SpannedString("....."), new SpannedString(".....")};
                    }
                }


            }

            String content;
            // The test uses the untrimmed length, so limit cuts only at maxLength here and appends
            // dots even when trimming already brought the text under the cap. For example, 150
            // characters with maxLength 100 give 100 characters plus "...", and 105 characters
            // ending in ten spaces give 95 plus "...".
            if (contentLength > maxLength) {
                content = limit(tempNote.getContent().trim(), contentLength, false, true, maxLength);
            } else {
                content = tempNote.getContent().trim();
            }

            // Markers are converted only for unlocked notes in an unlocked app. Line separators
            // become <br/> because Html.fromHtml would otherwise fold the lines together.
            if (!Utilities.isNoteOrNotebookLocked(tempNote, context) && tempNote.isChecklist() && !TextUtils.isEmpty(content) && !Utilities.isAppLocked(context)) {

                content = content.replace("[x] ", "&#x2713; ");
                content = content.replace("[ ] ", "&EmptySmallSquare; ");
                content = content.replace(System.getProperty("line.separator"), "<br/>");
                contentSpan = Html.fromHtml(content);

            } else {
                contentSpan = Html.fromHtml(content);
            }


        } else if ((Utilities.isNoteOrNotebookLocked(tempNote, context) || Utilities.isAppLocked(context)) &&
                isListView && hasPasswordOrIsLocked) {
            title = ".....";
            contentSpan = new SpannedString("");
        } else {
            contentSpan = new SpannedString("");
        }

        return new Spanned[]{new SpannedString(title), contentSpan};
    }

    /**
     * This widget variant decides masking with isShowLockedNotesContentWidget instead of the
     * in-app setting. The content always goes through limit with dots, so any non-empty content
     * ends in "...", however short, while null content gives "".
     */
    public static Spanned[] parseTitleAndContent(MainActivity context, Note tempNote, int maxLength) {

        int contentLength = tempNote.getContent() != null ? tempNote.getContent().length() : 0;
        String title = tempNote.getTitle();

        String content = limit(tempNote.getContent() != null ? tempNote.getContent().trim() : "", contentLength,
                false, true, maxLength);

        if (Utilities.isNoteOrNotebookLocked(tempNote, context) || Utilities.isAppLocked(context)) {

            if (Utilities.isShowLockedNotesContentWidget()) {


                if (!tempNote.getTitle().equals(title) && title.length() > 3) {
                    title = limit(title, 4, false, false, maxLength);
                }

            } else {
                title = ".....";
                content = ".....";
            }
        }

        Spanned contentSpan;
        // Plain rendering is used when the content is masked, not a checklist, or empty; otherwise
        // markers and line breaks are converted as in the list preview.
        if ((Utilities.isNoteOrNotebookLocked(tempNote, context) && !Utilities.isShowLockedNotesContentWidget()) ||
                !tempNote.isChecklist() || TextUtils.isEmpty(content) ||
                (Utilities.isAppLocked(context) && !Utilities.isShowLockedNotesContentWidget())) {
            contentSpan = Html.fromHtml(content);
        } else {
            content = content.replace("[x] ", "&#x2713; ");
            content = content.replace("[ ] ", "&EmptySmallSquare; ");
            content = content.replace(System.getProperty("line.separator"), "<br/>");
            contentSpan = Html.fromHtml(content);
        }


        return new Spanned[]{new SpannedString(title), contentSpan};
    }

    /**
     * Returns the title when it is non-empty. Otherwise it returns the content's first line,
     * capped at DEFAULT_MAX_LENGTH with dots and rendered to plain text: "Buy milk" followed by a
     * line separator and "Eggs" yields "Buy milk...".
     */
    public static String getTitleOrContent(Note tempNote) {

        int contentLength = tempNote.getContent() != null ? tempNote.getContent().length() : 0;
        String title = tempNote.getTitle();
        if (TextUtils.isEmpty(title)) {
            String content = limit(tempNote.getContent() != null ? tempNote.getContent().trim() : "", contentLength,
                    true, true, DEFAULT_MAX_LENGTH);
            Spanned contentSpan;
            if (!tempNote.isChecklist() || TextUtils.isEmpty(content)) {
                contentSpan = Html.fromHtml(content);
            } else {
                content = content.replace("[x] ", "&#x2713; ");
                content = content.replace("[ ] ", "&EmptySmallSquare; ");
                content = content.replace(System.getProperty("line.separator"), "<br/>");
                contentSpan = Html.fromHtml(content);
            }

            return contentSpan.toString();
        }

        return title;

    }

    /**
     * The description keeps only its first line, capped at DEFAULT_MAX_LENGTH, and any non-empty
     * description ends in dots.
     */
    public static Spanned[] parseTitleAndContent(Context context, Event tempEvent) {

        int contentLength = tempEvent.getDescription() != null ? tempEvent.getDescription().length() : 0;
        String title = tempEvent.getTitle();
        Spanned contentSpan = Html.fromHtml(limit(tempEvent.getDescription() != null ? tempEvent.getDescription().trim() : "",
                contentLength, true, true, DEFAULT_MAX_LENGTH));
        return new Spanned[]{new SpannedString(title), contentSpan};
    }

    /**
     * A contentLength of 0 returns "" without dots. With removeLines, the first line separator
     * found before contentLength marks the cut, and if there is no separator this step cuts
     * nothing. Without removeLines, the text is cut at contentLength only when it is longer than
     * that. The result is then capped at maxLength, and appendDots adds "..." whether or not
     * anything was cut.
     */
    private static String limit(String content, int contentLength, boolean removeLines, boolean appendDots, int maxLength) {
        if (contentLength == 0)
            return "";

        StringBuilder sb = new StringBuilder(content);

        int position;
        position = sb.indexOf(System.getProperty("line.separator"));

        int cutLocation;
        // Use the index of the first line separator as the first cut location
        if (removeLines && position < contentLength) {
            cutLocation = position;
        }
        // Only cut at all if the note is longer than the part of string we overlap
        else if (contentLength < sb.length()) {
            cutLocation = contentLength;
        } else {
            cutLocation = -1;
        }

        // If we found a location to cut, do it
        if (cutLocation != -1)
            sb.setLength(cutLocation);

        // A negative maxLength makes setLength throw, and the empty catch then leaves the text at
        // its earlier length.
        if (sb.length() > maxLength) {
            try {
                sb.setLength(maxLength);

            } catch (Exception e) {
            }
        }

        if (appendDots)
            sb.append("...");

        return sb.toString();
    }

    /**
     * Upper-cases the first character and lower-cases the rest in the default locale, so "hELLO"
     * becomes "Hello"; the text needs at least one character.
     */
    public static String capitalize(String text) {
        return text.substring(0, 1).toUpperCase(Locale.getDefault())
                + text.substring(1, text.length()).toLowerCase(Locale.getDefault());
    }

    /**
     * Reads "category_id" from a JSON string. It returns null when the string is empty, the key is
     * absent or parsing fails, and failures go to Utilities.handleException.
     */
    public static String checkIntentCategory(String widgetId) {
        String categoryId = null;
        try {
            if (!TextUtils.isEmpty(widgetId)) {
                JSONObject jsonObject = new JSONObject(widgetId);
                categoryId = jsonObject.optString("category_id", null);
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
        return categoryId;
    }

    /**
     * List type 2 always sorts by "alarm". Other types read "sorting_column", defaulting to "",
     * and type 4 prefers "sorting_column_trashed", falling back to that value.
     */
    public static String getSortColumn(Context context, int listType)
    {
        SharedPreferences sharedPreferences = ObsaVan.getSharedPreferences();

        String sortColumn = "";
        if(2 == listType)
        {
            sortColumn = "alarm";

        } else {
            sortColumn = sharedPreferences.getString("sorting_column", sortColumn);

            if (listType == 4) {
                sortColumn = sharedPreferences.getString("sorting_column_trashed", sortColumn);
            }
        }

        return sortColumn;
    }

    public static String getDateText(Context context, Note note, int listType)
    {
        return getDateText(context, note, listType, getSortColumn(context, listType));
    }

    /**
     * Any column other than the three named cases, including "", shows the last-modification date
     * without prettifying.
     */
    public static String getDateText(Context context, Note note, int listType, String sortColumn)
    {
        if(sortColumn == null)
            sortColumn = getSortColumn(context, listType);

        SharedPreferences sharedPreferences = ObsaVan.getSharedPreferences();

        String dateText;
        switch (sortColumn) {
            case "alarm":
                long hasAlarm = note.getAlarm();

                // A non-positive alarm counts as none, and a non-zero latitude then marks a
                // location reminder instead.
                if (hasAlarm <= 0L) {
                    // No alarm is set. Checking for location based reminder
                    if(note.getLocationReminderLatitude() != 0){
                        dateText = context.getString(R.string.reminder_location_based);
                    } else {
                        dateText = context.getString(R.string.no_reminder_set);
                    }
                } else {
                    dateText = context.getString(R.string.alarm_set_on) + " " +
                            DateHelper.getDateTimeShort(context, hasAlarm);
                }
                break;
            case "creation":
                dateText = context.getString(R.string.creation) + " " +
                        DateHelper.getFormattedDate(note.getCreation(),
                                sharedPreferences.getBoolean("settings_prettified_dates", false));
                break;
            case "trashed_on":
                dateText = "";

                if (note.getTrashedOn() > 0) {
                    dateText = context.getString(R.string.trashed_on) + " " +
                            DateHelper.getFormattedDate(note.getTrashedOn(),
                                    sharedPreferences.getBoolean("settings_prettified_dates", false));
                }

                break;
            default:
                dateText = DateHelper.getFormattedDate(note.getLastModification(), false);
                break;
        }

        return dateText;
    }

    /**
     * Falls back to the app name when the title is empty.
     */
    public static String getAlternativeTitle(Context context, Spanned title) {
        String resultTitle = "";
        if (title.length() > 0) {
            resultTitle = title.toString();
        } else {
            resultTitle = context.getString(R.string.app_name);
        }
        return resultTitle;
    }

    /**
     * Null or empty input gives "". Whitespace-only input such as "   " gives "..." because limit
     * receives the untrimmed length.
     */
    public static String limitContent(String content) {
        if(content == null) return "";

        int contentLength = content.length();
        content = limit(content.trim(), contentLength,
                false, true, DEFAULT_MAX_LENGTH);
        return content;
    }



}
