/*
 * When the exact-alarm permission state changes, it reschedules the reminder of every note whose
 * reminder has not fired and then schedules location work. Other actions are ignored, and any
 * exception is passed to Utilities.handleException.
 */
package com.obsavan.android.receiver;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obsavan.android.ObsaVan;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.Note;
import com.obsavan.android.utils.GeofenceUtils;
import com.obsavan.android.utils.ReminderHelper;
import com.obsavan.android.utils.Utilities;

import java.util.List;

public class AlarmPermissionsReceiver extends BroadcastReceiver {

    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            // Only this action triggers work. If the intent has no action, the call throws and the
            // catch block below handles it.
            if (intent.getAction().equals(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED)) {

                List<Note> notes = DbHelper.getInstance().getNotesWithReminderNotFired();
                for (Note note : notes) {
                    // Reminders are scheduled with the app-wide context from ObsaVan, not with the
                    // receiver's context.
                    ReminderHelper.addReminder(ObsaVan.getAppContext(), note);
                }

                // Picks a context in this order: ObsaVan's app context, then the receiver
                // context's application context, then the receiver context itself.
                Context applicationContext = context;
                if (ObsaVan.getAppContext() != null) {
                    applicationContext = ObsaVan.getAppContext();
                } else if (context.getApplicationContext() != null) {
                    applicationContext = context.getApplicationContext();
                }

                GeofenceUtils.scheduleLocationWork(applicationContext);

            }

        } catch (Exception e) {
            Utilities.handleException(e);

        }

    }

}
