/*
 * Turns notes that carry a location reminder into Play services geofences and decides when such a
 * reminder fires. Each geofence is keyed by the note id behind a fixed prefix, so a fence can be
 * traced back to its note and removed by that key. handleLocation checks a known position against
 * every unfired reminder: inside the radius it notifies, marks the note fired in memory and in the
 * database and removes the fence; otherwise it can add the fence, and it turns activity-transition
 * updates on only while some reminder lies within 5 km. The
 * handleNetworkProviderAvailabilityWithLastLocation entry points choose that path from the GPS
 * state and swap the shared provider-change receiver under the class lock.
 */
package com.obsavan.android.utils;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.obsavan.android.ObsaVan;
import com.obsavan.android.R;
import com.obsavan.android.async.LocationWorker;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.Note;
import com.obsavan.android.receiver.GeofenceBroadcastReceiver;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GeofenceUtils {
    /**
     * At most one provider-change receiver is kept registered on the application context; it is
     * replaced, never stacked, under the GeofenceUtils class lock.
     */
    private static BroadcastReceiver providersChangedReceiver;

    public static void showLocationReminderInMap(Context context, GoogleMap map, LatLng latLng, double radius) {
        // A missing center or zero radius draws nothing; the circle is only stroked in the accent
        // color, with no fill set here.
        if (latLng == null || radius == 0) return;
        map.addCircle(new CircleOptions()
                .center(latLng)
                .radius(radius)
                .strokeColor(ContextCompat.getColor(context, R.color.colorAccent)));
    }

    /**
     * Maps the three geofence status codes it knows to their messages; every other code gets the
     * unknown-error text.
     */
    public static String getErrorString(Context context, int errorCode) {
        String str;
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                str = Utilities.getString(R.string.geofence_not_available);
                break;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                str = Utilities.getString(R.string.geofence_too_many_geofences);
                break;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                str = Utilities.getString(R.string.geofence_too_many_pending_intents);
                break;
            default:
                str = Utilities.getString(R.string.geofence_unknown_error);
                break;
        }
        return str;
    }

    /**
     * Reverses getGeofenceRequestIdFromNoteId: "cmn-geofence-42" splits into "" and "42", giving
     * "42". Null, any other prefix, or the bare prefix with nothing after it give null.
     */
    public static String getNoteIdFromGeofenceRequestId(String requestId) {
        String noteId = null;
        if (requestId != null && requestId.startsWith("cmn-geofence-")) {
            String[] geofenceRequestIds = requestId.split("cmn-geofence-");
            if (geofenceRequestIds.length > 1) {
                noteId = geofenceRequestIds[1];
            }
        }
        return noteId;
    }

    public static String getGeofenceRequestIdFromNoteId(String noteId) {
        return "cmn-geofence-" + noteId;
    }

    /**
     * Returns null unless latitude, longitude and radius are all non-zero, so a reminder lying
     * exactly on the equator or prime meridian gets no geofence. The fence fires on entry only and
     * is set never to expire, so it stays until removed through removeGeofence.
     */
    public static Geofence buildGeofence(Note note) {
        Geofence geofence = null;
        double locationReminderLatitude = note.getLocationReminderLatitude();
        double locationReminderLongitude = note.getLocationReminderLongitude();
        double locationReminderRadius = note.getLocationReminderRadius();
        if (locationReminderLatitude != 0 && locationReminderLongitude != 0 && locationReminderRadius != 0) {
            String requestId = GeofenceUtils.getGeofenceRequestIdFromNoteId(note.get_id());
            Geofence.Builder builder = new Geofence.Builder();
            builder.setRequestId(requestId)
                    .setCircularRegion(locationReminderLatitude, locationReminderLongitude, ((Double)locationReminderRadius).floatValue())
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE);
            geofence = builder.build();
        }
        return geofence;
    }

    public static GeofencingRequest buildGeofencingRequest(Geofence geofence) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // INITIAL_TRIGGER_ENTER makes the fence fire at once if the device is already inside it
        // when it is added.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(Arrays.asList(geofence));
        return builder.build();
    }

    /**
     * Hashes the request id so each note gets its own PendingIntent and re-adding the same note
     * reuses it. A note without an id uses the current time in seconds, so two such notes added
     * within the same second share a code.
     */
    private static int getRequestCode(Note note) {
        String geoFenceRequestId;
        if (note.get_id() != null) {
            geoFenceRequestId = GeofenceUtils.getGeofenceRequestIdFromNoteId(note.get_id());
        } else {
            geoFenceRequestId = "cmn-geofence-" + Calendar.getInstance().getTimeInMillis() / 1000;
        }
        return geoFenceRequestId.hashCode();
    }

    /**
     * True only when the distance is strictly greater than the radius; with a 100 m radius a point
     * exactly 100 m away still counts as inside.
     */
    public static boolean isMarkerOutsideCircle(LatLng circleLatLng, LatLng markerLatLng, float circleRadius) {
        float[] distance = new float[1];
        Location.distanceBetween(circleLatLng.latitude, circleLatLng.longitude,
                markerLatLng.latitude, markerLatLng.longitude, distance);
        return circleRadius < distance[0];
    }

    /**
     * Only reminders not yet fired and with non-zero coordinates are considered. With a null
     * location nothing fires and geofences are added only when addGeofences allows. canSchedule
     * becomes true once any such reminder lies outside its radius but within 5000 m, and the call
     * after the loop turns activity-transition updates on or off for all reminders at once.
     */
    private static void handleLocation(Location location, List<Note> locationNotes, Context context, boolean addGeofences) {
        boolean canSchedule = false;
        for (Note note : locationNotes) {
            if (note.getLocationReminderFiredAt() == 0 && note.getLocationReminderLatitude() != 0 && note.getLocationReminderLongitude() != 0) {
                if (location != null) {
                    LatLng origin = new LatLng(note.getLocationReminderLatitude(), note.getLocationReminderLongitude());
                    LatLng destination = new LatLng(location.getLatitude(), location.getLongitude());
                    if (!GeofenceUtils.isMarkerOutsideCircle(origin, destination, Double.valueOf(note.getLocationReminderRadius()).floatValue())) {
                        // Being inside the radius counts as arrival, so the notification is shown
                        // now instead of waiting for the geofence.
                        NotificationUtils.createNotification(context, note, false);
                        //local update (to prevent re-fire)
                        note.setLocationReminderFiredAt(System.currentTimeMillis());
                        //db update
                        DbHelper.getInstance().updateNoteLocationReminder(note, true);
                        //stop geofence
                        removeGeofence(context, note);
                    } else {
                        // Once one reminder is within range the flag stays set and later distance
                        // checks for it are skipped.
                        if (!canSchedule) {
                            // activity transitions are watched while the device is within 5 km of a reminder
                            canSchedule = !GeofenceUtils.isMarkerOutsideCircle(origin, destination, 5000);
                        }
                        //add a geofence if its not added
                        if (addGeofences) {
                            GeofenceUtils.addGeofence(context, note);
                        }
                    }
                } else if (addGeofences) {
                    GeofenceUtils.addGeofence(context, note);
                }
            }
        }
        if (canSchedule) {
            GeofenceUtils.registerForActivityTransition(context);
        } else {
            GeofenceUtils.unRegisterForActivityTransition(context);
        }
    }

    public static void addGeofence(final Context context, final Note note) {
        GeofenceUtils.addGeofence(context, note, false);
    }

    /**
     * Returns silently without fine-location permission, or for a note already fired or without
     * coordinates. showMsg turns on user messages for the outcome and also schedules the periodic
     * location work, which happens even when buildGeofence returns null because the radius is
     * zero.
     */
    public static void addGeofence(final Context context, final Note note, final boolean showMsg) {
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            if (note.getLocationReminderFiredAt() != 0
                    || note.getLocationReminderLatitude() == 0 || note.getLocationReminderLongitude() == 0)
            return;
            GeofencingClient geofencingClient = LocationServices.getGeofencingClient(context);
            Geofence geofence = GeofenceUtils.buildGeofence(note);
            if (geofence != null) {
                GeofencingRequest geofencingRequest = GeofenceUtils.buildGeofencingRequest(geofence);
                // The note id travels on the intent so the receiver can tell which note the event
                // belongs to.
                Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
                intent.putExtra("note_id", note.get_id());
                int requestCode = getRequestCode(note);
                // FLAG_UPDATE_CURRENT replaces the extras of an existing intent with the same
                // request code, and FLAG_MUTABLE lets the location service add the geofencing
                // event to the broadcast.
                geofencingClient.addGeofences(geofencingRequest, PendingIntent.getBroadcast(context, requestCode, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE))
                        .addOnSuccessListener(aVoid -> {
                            if (showMsg) {
                                Utilities.showMessage(context, R.string.success);
                            }
                        })
                        .addOnFailureListener(e -> {
                            Utilities.handleException(e);
                            if (showMsg) {
                                Utilities.showMessage(context, R.string.error_setting_location_reminder);
                            }
                        });
            }
            if (showMsg) {
                scheduleLocationWork(context);
            }
        } catch (Exception e) {
            // A SecurityException is not reported, but the error message is still shown when
            // showMsg is set.
            if (!(e instanceof SecurityException)) {
                Utilities.handleException(e);
            }
            if (showMsg) {
                Utilities.showMessage(context, R.string.error_location);
            }
        }
    }

    public static void removeGeofence(Context context, final Note note) {
        try {
            GeofencingClient geofencingClient = LocationServices.getGeofencingClient(context);
            // Removal goes by the note's request id alone, without the PendingIntent used when
            // adding.
            geofencingClient.removeGeofences(Arrays.asList(GeofenceUtils.getGeofenceRequestIdFromNoteId(note.get_id())))
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {

                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // The note id is logged to Crashlytics before the exception so the
                            // report can be tied to a note.
                            FirebaseCrashlytics.getInstance().log("Removing geofence for note " + note.get_id());
                            Utilities.handleException(e);
                        }
                    });
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    /**
     * Periodic work cannot run more often than every 15 minutes, so that is the shortest check
     * interval. KEEP leaves an already queued "locationWork" untouched, so repeated calls neither
     * duplicate the job nor restart its timer; the 10 second delay applies only when a new job is
     * queued.
     */
    public static void scheduleLocationWork(Context context) {
        try {
            Constraints.Builder constraintsBuilder = new Constraints.Builder()
                    .setRequiresDeviceIdle(false)
                    .setRequiresCharging(false)
                    .setRequiresStorageNotLow(false)
                    .setRequiresBatteryNotLow(false);
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(LocationWorker.class, 15, TimeUnit.MINUTES)
                    .setConstraints(constraintsBuilder.build())
                    .addTag("locationWork")
                    .setInitialDelay(10, TimeUnit.SECONDS)
                    .build();
            WorkManager workManager = WorkManager.getInstance(ObsaVan.getInstance());
            workManager.enqueueUniquePeriodicWork("locationWork", ExistingPeriodicWorkPolicy.KEEP, request);
            Utilities.log("Scheduled Location Alarm Work");
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    /**
     * Must build a PendingIntent equal to the registered one, with the same receiver class and
     * request code, for removal to find the registration; without activity-recognition permission
     * it does nothing.
     */
    public static void unRegisterForActivityTransition(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        int alarmId = 3338;
        //To create a PendingIntent that you can retrieve and pass to another application, use PendingIntent.getBroadcast
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Task<Void> resultTask = ActivityRecognition.getClient(context).removeActivityTransitionUpdates(pendingIntent);
        resultTask.addOnSuccessListener((result) -> {
            Utilities.log("Scheduled");
        });
        resultTask.addOnFailureListener((e) -> {
            Utilities.handleException(e);
        });
    }

    /**
     * Asks for a broadcast when the user stops driving, walking or running; without
     * activity-recognition permission it does nothing.
     */
    public static void registerForActivityTransition(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        List<ActivityTransition> transitions = new ArrayList<>();
        //To detect time in vehicle and on foot
        transitions.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.IN_VEHICLE).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build());
        transitions.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.WALKING).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build());
        transitions.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.RUNNING).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build());

        ActivityTransitionRequest request = new ActivityTransitionRequest(transitions);
        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        // Request code 3338 is shared with unRegisterForActivityTransition; changing it on one
        // side only would leave registrations that the other side can no longer match.
        int alarmId = 3338;
        //To create a PendingIntent that you can retrieve and pass to another application, use PendingIntent.getBroadcast
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Task<Void> resultTask = ActivityRecognition.getClient(context).requestActivityTransitionUpdates(request, pendingIntent);
        resultTask.addOnSuccessListener((result) -> {
            Utilities.log("Scheduled");
        });
        resultTask.addOnFailureListener((e) -> {
            Utilities.handleException(e);
        });
    }

    /**
     * Asks for high-accuracy updates every 2 s, accepting them as often as every 1 s; here it only
     * feeds the settings check in getLocationReqTask.
     */
    public static LocationRequest createLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(2000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return locationRequest;
    }

    /**
     * The returned task succeeds when the device settings already satisfy the request and fails
     * otherwise, leaving the caller to react.
     */
    public static Task<LocationSettingsResponse> getLocationReqTask(Context context) {
        LocationSettingsRequest.Builder builder =
                new LocationSettingsRequest.Builder().addLocationRequest(createLocationRequest());
        builder.setAlwaysShow(true); // this is the key ingredient to show dialog always when GPS is off

        return LocationServices.getSettingsClient(context).checkLocationSettings(builder.build());
    }

    /**
     * Loads every note whose location reminder has not fired and runs the checks below; a database
     * error is logged and nothing else happens.
     */
    public static void handleNetworkProviderAvailabilityWithLastLocation(Context context, Location location) {
        try {
            List<Note> notes = DbHelper.getInstance().getNotesWithLocationBasedReminderNotFired();
            handleNetworkProviderAvailabilityWithLastLocation(context, location, notes);
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    public static void handleNetworkProviderAvailabilityWithLastLocation(Context context, Location location, List<Note> notes) {
        try {
            // With no pending reminder there is nothing to check, so no receiver is registered
            // either.
            if (notes == null || notes.isEmpty()) return;
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // With GPS on, geofences are re-added for notes outside their radius. With GPS off,
            // notes are checked only against a known location, no geofences are added, and a single
            // receiver listens for PROVIDERS_CHANGED_ACTION.
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                handleLocation(location, notes, context, true);
            } else {
                if (location != null) {
                    handleLocation(location, notes, context, false);
                }
                // The class lock keeps two concurrent calls from each registering a receiver and
                // losing track of one.
                synchronized (GeofenceUtils.class) {
                    if (providersChangedReceiver != null) {
                        try {
                            // The application context is used for both registering and
                            // unregistering, since unregisterReceiver only accepts a receiver
                            // registered on the same context.
                            context.getApplicationContext().unregisterReceiver(providersChangedReceiver);
                        } catch (IllegalArgumentException e) {
                            // It unregistered itself after a provider change
                        }
                    }
                    providersChangedReceiver = new GeofenceBroadcastReceiver();
                    context.getApplicationContext().registerReceiver(providersChangedReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
                }
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }
}
