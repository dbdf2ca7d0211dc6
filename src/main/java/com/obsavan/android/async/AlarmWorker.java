/*
 * WorkManager job that schedules again every reminder the database reports as not yet fired. The
 * static scheduleNotFiredAlarms holds the logic, so it can be called directly with any Context,
 * outside the worker.
 */
package com.obsavan.android.async;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.Note;
import com.obsavan.android.utils.ReminderHelper;
import com.obsavan.android.utils.Utilities;

import java.util.List;

public class AlarmWorker extends Worker {
    private Context context;
    public AlarmWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        try{
            Utilities.log("Alarm Worker doing work");
            // Any exception from the database or from scheduling is only logged here.
            AlarmWorker.scheduleNotFiredAlarms(context);
        } catch (Exception e){
            Utilities.handleException(e);
        }

        // Success is returned even after a caught exception, so WorkManager will not retry a run
        // that failed.
        return Result.success();
    }

    public static void scheduleNotFiredAlarms(Context context) {
        List<Note> notes = DbHelper.getInstance().getNotesWithReminderNotFired();
        for (Note note : notes) {
            // Notes with a zero or negative alarm value are skipped, and the stored alarm value is
            // passed to addReminder as its own argument.
            if (note.getAlarm() > 0) {
                ReminderHelper.addReminder(context, note, note.getAlarm());
            }
        }
    }
}
