/*
 * One receiver handles three kinds of intent, checked in this order: activity-transition results,
 * location-provider changes and geofencing events. For a transition it reads the last known
 * location and passes it to GeofenceUtils. When the blocking read is not allowed, it falls back to
 * an asynchronous read. When geofencing is unavailable, it registers a fresh instance for provider
 * changes. That instance later comes back through the provider-change branch, re-evaluates and
 * unregisters itself. An enter event notifies each matching note at most once and removes the
 * note's geofence. The lastLocation field is shared between these paths and is cleared at the end
 * of each onReceive.
 */
package com.obsavan.android.receiver;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.obsavan.android.ObsaVan;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.Note;
import com.obsavan.android.utils.GeofenceUtils;
import com.obsavan.android.utils.NotificationUtils;
import com.obsavan.android.utils.Utilities;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    /**
     * Holds the location between the read and the hand-off to GeofenceUtils. The finally block in
     * onReceive sets it back to null.
     */
    private Location lastLocation;
    /**
     * Assigned only in the activity-transition branch. fetchLocationAndHandleInBackground relies
     * on that assignment having happened first.
     */
    private FusedLocationProviderClient fusedLocationClient;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Same context preference as the other receivers: ObsaVan's app context, then the
            // application context, then the given context.
            Context applicationContext = context;
            if (ObsaVan.getAppContext() != null) {
                applicationContext = ObsaVan.getAppContext();
            } else if (context.getApplicationContext() != null) {
                applicationContext = context.getApplicationContext();
            }

            // Checked first, so an intent carrying a transition result is never treated as a
            // provider change or a geofencing event.
            if (ActivityTransitionResult.hasResult(intent)) {
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(applicationContext);

                // Returns only when both fine and coarse location are denied. Either permission is
                // enough to continue.
                if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                Task<Location> lastLocationTask = fusedLocationClient.getLastLocation();

                try {
                    // Tasks.await blocks the current thread. It throws IllegalStateException when
                    // called on the main thread, which the first catch turns into an asynchronous
                    // fetch.
                    lastLocation = Tasks.await(lastLocationTask);

                } catch (IllegalStateException e) {
                    LocationManager locationManager = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);
                    boolean isLocationProviderAvailable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                    // The asynchronous fetch is used only when the GPS provider is enabled.
                    // Otherwise execution falls through and GeofenceUtils receives a null
                    // location.
                    if (lastLocation == null && isLocationProviderAvailable) {
                        fetchLocationAndHandleInBackground(applicationContext);

                        return;
                    }

                } catch (ExecutionException e) {
                    // A failed location task is reported, and handling continues with lastLocation
                    // still null.
                    Utilities.handleException(e);
                }

                // The location passed here may be null. GeofenceUtils receives it either way.
                GeofenceUtils.handleNetworkProviderAvailabilityWithLastLocation(applicationContext, lastLocation);

                return;
            }

            // Reached by the instance registered for provider changes. It re-evaluates without a
            // location.
            if (intent.getAction() != null && intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                GeofenceUtils.handleNetworkProviderAvailabilityWithLastLocation(applicationContext, null);

                // Makes each registered instance one-shot: it removes itself after handling a
                // single provider change.
                try {
                    // Unregister the receiver once the provider change is handled
                    applicationContext.unregisterReceiver(this);

                } catch (Exception e) {
                    // Receiver was not registered
                }

                return;
            }

            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

            // fromIntent may return null. A null event skips this branch, and handleEvent then
            // ignores it.
            if (geofencingEvent != null && geofencingEvent.hasError()) {
                Utilities.handleException(new Exception("Geofence error " + geofencingEvent.getErrorCode() + " events " + geofencingEvent.getTriggeringGeofences()));

                if (geofencingEvent.getErrorCode() == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE) {
                    // Registering a receiver for location provider changes
                    IntentFilter locationIntentFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
                    // Registers a new instance, not this one. That instance's provider-change
                    // branch unregisters itself afterwards.
                    applicationContext.registerReceiver(new GeofenceBroadcastReceiver(), locationIntentFilter);
                }
                return;
            }

            handleEvent(geofencingEvent, applicationContext);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("In Geofence Broadcast Receiver");
            Utilities.handleException(e);

        } finally {
            // Runs on every exit path, so the next broadcast starts without a stale location.
            lastLocation = null;
        }
    }

    /**
     * Requests the last location again without blocking. On success it passes the newly read
     * location, which may be null. On failure it reports the error and passes the lastLocation
     * field, which onReceive's finally block may already have cleared.
     */
    private void fetchLocationAndHandleInBackground(Context applicationContext) {
        // Fetch the last location asynchronously
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        lastLocation = location;

                        GeofenceUtils.handleNetworkProviderAvailabilityWithLastLocation(applicationContext, location);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Utilities.handleException(e);

                        GeofenceUtils.handleNetworkProviderAvailabilityWithLastLocation(applicationContext, lastLocation);
                    }
                });
    }

    /**
     * Acts only on enter transitions. A note with a zero latitude or longitude gets no
     * notification, and a note whose firedAt is non-zero is not notified again. Every note found
     * still has its geofence removed, including notes with zero coordinates.
     */
    private void handleEvent(GeofencingEvent geofencingEvent, Context applicationContext) {
        if (geofencingEvent != null && geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {
            List<Note> notes = getNotesFromGeofence(geofencingEvent.getTriggeringGeofences());

            if (!notes.isEmpty()) {
                for (Note note : notes) {
                    if (note.getLocationReminderLatitude() != 0.0 && note.getLocationReminderLongitude() != 0.0) {
                        // A firedAt of 0 means the location reminder has not fired. Repeated enter
                        // events for the same note therefore notify only once.
                        if (note.getLocationReminderFiredAt() == 0L) {
                            NotificationUtils.createNotification(applicationContext, note, false);

                            // Saving that reminder has been fired
                            note.setLocationReminderFiredAt(System.currentTimeMillis());
                            DbHelper.getInstance().updateNoteLocationReminder(note, true);
                        }
                    }

                    // Removing the geofence at that location (for single-time use)
                    GeofenceUtils.removeGeofence(applicationContext, note);
                }
            }
        }
    }

    /**
     * Maps each geofence request id to a note id and loads the note. Ids with no stored note are
     * dropped. A null or empty list yields an empty list, never null.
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
