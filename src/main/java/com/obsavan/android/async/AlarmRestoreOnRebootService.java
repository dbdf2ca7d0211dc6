/*
 * Runs as a queued background job that refreshes the app widgets and then registers a reminder
 * again for each note the database reports as having a reminder that has not fired yet.
 */
package com.obsavan.android.async;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.obsavan.android.BaseActivity;
import com.obsavan.android.ObsaVan;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.Note;
import com.obsavan.android.utils.ReminderHelper;

import java.util.List;

public class AlarmRestoreOnRebootService extends JobIntentService {
    private String userId = "";

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        doWork(intent);
    }

    private void doWork(final Intent intent) {
        BaseActivity.notifyAppWidgets(getApplicationContext());
        // Every returned note is passed on with no alarm-time check, unlike the worker's variant,
        // which skips notes whose alarm is not positive.
        List<Note> notes = DbHelper.getInstance().getNotesWithReminderNotFired();
        for (Note object : notes) {
            ReminderHelper.addReminder(ObsaVan.getAppContext(), object);
        }
    }

}
