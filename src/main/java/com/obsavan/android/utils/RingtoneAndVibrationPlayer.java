/*
 * Plays the user's notification ringtone and a repeating vibration, then stops both after a
 * timeout taken from settings. play and stop synchronize on one static lock and share a static
 * isPlaying flag. While the flag is set, further play calls on any instance do nothing; stop
 * clears it. Each play call that gets past the flag starts a Timer that calls stop once the
 * timeout elapses.
 */
package com.obsavan.android.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.text.TextUtils;

import com.obsavan.android.ObsaVan;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Timer;
import java.util.TimerTask;

public class RingtoneAndVibrationPlayer extends ContextWrapper {

    /**
     * Static, so it is shared by all instances; it becomes true only once a ringtone has actually
     * started.
     */
    private static Boolean isPlaying = false;
    private static final Object lock = new Object();
    private int remainingPlays = 0;

    private Ringtone ringtone;
    private Vibrator mVibrator;

    public RingtoneAndVibrationPlayer(Context base) {
        super(base);
    }

    public void play() {
        synchronized (lock) {
            try {
                if (!isPlaying) {
                    // Set ringtone
                    SharedPreferences sp = ObsaVan.getSharedPreferences();
                    // Used when the preference is missing; it points at a resource inside the
                    // app's own package.
                    String fallbackRingtone = "android.resource://" +
                            getApplicationContext().getPackageName() + "/2131951617";

                    String ringtoneUriString = sp.getString("settings_notification_ringtone", fallbackRingtone);

                    Uri ringtoneUri = null;
                    if (!TextUtils.isEmpty(ringtoneUriString)) {
                        ringtoneUri = Uri.parse(ringtoneUriString);
                    } else { // fallback
                        if (!TextUtils.isEmpty(fallbackRingtone)) {
                            ringtoneUri = Uri.parse(fallbackRingtone);
                        }
                        FirebaseCrashlytics.getInstance().log("Empty uri ringtone using default uri " + fallbackRingtone);
                    }

                    if (ringtoneUri != null) {
                        ringtone = RingtoneManager.getRingtone(this, ringtoneUri);
                    } else {
                        ringtone = null;
                        Utilities.handleException(new Exception("Null ringtone"));
                    }

                    int timeoutMills = Integer.parseInt("35") * 1000;

                    // Example: a setting of "10" gives 10000 ms, while "90", "0" or a non-number
                    // keeps the 35000 ms default, since only 1 to 60 seconds are accepted.
                    String timeoutFromSettingsString = sp.getString("settings_notification_sound_time", "35");
                    if (!TextUtils.isEmpty(timeoutFromSettingsString)) {
                        try {
                            int secondsFromSettings = Integer.parseInt(timeoutFromSettingsString);
                            if (secondsFromSettings <= 60 && secondsFromSettings >= 1) {
                                timeoutMills = secondsFromSettings * 1000;
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    // A ringtone may not report playing right after play(), so up to three
                    // attempts are made, with a 200 ms pause after each that has not started; the
                    // lock is held throughout. If it never starts, about 600 ms pass and isPlaying
                    // stays false.
                    if (ringtone != null && !ringtone.isPlaying()) {
                        int remaining = 3;
                        while (!ringtone.isPlaying() && remaining > 0) {
                            ringtone.play();
                            if (!ringtone.isPlaying()) { // not playing yet
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException ignored) {
                                }

                                remaining--;
                            }
                        }
                        if (ringtone.isPlaying()) {
                            isPlaying = true;
                        }
                    }

                    // Vibration is on unless the setting is turned off, and it starts whether or
                    // not the ringtone started.
                    if (sp.getBoolean("settings_notification_vibration", true)) {
                        // Start without a delay, then alternate 500 ms vibration and 500 ms pause
                        long[] pattern = {0, 500, 500, 500};

                        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

                        // Repeat from index 2 until cancelled
                        if (mVibrator != null) {
                            mVibrator.vibrate(pattern, 2);
                        }
                    }

                    // The timer is scheduled even when no ringtone started, so a running vibration
                    // is still cancelled after the timeout; the task then cancels its own Timer so
                    // that its thread ends.
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            stop();
                            timer.cancel();
                        }
                    }, timeoutMills);
                }
            } catch (Exception e) {
                Utilities.handleException(e);
            }
        }
    }

    /**
     * Mirrors play's retry: up to three stop calls, with a 300 ms pause each time the ringtone
     * still reports playing, and then the vibration is cancelled.
     */
    public void stop() {
        synchronized (lock) {
            try {
                if (ringtone != null) {
                    int remaining = 3;
                    while (ringtone.isPlaying() && remaining > 0) {
                        ringtone.stop();
                        if (ringtone.isPlaying()) { // still playing
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException ignored) {
                            }

                            remaining--;
                        }
                    }
                }
                if (mVibrator != null) {
                    mVibrator.cancel();
                }
            } catch (Exception e) {
                Utilities.handleException(e);
            }
            // Outside the try, so the shared flag is cleared even when stopping throws, letting a
            // later play start again.
            isPlaying = false;
        }
    }
}
