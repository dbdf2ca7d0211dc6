/*
 * Processes geofencing events as queued background work. An error is reported and nothing else
 * happens. An enter transition notifies every stored note whose reminder has both a non-zero
 * latitude and a non-zero longitude, then saves the fire time. Unlike GeofenceBroadcastReceiver,
 * it does not check whether the note already fired and does not remove geofences.
 */
package com.obsavan.android.services;

import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.Note;
import com.obsavan.android.utils.GeofenceUtils;
import com.obsavan.android.utils.NotificationUtils;
import com.obsavan.android.utils.Utilities;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.List;

public class GeofenceJobIntentService extends JobIntentService {

    @Override
    protected void onHandleWork(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // An event with an error is reported with its code and triggering geofences, and no note
        // is processed.
        if (geofencingEvent.hasError()) {
            GeofenceUtils.getErrorString(this,
                    geofencingEvent.getErrorCode());

            Utilities.handleException(new Exception("Geofence error " + geofencingEvent.getErrorCode() + " events " + geofencingEvent.getTriggeringGeofences()));

            return;
        }

        handleEvent(geofencingEvent);

    }

    private void handleEvent(GeofencingEvent geofencingEvent) {
        // Only enter transitions produce notifications. Exit and dwell transitions are ignored.
        if (geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {
            List<Note> notes = getNotesFromGeofence(geofencingEvent.getTriggeringGeofences());

            if (!notes.isEmpty()) {
                for (Note note : notes) {
                    // A note with 0.0 for either coordinate is skipped. For example, latitude 48.1
                    // with longitude 0.0 gets no notification.
                    if (note.getLocationReminderLatitude() != 0.0 && note.getLocationReminderLongitude() != 0.0) {
                        NotificationUtils.createNotification(getApplicationContext(), note, false);

                        // Saving that reminder has been fired
                        note.setLocationReminderFiredAt(System.currentTimeMillis());
                        DbHelper.getInstance().updateNoteLocationReminder(note, true);
                    }
                }
            }
        }
    }

    /**
     * Maps each geofence request id to a note id and loads the note, dropping ids with no stored
     * note. A null or empty list yields an empty list.
     */
    private List<Note> getNotesFromGeofence(List<Geofence> triggeringGeofences) {
        List<Note> notes = new ArrayList<>();

        if (triggeringGeofences != null && !triggeringGeofences.isEmpty()) {
            for (Geofence geofence : triggeringGeofences) {
                String noteId = GeofenceUtils.getNoteIdFromGeofenceRequestId(geofence.getRequestId());

                Note note = DbHelper.getInstance().getNote(noteId);
                if (note != null) {
                    notes.add(note);
                }
            }
        }

        return notes;
    }

}
