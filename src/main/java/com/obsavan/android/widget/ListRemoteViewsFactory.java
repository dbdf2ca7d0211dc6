/*
 * Supplies the rows of a home-screen list widget: the system calls onCreate once, then
 * onDataSetChanged to load items, then getCount and getViewAt for each row. Each widget's settings
 * live as a JSON string under "widgetquery_" plus its id in shared preferences.
 * updateConfiguration writes that string, and onCreate and onDataSetChanged read it back through
 * Utilities to choose a single note, a list of items, or a notebook list, and a colour mode.
 * getViewAt fills a note row or a notebook row with an optional thumbnail, date and colour. It
 * also attaches a fill-in intent carrying the item's id, which completes the click template set on
 * the list.
 */
package com.obsavan.android.widget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.obsavan.android.ObsaVan;
import com.obsavan.android.R;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.Category;
import com.obsavan.android.models.Note;
import com.obsavan.android.utils.BitmapHelper;
import com.obsavan.android.utils.Navigation;
import com.obsavan.android.utils.NotesAndNotebooksItem;
import com.obsavan.android.utils.TextHelper;
import com.obsavan.android.utils.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Thumbnail size passed to BitmapHelper for note rows; notebook rows use 50 by 50 instead.
     */
    private final int WIDTH = 70;
    private final int HEIGHT = 70;
    /**
     * Static, so the values set by the four-argument updateConfiguration apply to every factory in
     * the process, not only the widget being configured; both start true.
     */
    private static boolean showThumbnails = true;
    private static boolean showTimestamps = true;
    private int appWidgetId;
    private List<NotesAndNotebooksItem> items;
    private ObsaVan app;
    private int navigation;
    private boolean isNotebookWidget;
    private boolean isSingleNoteWidget;
    /**
     * False means locked-note content must not appear, which onCreate turns into hideContent being
     * true.
     */
    private boolean showTitleAndContent;
    /**
     * Colour mode from the widget query: "disabled" skips colouring, "strip" tints only the
     * marker, and any other value tints the whole card.
     */
    private String colorOption;
    private boolean hideContent;

    /**
     * Serializes the options as a JSON object, such as {"a":"b"}, and stores it under
     * "widgetquery_" plus the id, where the factory and the provider read it; apply() writes
     * asynchronously. It also updates the shared thumbnail and timestamp flags.
     */
    public static void updateConfiguration(Context context, int widgetId, boolean showThumbnails, boolean showTimestamps,
                                           Map<String, String> options) {
        JSONObject json = new JSONObject(options);
        ObsaVan.getSharedPreferences().edit().putString("widgetquery_" + String.valueOf(widgetId), json.toString()).apply();
        ListRemoteViewsFactory.showThumbnails = showThumbnails;
        ListRemoteViewsFactory.showTimestamps = showTimestamps;
    }

    /**
     * Same storage as the overload above, but the static display flags are left untouched.
     */
    public static void updateConfiguration(Context context, int widgetId, Map<String, String> options) {
        JSONObject json = new JSONObject(options);
        ObsaVan.getSharedPreferences().edit().putString("widgetquery_" + String.valueOf(widgetId), json.toString()).apply();
    }

    public ListRemoteViewsFactory(Application application, Intent intent) {
        this.app = (ObsaVan) application;
        // Falls back to INVALID_APPWIDGET_ID when the intent lacks the extra; the id is the key
        // suffix for every preference this factory reads.
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {
        // Empty string when the widget has no stored query yet.
        String query = ObsaVan.getSharedPreferences().getString("widgetquery_" + appWidgetId, "");
        hideContent = Utilities.isHideNoteContentEnabled();
        colorOption = Utilities.getWidgetColorOptions(query, app);
        showTitleAndContent = Utilities.isShowLockedNotesContentWidget();
        // The locked-content setting overrides the general one: if locked notes may not show
        // content, content is hidden for every note in the list.
        if (!showTitleAndContent) {
            hideContent = true;
        }
    }

    @Override
    public void onDataSetChanged() {
        // Refreshed here so the date text built in getViewAt uses the current navigation value.
        navigation = Navigation.getNavigation();
        String query = ObsaVan.getSharedPreferences().getString("widgetquery_" + appWidgetId, "");
        populateDataFromQuery(query);
        // Recomputed so a changed colour option takes effect without recreating the factory.
        colorOption = Utilities.getWidgetColorOptions(query, app);
    }

    /**
     * A query naming one note yields a one-element list and single-note mode; otherwise the
     * query's items are loaded as a list. isNotebookWidget is set independently and takes
     * precedence over single-note mode in getViewAt.
     */
    private void populateDataFromQuery(String query) {
        Note note = Utilities.getNoteFromQuery(query);
        if (note != null) {
            items = new ArrayList<>();
            items.add(note);
            isSingleNoteWidget = true;
        } else {
            items = Utilities.getItemsFromQuery(query);
            isSingleNoteWidget = false;
        }
        isNotebookWidget = Utilities.isNotebookWidget(query);
    }

    @Override
    public void onDestroy() {
        // Removes the preference entry keyed "widget_" plus the id; the "widgetquery_" entry
        // written by updateConfiguration is not touched here.
        ObsaVan.getSharedPreferences().edit().remove("widget_" + appWidgetId).apply();
    }

    @Override
    public int getCount() {
        // items stays null until onDataSetChanged first runs, so the count is 0 until then.
        return items != null ? items.size() : 0;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // The notebook layout wins when both flags are set: with isSingleNoteWidget and
        // isNotebookWidget both true, the result is notebook_layout_widget.
        int layout = isSingleNoteWidget ? R.layout.single_note_layout_widget_item : R.layout.note_layout_widget;
        layout = isNotebookWidget ? R.layout.notebook_layout_widget : layout;
        RemoteViews views = new RemoteViews(app.getPackageName(), layout);
        // A position at or past the list size returns the bare layout with no content and no click
        // intent.
        if (items.size() > position) {
            NotesAndNotebooksItem item = items.get(position);
            // Item type 1 is cast to Note and type 3 to Category; null items and other types get
            // the empty layout.
            if ((item != null) && (item.getItemType() == 1)) {
                Note note = (Note) item;
                setNoteContent(views, note);
            } else if ((item != null) && (item.getItemType() == 3)) {
                Category notebook = (Category) item;
                setNotebookContent(views, notebook);
           }
        }
        return views;
    }

    private void setNoteContent(RemoteViews views, Note note) {
        Spanned[] spanned;
        if (isSingleNoteWidget) {
            // Single-note mode shows the full text: the limit is the content length, or 15000 when
            // the content is null.
            int maxLength = note.getContent() != null ? note.getContent().length() : 15000;
            spanned = TextHelper.parseTitleAndContent(null, note, maxLength);
        } else {
            // List mode passes hideContent and the negated locked-content setting, so the helper
            // can blank the body.
            spanned = TextHelper.parseTitleAndContent(null, note, hideContent, !showTitleAndContent, true);
        }
        views.setTextViewText(R.id.note_title, spanned[0]);
        views.setTextViewText(R.id.note_content, spanned[1]);
        color(note, views);
        List<Attachment> data = Utilities.getAttachmentsWithoutEditor(note.getAttachmentsList());
        // A thumbnail appears only for an unlocked note, with thumbnails enabled and at least one
        // attachment left after editor attachments are filtered out; the first one is used.
        if (!Utilities.isNoteOrNotebookLocked(note, null) && showThumbnails && (data.size() > 0)) {
            Attachment attachment = data.get(0);
            long token = 0L;
            try {
                // load the thumbnail with this process's identity rather than the caller's
                token = Binder.clearCallingIdentity();
                views.setBitmap(R.id.attachmentThumbnail, "setImageBitmap", BitmapHelper.getBitmapFromAttachment(app, attachment, WIDTH, HEIGHT));
                views.setInt(R.id.attachmentThumbnail, "setVisibility", View.VISIBLE);
            } catch (Exception e) {
                views.setInt(R.id.attachmentThumbnail, "setVisibility", View.GONE);
                Utilities.handleException(e);
            } finally {
                try {
                    // Restored in finally so the binder identity is given back even when decoding
                    // throws.
                    Binder.restoreCallingIdentity(token);
                } catch (Exception e) {
                    Utilities.handleException(e);
                }
            }
        } else {
            views.setInt(R.id.attachmentThumbnail, "setVisibility", View.GONE);
        }
        if (showTimestamps) {
            // A positive alarm value asks TextHelper for the alarm form of the date text.
            String alarm = note.getAlarm() > 0 ? "alarm" : null;
            views.setTextViewText(R.id.note_date, TextHelper.getDateText(app, note, navigation, alarm));
        } else {
            // An explicit empty text clears the date view.
            views.setTextViewText(R.id.note_date, "");
        }
        Bundle extras = new Bundle();
        extras.putString("note_id", note.get_id());
        // The parent-lock extra is added only when the note has a notebook; otherwise it is absent
        // from the intent.
        if (note.getCategory() != null) {
            extras.putBoolean("notebook_parent_locked", note.getCategory().isParentLocked());
        }
        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);
        // The system merges this fill-in intent into the list's pending intent template set by
        // ListWidgetProvider, so a tap delivers this note's id.
        views.setOnClickFillInIntent(R.id.root, fillInIntent);
    }

    private void setNotebookContent(RemoteViews views, Category category) {
        views.setTextViewText(R.id.note_title, category.getTitle());
        colorNotebook(category, views);
        views.setTextViewText(R.id.pre_title, Utilities.getChildNestingText(category.getLevel()));
        // Notebooks deeper than level 1 keep the prefix as invisible space, which indents the
        // title; level 1 and below drop it with GONE.
        if (category.getLevel() > 1) {
            views.setViewVisibility(R.id.pre_title, View.INVISIBLE);
        } else {
            views.setViewVisibility(R.id.pre_title, View.GONE);
        }
        if((category.getCategoryImage() != null) && showThumbnails) {
            Attachment attachment = category.getCategoryImage();
            long token = 0L;
            try {
                token = Binder.clearCallingIdentity();
                // Notebook images are decoded at 50 by 50 rather than the WIDTH and HEIGHT used
                // for notes.
                views.setBitmap(R.id.attachmentThumbnail, "setImageBitmap", BitmapHelper.getBitmapFromAttachment(app, attachment, 50, 50));
                views.setInt(R.id.attachmentThumbnail, "setVisibility", View.VISIBLE);
            } catch (Exception e) {
                views.setInt(R.id.attachmentThumbnail, "setVisibility", View.GONE);
                Utilities.handleException(e);
            } finally {
                try {
                    Binder.restoreCallingIdentity(token);
                } catch (Exception e) {
                    Utilities.handleException(e);
                }
            }
        } else {
            views.setInt(R.id.attachmentThumbnail, "setVisibility", View.GONE);
        }
        Bundle extras = new Bundle();
        extras.putString("category_id", category.getId());
        // True when either the notebook itself or its parent is locked.
        extras.putBoolean("notebook_locked", category.isParentLocked() || category.isLocked());
        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);
        views.setOnClickFillInIntent(R.id.root, fillInIntent);
    }

    private void color(Note note, RemoteViews views) {
        // In disabled mode nothing is set, so the layout's own colours remain.
        if (colorOption.equals("disabled")) {
            return;
        }

        // The marker is cleared first; with "strip" it is repainted below, and otherwise it stays
        // transparent.
        views.setInt(R.id.tag_marker, "setBackgroundColor", Color.parseColor("#00000000"));
        if ((note.getCategory() != null) && (note.getCategory().getColor() != null) && !note.getCategory().getColor().isEmpty()) {
            // The colour is stored as a decimal ARGB int string: "-65536" parses to 0xFFFF0000,
            // which is opaque red. A non-numeric string throws NumberFormatException.
            int color = Integer.parseInt(note.getCategory().getColor());
            if (!colorOption.equals("strip")) {
                views.setInt(R.id.card_layout, "setBackgroundColor", color);
                // The text colour is chosen from the background so that the title, content and
                // date stay readable.
                int textColor = Utilities.getColorAsPerBackground(color, app);
                views.setTextColor(R.id.note_title, textColor);
                views.setTextColor(R.id.note_content, textColor);
                views.setTextColor(R.id.note_date, textColor);
            } else {
                views.setInt(R.id.tag_marker, "setBackgroundColor", color);
            }
        } else {
            views.setInt(R.id.tag_marker, "setBackgroundColor", Color.TRANSPARENT);
        }
    }

    private void colorNotebook(Category category, RemoteViews views) {
        // Same rules as color, but using the notebook's own colour.
        if (colorOption.equals("disabled")) {
            return;
        }

        views.setInt(R.id.tag_marker, "setBackgroundColor", Color.parseColor("#00000000"));
        if ((category != null) && (category.getColor() != null) && !category.getColor().isEmpty()) {
            int color = Integer.parseInt(category.getColor());
            if (!colorOption.equals("strip")) {
                views.setInt(R.id.card_layout, "setBackgroundColor", color);
                int textColor = Utilities.getColorAsPerBackground(color, app);
                views.setTextColor(R.id.note_title, textColor);
                views.setTextColor(R.id.note_content, textColor);
                views.setTextColor(R.id.note_date, textColor);
            } else {
                views.setInt(R.id.tag_marker, "setBackgroundColor", color);
            }
        } else {
            views.setInt(R.id.tag_marker, "setBackgroundColor", Color.TRANSPARENT);
        }
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null lets the host show its default loading view while rows are built.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, and hasStableIds returns false, so the host does not rely on them
        // across data changes.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

}
