/*
 * Puts notes and categories on the home screen as pinned launcher shortcuts, pins a single-note
 * widget, and takes a note's shortcut away again. Each add method builds an intent to MainActivity
 * carrying the item id and an action string, derives a long and a short label, and on API 26 and
 * above picks an icon from the item's image, falling back to the app icon, before asking
 * ShortcutManager to pin it. Older versions broadcast the launcher install action instead. The
 * shortcut id is the note's or category's id, which is also the id removeshortCut disables, so
 * these methods must agree on it. Exceptions in the add-shortcut paths go to
 * Utilities.handleException and are not rethrown.
 */
package com.obsavan.android.utils;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.obsavan.android.ObsaVan;
import com.obsavan.android.MainActivity;
import com.obsavan.android.R;
import com.obsavan.android.helpers.date.DateHelper;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.Category;
import com.obsavan.android.models.Note;
import com.obsavan.android.widget.NoteWidgetConfigurationActivity;
import com.obsavan.android.widget.SingleNoteWidgetProvider;

import java.util.Arrays;
import java.util.List;

public class ShortcutHelper {

    /**
     * Below API 26, or when the launcher can't pin widgets, this returns without pinning or
     * telling the user; otherwise the launcher shows its pin dialog for a SingleNoteWidgetProvider
     * widget.
     */
    public static void addWidget(Context context, Note note) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppWidgetManager appWidgetManager = context.getSystemService(AppWidgetManager.class);
            ComponentName myProvider = new ComponentName(context, SingleNoteWidgetProvider.class);

            if (appWidgetManager.isRequestPinAppWidgetSupported()) {
                Intent intent = new Intent(context, NoteWidgetConfigurationActivity.class);
                intent.putExtra("id", note.get_id());
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so the newest
                // call's note id replaces earlier extras. Mutable: the launcher adds the new widget id.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                // The PendingIntent is the success callback, so NoteWidgetConfigurationActivity
                // starts with the note id under "id" only after the user accepts; the null bundle
                // passes no extra widget options.
                appWidgetManager.requestPinAppWidget(myProvider, null, pendingIntent);
            }
        }
    }

    /**
     * Pins a shortcut that reopens the note through MainActivity with the action_shortcut action
     * and the note id under note_id.
     */
    public static void addShortcut(Context context, Note note) {
        try {
            Intent shortcutIntent = new Intent(context, MainActivity.class);
            shortcutIntent.putExtra("note_id", note.get_id());
            shortcutIntent.setAction("action_shortcut");
            int maxlenght = 15;

            // A blank title falls back to the note text with HTML stripped, and a blank text falls
            // back to the generic note string.
            String title = note.getTitle();
            if (title == null || title.trim().length() == 0) {
                title = Utilities.htmlToSimpleText(note.getContent());
            }
            if (title == null || title.trim().length() == 0) {
                title = context.getResources().getString(R.string.text_note);
            }
            String shortTitle = title;

            // The short label keeps maxlenght - 1 characters: a 20-character title becomes its
            // first 14 characters, while a title of exactly 15 is kept whole.
            if (shortTitle.length() > maxlenght) {
                shortTitle = shortTitle.substring(0, maxlenght - 1);
            }

            Bitmap bm = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                int size = 70;
                List<Attachment> attachments = Utilities.getAttachmentsWithoutEditor(note.getAttachmentsList());

                // When Utilities.isNoteOrNotebookLocked returns true no attachment is read, so the
                // shortcut shows the app icon rather than note content.
                if (!Utilities.isNoteOrNotebookLocked(note, null)) {
                    if (attachments.size() > 0) {
                        Attachment attachment = attachments.get(0);
                        // Only the first attachment left by getAttachmentsWithoutEditor is tried;
                        // a decode failure is logged and leaves bm null, so the app icon is used
                        // instead of aborting the shortcut.
                        try {
                            bm = BitmapHelper.getBitmapFromAttachment(context, attachment, size, size);
                        } catch (Exception e) {
                            Utilities.handleException(e);
                        }
                    }
                }
                Icon icon = null;
                if (bm != null) {
                    icon = Icon.createWithBitmap(bm);
                }
                if (icon == null) {
                    //App icon
                    icon = Icon.createWithResource(context, R.drawable.ic_obsavan_low);
                }
                ShortcutHelperCompat.run();
                // Using the note id as the shortcut id lets a later removeshortCut for this note
                // find the same shortcut.
                ShortcutInfo pinShortcutInfo = ShortcutInfoBuilderFactory.createBuilder(context, note.get_id())
                        .setShortLabel(shortTitle)
                        .setLongLabel(title)
                        .setIcon(icon)
                        .setIntent(shortcutIntent)
                        .build();

                // Without pin support the user only sees the shortcut_not_supported message;
                // nothing is pinned and no legacy broadcast is tried.
                if (shortcutManager.isRequestPinShortcutSupported()) {
                    Intent pinnedShortcutCallbackIntent = shortcutManager.createShortcutResultIntent(pinShortcutInfo);
                    // The IntentSender delivers the result intent from createShortcutResultIntent
                    // once the user accepts the pin; nothing fills it in, so it is immutable.
                    PendingIntent successCallback = PendingIntent.getBroadcast(context, 0, pinnedShortcutCallbackIntent, PendingIntent.FLAG_IMMUTABLE);
                    shortcutManager.requestPinShortcut(pinShortcutInfo, successCallback.getIntentSender());
                } else {
                    Utilities.showMessage(context, R.string.shortcut_not_supported);
                }
            } else {
                // Below API 26 the legacy INSTALL_SHORTCUT broadcast is used with the full title,
                // the app icon only and duplicate set to false; no attachment bitmap is loaded on
                // this path.
                Intent addIntent = new Intent();
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);

                addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                        Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_obsavan_low));

                addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                addIntent.putExtra("duplicate", false);

                Context acontext = context.getApplicationContext();
                acontext.sendBroadcast(addIntent);
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    /**
     * Follows the note variant step for step, but the intent opens the category list via
     * action_widget_show_list with category_id and an empty widget_id, a blank title becomes the
     * generic category string, and the icon comes from the category image.
     */
    public static void addShortcut(Context context, Category category) {
        try {
            Intent shortcutIntent = new Intent(context, MainActivity.class);
            shortcutIntent.putExtra("category_id", category.getId());
            shortcutIntent.putExtra("widget_id", "");
            shortcutIntent.setAction("action_widget_show_list");
            int maxlenght = 15;

            String title = category.getTitle();
            if (title == null || title.trim().length() == 0) {
                title = context.getString(R.string.category);
            }
            String shortTitle = title;

            // Same truncation as for notes: titles over 15 characters keep their first 14.
            if (shortTitle.length() > maxlenght) {
                shortTitle = shortTitle.substring(0, maxlenght - 1);
            }

            Bitmap bm = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                int size = 70;
                Attachment attachment = category.getCategoryImage();

                // When Utilities.isNotebookLocked returns true the image is not read; a null image
                // or a decode failure also leaves bm null, so the app icon is used.
                if (!Utilities.isNotebookLocked(category)) {
                    if (attachment != null) {
                        try {
                            bm = BitmapHelper.getBitmapFromAttachment(context, attachment, size, size);
                        } catch (Exception e) {
                            Utilities.handleException(e);
                        }
                    }
                }
                Icon icon = null;
                if (bm != null) {
                    icon = Icon.createWithBitmap(bm);
                }
                if (icon == null) {
                    //App icon
                    icon = Icon.createWithResource(context, R.drawable.ic_obsavan_low);
                }
                ShortcutHelperCompat.run();
                ShortcutInfo pinShortcutInfo = ShortcutInfoBuilderFactory.createBuilder(context, category.getId())
                        .setShortLabel(shortTitle)
                        .setLongLabel(title)
                        .setIcon(icon)
                        .setIntent(shortcutIntent)
                        .build();

                if (shortcutManager.isRequestPinShortcutSupported()) {
                    Intent pinnedShortcutCallbackIntent = shortcutManager.createShortcutResultIntent(pinShortcutInfo);
                    PendingIntent successCallback = PendingIntent.getBroadcast(context, 0, pinnedShortcutCallbackIntent, PendingIntent.FLAG_IMMUTABLE);
                    shortcutManager.requestPinShortcut(pinShortcutInfo, successCallback.getIntentSender());
                } else {
                    Utilities.showMessage(context, R.string.shortcut_not_supported);
                }
            } else {
                Intent addIntent = new Intent();
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);

                addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                        Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_obsavan_low));

                addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                addIntent.putExtra("duplicate", false);

                Context acontext = context.getApplicationContext();
                acontext.sendBroadcast(addIntent);
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    /**
     * Takes the note's shortcut away: on API 26 and above by disabling the pinned shortcut whose
     * id is the note id, below that by the legacy UNINSTALL_SHORTCUT broadcast. Unlike the add
     * methods, nothing here catches exceptions.
     */
    public static void removeshortCut(Context context, Note note) {
        // The intent repeats addShortcut's note intent, MainActivity with note_id and
        // action_shortcut, so the legacy broadcast describes the shortcut that was installed.
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.putExtra("note_id", note.get_id());
        resultIntent.setAction("action_shortcut");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            // The shortcut is a pinned one (addShortcut pins it), which only disabling takes away.
            shortcutManager.disableShortcuts(Arrays.asList(note.get_id()));
        } else {
            Intent addIntent = new Intent();
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, resultIntent);

            // The legacy broadcast names the shortcut by its title, or for an untitled note by its
            // creation date, formatted as prettified unless the settings_prettified_dates
            // preference is false.
            String title = note.getTitle();
            if (title != null && title.length() > 0) {
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
            } else {
                boolean prettified = ObsaVan.getSharedPreferences().getBoolean("settings_prettified_dates", true);
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, DateHelper.getFormattedDate(note.getCreation(), prettified));
            }
            addIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
            context.sendBroadcast(addIntent);
        }
    }
}
