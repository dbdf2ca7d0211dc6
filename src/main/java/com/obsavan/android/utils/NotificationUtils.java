/*
 * Builds and posts reminder notifications for notes and calendar events, then starts a shared
 * ringtone and vibration player. Each createNotification reads shared preferences and gets a title
 * and text from TextHelper. It wraps the snooze, click and dismiss intents in PendingIntents, then
 * configures a NotificationsHelper in a fixed order. The helper's createNotification has to come
 * first, because the later setters and getBuilder all work on the builder it makes. The static
 * player is created on the first alert and reused after that, and stopRingtoneAndVibration stops
 * it.
 */
package com.obsavan.android.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;

import com.obsavan.android.ObsaVan;
import com.obsavan.android.R;
import com.obsavan.android.SnoozeActivity;
import com.obsavan.android.SnoozeEventActivity;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.Event;
import com.obsavan.android.models.Note;
import com.obsavan.android.receiver.AlarmReceiver;

import java.util.List;
import java.util.Random;

/*
 * Some notification utils
 */
public class NotificationUtils {

    /**
     * Shared by all alerts and created lazily with the context of the first alert; this class
     * never resets it to null.
     */
    private static RingtoneAndVibrationPlayer ringtoneAndVibrationPlayer;

    public static void stopRingtoneAndVibration() {
        // Can be called before any alert has fired: a player that was never created is skipped,
        // and any exception from stop goes to Utilities.handleException instead of propagating.
        try {
            if (ringtoneAndVibrationPlayer != null) {
                ringtoneAndVibrationPlayer.stop();
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    /**
     * Create reminder alerts, including the postpone action
     *
     * @param context The context
     * @param note    Note object
     */
    public static void createNotification(Context context, Note note) {
        // Note reminders default to also showing the postpone action.
        createNotification(context, note, true);
    }

    /**
     * Create reminder alerts
     *
     * @param context    The context
     * @param note       Note object
     * @param isReminder Whether to add the postpone action
     */
    public static void createNotification(Context context, Note note, boolean isReminder) {
        SharedPreferences prefs = ObsaVan.getSharedPreferences();
        // The hide-content setting is passed to the parser, so the text shown follows that
        // preference; index 0 holds the title and index 1 the body.
        Spanned[] titleContent = TextHelper.parseTitleAndContent(null, note, Utilities.isHideNoteContentEnabled());
        String titleText = TextHelper.getAlternativeTitle(context, titleContent[0]);
        String contentText = titleContent[1].toString();
        Intent snoozeIntent = new Intent(context, SnoozeActivity.class);
        snoozeIntent.setAction("action_snooze");
        snoozeIntent.putExtra("note_id", note.get_id());
        // The request code is derived from the note id, so repeated alerts for one note reuse this
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes its extras, and FLAG_IMMUTABLE stops the
        // receiver from altering the intent.
        PendingIntent snoozePendingIntent = PendingIntent.getActivity(context, getUniqueRequestCode(note), snoozeIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Add delay time
        String snoozeDelay = ObsaVan.getSharedPreferences().getString("settings_notification_snooze_delay", "5");

        // Intent opened when the notification is clicked
        Intent iNotifyMain = new Intent(context, SnoozeActivity.class);
        Bundle extras = new Bundle();
        extras.putString("note_id", note.get_id());
        // Add the bundle to the original intent
        iNotifyMain.putExtras(extras);
        iNotifyMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Assign a unique action to the click intent
        iNotifyMain.setAction("action_notification_click" + System.currentTimeMillis());
        // Turn it into a PendingIntent, to be used as the click action
        PendingIntent piNotifyMain = PendingIntent.getActivity(context, getUniqueRequestCode(note),
                iNotifyMain, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Intent fired when the notification is dismissed
        Intent deleteIntent = new Intent(context, AlarmReceiver.class);
        deleteIntent.putExtra("action_dismiss_notification", true);
        // Request code 0 and an intent with no action mean every dismissal shares one broadcast
        // PendingIntent. FLAG_UPDATE_CURRENT replaces that PendingIntent's extras with these.
        PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(context, 0, deleteIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationsHelper notificationsHelper = new NotificationsHelper(context);
        // This call has to come before the other helper calls, because it creates the builder they
        // use. It posts to the reminder channel, which the helper creates with high importance.
        notificationsHelper.createNotification(R.drawable.ic_reminder_white, titleText, piNotifyMain, NotificationsHelper.NOTE_REMINDER_CHANNEL_ID)
                .setLedActive().setMessage(contentText);
        // Set image thumbnail
        List<Attachment> attachments = Utilities.getAttachmentsWithoutEditor(note.getAttachmentsList());
        if (attachments.size() > 0 && !attachments.get(0).getMime_type().equals("file/*")) {
            Bitmap bitmap = BitmapHelper.getBitmapFromAttachment(context, attachments.get(0), 128, 128);
            notificationsHelper.setLargeIcon(bitmap);
        }
        // With the default delay of "5" the label reads like "Snooze: 5 minutes"; here the delay
        // string is used only for this label.
        notificationsHelper.getBuilder().addAction(R.drawable.ic_material_reminder_time_light,
                TextHelper.capitalize(context.getString(R.string.snooze)) + ": " + snoozeDelay + " " + context.getString(R.string.minutes),
                snoozePendingIntent)
                .setDeleteIntent(pendingDeleteIntent);
        if (isReminder) {
            Intent snoozePostponeIntent = new Intent(context, SnoozeActivity.class);
            snoozePostponeIntent.setAction("action_postpone");
            snoozePostponeIntent.putExtra("note_id", note.get_id());
            // This uses the same request code as the snooze intent but a different action, so
            // Android keeps the two as separate PendingIntents.
            PendingIntent snoozePostponePendingIntent = PendingIntent.getActivity(context, getUniqueRequestCode(note), snoozePostponeIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            notificationsHelper.getBuilder().addAction(R.drawable.ic_remind_later_light, TextHelper.capitalize(context.getString(R.string.postpone)), snoozePostponePendingIntent);
        }
        // Set custom ringtone from shared prefs
        setRingtone(prefs, notificationsHelper, context);
        // Set vibration from shared prefs
        if (prefs.getBoolean("settings_notification_vibration", true)) {
            // Vibration stays on unless the preference has been set to false, since the default is
            // true.
            notificationsHelper.setVibration();
        }
        // The note id becomes the notification tag, with id 0. A new alert for the same note
        // therefore replaces the previous one instead of stacking.
        notificationsHelper.show(note.get_id());

        // Both branches end in play, so every alert restarts sound and vibration through the one
        // shared instance.
        if (ringtoneAndVibrationPlayer == null) {
            ringtoneAndVibrationPlayer = new RingtoneAndVibrationPlayer(context);
            ringtoneAndVibrationPlayer.play();
        } else {
            ringtoneAndVibrationPlayer.play();
        }
    }

    /**
     * Create reminder alerts
     *
     * @param context   The context
     * @param event     Event object
     * @param alarmType Alarm type value
     */
    public static void createNotification(Context context, Event event, String alarmType) {
        SharedPreferences prefs = ObsaVan.getSharedPreferences();
        Spanned[] titleContent = TextHelper.parseTitleAndContent(context, event);
        String titleText = TextHelper.getAlternativeTitle(context, titleContent[0]);
        String contentText = titleContent[1].toString();
        Intent snoozeIntent = new Intent(context, SnoozeEventActivity.class);
        snoozeIntent.setAction("action_snooze");
        // Event alerts go to SnoozeEventActivity and carry the event id under the same "note_id"
        // key. The intent_type and alarm_type extras let the receiver tell them apart from note
        // alerts.
        snoozeIntent.putExtra("note_id", event.getDbId());
        snoozeIntent.putExtra("intent_type", "event");
        snoozeIntent.putExtra("alarm_type", alarmType);
        // The request code hashes the event id joined with the alarm type, so each alarm type of
        // one event gets its own PendingIntent.
        PendingIntent snoozePendingIntent = PendingIntent.getActivity(context, getUniqueRequestCode(event, alarmType), snoozeIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Add delay time
        String snoozeDelay = ObsaVan.getSharedPreferences().getString("settings_notification_snooze_delay", "5");

        // Intent opened when the notification is clicked
        Intent iNotifyMain = new Intent(context, SnoozeEventActivity.class);
        Bundle extras = new Bundle();
        extras.putString("note_id", event.getDbId());
        extras.putString("intent_type", "event");
        extras.putString("alarm_type", alarmType);
        // Add the bundle to the original intent
        iNotifyMain.putExtras(extras);
        iNotifyMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Assign a unique action to the click intent
        iNotifyMain.setAction("action_notification_click" + System.currentTimeMillis());
        // Turn it into a PendingIntent, to be used as the click action
        PendingIntent piNotifyMain = PendingIntent.getActivity(context, getUniqueRequestCode(event, alarmType),
                iNotifyMain, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Intent fired when the notification is dismissed
        Intent deleteIntent = new Intent(context, AlarmReceiver.class);
        deleteIntent.putExtra("action_dismiss_notification", true);
        deleteIntent.putExtra("intent_type", "event");
        deleteIntent.putExtra("alarm_type", alarmType);
        // As in the note path, this uses request code 0 and an intent without an action. It
        // resolves to the same dismiss PendingIntent, and these extras overwrite the earlier ones.
        PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(context, 0, deleteIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationsHelper notificationsHelper = new NotificationsHelper(context);
        notificationsHelper.createNotification(R.drawable.ic_reminder_white, titleText, piNotifyMain, NotificationsHelper.NOTE_REMINDER_CHANNEL_ID)
                .setLedActive().setMessage(contentText);
        // Unlike note alerts, event alerts get no attachment thumbnail and no postpone action,
        // only snooze.
        notificationsHelper.getBuilder().addAction(R.drawable.ic_material_reminder_time_light,
                TextHelper.capitalize(context.getString(R.string.snooze)) + ": " + snoozeDelay + " " + context.getString(R.string.minutes),
                snoozePendingIntent)
                .setDeleteIntent(pendingDeleteIntent);
        // Set custom ringtone from shared prefs
        setRingtone(prefs, notificationsHelper, context);
        // Set vibration from shared prefs
        if (prefs.getBoolean("settings_notification_vibration", true)) {
            notificationsHelper.setVibration();
        }
        // The tag joins the event id and the alarm type. For id "7" and type "x" the tag is "7x",
        // so each alarm type of an event shows its own notification.
        notificationsHelper.show(event.getDbId() + alarmType);

        if (ringtoneAndVibrationPlayer == null) {
            ringtoneAndVibrationPlayer = new RingtoneAndVibrationPlayer(context);
            ringtoneAndVibrationPlayer.play();
        } else {
            ringtoneAndVibrationPlayer.play();
        }
    }

    /**
     * When no ringtone preference is stored, this falls back to a resource URI inside the app's
     * own package. A stored empty string is still passed through as is.
     */
    private static void setRingtone(SharedPreferences prefs, NotificationsHelper notificationsHelper, Context context) {
        String ringtone = prefs.getString("settings_notification_ringtone", null);
        if (ringtone != null) {
            notificationsHelper.setRingtone(ringtone);
        } else {
            notificationsHelper.setRingtone(Uri.parse("android.resource://" + context.getPackageName() + "/2131951616"));
        }
    }

    /**
     * Get unique code note reminders
     *
     * @param note Note object
     */
    private static int getUniqueRequestCode(Note note) {
        int id;
        // Without a note or id the code is random, so the same PendingIntent cannot be looked up
        // again later. With an id, equal ids always give equal codes; for example "abc" hashes to
        // 96354.
        if (note == null || note.get_id() == null) {
            id = new Random().nextInt();
        } else {
            id = note.get_id().hashCode();
        }
        return id;
    }

    /**
     * Get unique code note reminders
     *
     * @param event     Event object
     * @param alarmType Alarm type
     */
    private static int getUniqueRequestCode(Event event, String alarmType) {
        int id;
        // Same scheme as for notes, except the hashed string is the event id followed by the alarm
        // type, so "7" with "x" hashes "7x".
        if (event == null || event.getDbId() == null) {
            id = new Random().nextInt();
        } else {
            id = (event.getDbId() + alarmType).hashCode();
        }
        return id;
    }
}
