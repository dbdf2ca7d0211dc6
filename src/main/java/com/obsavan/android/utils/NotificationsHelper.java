package com.obsavan.android.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.obsavan.android.R;

/**
 * A simple android notifications helper.
 * Can be used for generating simple, indeterminate or determinate notifications.
 */
public class NotificationsHelper {

    /**
     * Channel ids persist on the device. Renaming one creates a new channel, and the user's
     * settings on the old one don't carry over.
     */
    public static final String NOTE_REMINDER_CHANNEL_ID = "CREATEMYNOTESREMINDERCHANNEL";
    private static final String NOTE_NOTIFICATION_CHANNEL_ID = "CREATEMYNOTESNOTIFICATIONCHANNEL";
    /**
     * Null until createNotification runs. Every setter and show() dereferences it.
     */
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    private Context mContext;

    public NotificationsHelper(Context context) {
        // The application context avoids holding on to an Activity.
        this.mContext = context.getApplicationContext();
    }

    /**
     * Build notification channels on android 8+
     *
     * @param context The context
     */
    public static void buildNotificationChannel(Context context) {
        // Channels exist only from API 26. A channel is created only when absent, because an app
        // cannot change a channel's importance or sound after creation.
        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Any failure is swallowed, so channel setup is best effort.
            try {
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager != null) {
                    // Reminders Channel
                    if (mNotificationManager.getNotificationChannel(NOTE_REMINDER_CHANNEL_ID) == null) {
                        String name = "Create My Notes Reminder Notify";
                        String description = "Reminders Alert";
                        int importance = NotificationManager.IMPORTANCE_HIGH;
                        NotificationChannel mChannel = new NotificationChannel(NOTE_REMINDER_CHANNEL_ID, name, importance);
                        mChannel.setLightColor(Color.RED);
                        // Channel sound
                        Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/2131951616");
                        mChannel.setDescription(description);
                        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .build();
                        // The sound and audio attributes are fixed once the channel exists.
                        // Changing them here has no effect on installed channels.
                        mChannel.setSound(uri, audioAttributes);
                        // On the lock screen the notification is shown in its private form.
                        mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
                        mNotificationManager.createNotificationChannel(mChannel);
                    }
                    // Other notifications Channel
                    if (mNotificationManager.getNotificationChannel(NOTE_NOTIFICATION_CHANNEL_ID) == null) {
                        String name = "Other Notifications";
                        String description = "Notifications";
                        int importance = NotificationManager.IMPORTANCE_LOW;
                        NotificationChannel mChannel = new NotificationChannel(NOTE_NOTIFICATION_CHANNEL_ID, name, importance);
                        mChannel.setLightColor(Color.BLUE);
                        mChannel.setDescription(description);
                        mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
                        mNotificationManager.createNotificationChannel(mChannel);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Create new notification. Can specify a title, the associated small icon and an action to do
     * when this notification is clicked.
     *
     * @param smallIcon    the drawable id to the small icon to use
     * @param notifTitle   the title of the notification
     * @param intent       the pendingintent to start when notification is clicked
     * @param notification the notification channel id
     */
    public NotificationsHelper createNotification(int smallIcon, String notifTitle, PendingIntent intent, String notification) {
        // Create a notification channel if we are running android 8+
        buildNotificationChannel(mContext);

        // On API 26+ the channel id decides sound, importance and vibration. autoCancel removes
        // the notification when tapped.
        mBuilder = new NotificationCompat.Builder(mContext, notification)
                .setSmallIcon(smallIcon)
                .setContentTitle(notifTitle)
                .setAutoCancel(true)
                .setColor(mContext.getResources().getColor(R.color.colorAccent));
        mBuilder.setContentIntent(intent);
        // The launcher icon is the default large icon. A later setLargeIcon(Bitmap) replaces it.
        setLargeIcon(R.mipmap.ic_launcher);
        return this;
    }


    /**
     * Create new notification. Can specify a title, the associated small icon and an action to do
     * when this notification is clicked.
     *
     * @param smallIcon  the drawable id to the small icon to use
     * @param notifTitle the title of the notification
     * @param intent     the pendingintent to start when notification is clicked
     */
    public NotificationsHelper createNotification(int smallIcon, String notifTitle, PendingIntent intent) {
        return createNotification(smallIcon, notifTitle, intent, NOTE_NOTIFICATION_CHANNEL_ID);
    }

    public NotificationCompat.Builder getBuilder() {
        return mBuilder;
    }

    /**
     * Sets the large icon that will be shown in the notification shade.
     *
     * @param icon bitmap to use as large icon
     * @return this object
     */
    public NotificationsHelper setLargeIcon(Bitmap icon) {
        // Needs createNotification first, since mBuilder is null until then.
        mBuilder.setLargeIcon(icon);
        return this;
    }

    public NotificationsHelper setLargeIcon(int iconId) {
        Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), iconId);
        return setLargeIcon(icon);
    }

    /**
     * Set the default vibration
     */
    public NotificationsHelper setVibration() {
        // Null selects the default pattern below.
        return setVibration(null);
    }

    /**
     * Setup the notification to vibrate.
     *
     * @param pattern A vibrate pattern to use. Pass in null to use the default pattern.
     */
    public NotificationsHelper setVibration(long[] pattern) {
        long[] vibrate;
        // A null or empty pattern uses the default. Values are milliseconds alternating wait and
        // vibrate: 100 wait, 200 on, 300 wait, and so on.
        if (pattern != null && pattern.length != 0) {
            vibrate = pattern;
        } else {
            // Default vibration
            vibrate = new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400};
        }
        mBuilder.setVibrate(vibrate);
        return this;
    }

    /**
     * Make the LED active with default color blue.
     */
    public NotificationsHelper setLedActive() {
        // LED Color
        mBuilder.setLights(Color.BLUE, 1000, 1000);
        return this;
    }

    /**
     * Set the content text of the notification.
     */
    public NotificationsHelper setMessage(String message) {
        mBuilder.setContentText(message);
        return this;
    }

    /**
     * Switch the progress bar to an indeterminate state.
     */
    public NotificationsHelper setIndeterminate() {
        // Max 0, progress 0, indeterminate true shows an unbounded progress bar.
        mBuilder.setProgress(0, 0, true);
        return this;
    }

    /**
     * Set notification as ongoing
     */
    public NotificationsHelper setOngoing() {
        mBuilder.setOngoing(true);
        return this;
    }

    public NotificationsHelper setForegroundServiceBehavior(int behavior) {
        mBuilder.setForegroundServiceBehavior(behavior);
        return this;
    }

    /**
     * Display the notification.
     */
    public NotificationsHelper show() {
        // An empty tag. Every show(String) post uses notification id 0.
        return show("");
    }

    /**
     * Display the notification.
     */
    public NotificationsHelper show(int id) {
        // Posts by id alone; the string form of id goes unused.
        return show(String.valueOf(id), id);
    }

    /**
     * Display the notification under the given tag.
     */
    public NotificationsHelper show(String tag) {
        // The manager is fetched lazily on first show.
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager)
                    mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // Set a default content intent if none set
        if (mBuilder.build().contentIntent == null) {
            // build() here only checks for a content intent. When none is set, an empty Intent
            // with request code 0 is used.
            mBuilder.setContentIntent(PendingIntent.getActivity(mContext, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // A notification is identified by tag plus id. With id fixed at 0, the same tag replaces
        // the earlier notification.
        mNotificationManager.notify(String.valueOf(tag), 0, mBuilder.build());
        return this;
    }

    /**
     * Display the notification under the given id; the tag is not used.
     */
    public NotificationsHelper show(String tag, int id) {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager)
                    mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // Set a default content intent if none set
        if (mBuilder.build().contentIntent == null) {
            mBuilder.setContentIntent(PendingIntent.getActivity(mContext, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Posted without a tag, so it only replaces an untagged notification with the same id.
        mNotificationManager.notify(id, mBuilder.build());
        return this;
    }

    /**
     * Cancels (removes) a notification
     */
    public void cancelNotification(int idNotification) {
        // The manager is set only by show(), so cancelling before any show does nothing.
        if (mNotificationManager != null) {
            mNotificationManager.cancel(idNotification);
        }
    }

    /**
     * Update the message in the content text view of the notification shade.
     *
     * @param noteId  The id of the notification
     * @param message text to display in the notification shade
     */
    public void updateMessage(int noteId, String message) {
        mBuilder.setContentText(message);
        // Call only after show(), which sets mNotificationManager.
        mNotificationManager.notify(noteId, mBuilder.build());
    }

    /**
     * Update the notification to indicate an operation is done.
     * Will keep the current content text.
     *
     * @param noteId       The id of the notification to finish
     * @param resultIntent Not used
     * @param title        The new content title
     */
    public void finish(int noteId, Intent resultIntent, String title) {
        finish(noteId, resultIntent, title, null);
    }

    /**
     * Update the notification to indicate that the operation
     * is finished, and to update trailing message text.
     *
     * @param noteId       The id of the notification
     * @param resultIntent Not used
     * @param contentTitle The new content title
     * @param text         The text that should be in the notification's content area, if not null.
     */
    public void finish(int noteId, Intent resultIntent, String contentTitle, String text) {

        // Clearing progress and ongoing lets the user swipe the finished notification away.
        mBuilder.setContentTitle(contentTitle)
                .setProgress(0, 0, false)
                .setOngoing(false);

        if (text != null) {
            // BigTextStyle lets long text expand beyond one line.
            mBuilder.setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(text));
        }

        // Show the notification
        mNotificationManager.notify(noteId, mBuilder.build());
    }

    public NotificationsHelper setRingtone(String path) {
        return this;
    }

    public NotificationsHelper setRingtone(Uri notificationUri) {
        return this;
    }
}
