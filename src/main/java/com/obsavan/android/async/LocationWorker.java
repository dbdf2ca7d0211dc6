/*
 * Runs as a WorkManager job that checks location-based reminders. It loads notes whose location
 * reminder has not fired and, only if there are some and a coarse or fine location permission is
 * granted, reads the device's last known location from the fused provider. With both a location
 * and notes it hands them to GeofenceUtils, and it clears the stored location when the run ends.
 */
package com.obsavan.android.async;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.Note;
import com.obsavan.android.utils.GeofenceUtils;
import com.obsavan.android.utils.Utilities;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class LocationWorker extends Worker {
    private Context context;

    private FusedLocationProviderClient fusedLocationClient;
    private Location lastLocation;

    public LocationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            Utilities.log("Location Worker doing work");

            List<Note> notes = null;
            // Errors while loading notes or the location are reported but do not fail the work;
            // the run then just skips triggering.
            try {
                notes = DbHelper.getInstance().getNotesWithLocationBasedReminderNotFired();
                if (notes != null && !notes.isEmpty()) {
                    // Check if ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission are granted
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
                        // Tasks.await blocks, which is allowed because doWork runs on a background
                        // thread; the last location may be null if the device has none.
                        lastLocation = Tasks.await(fusedLocationClient.getLastLocation());
                    }
                }
            } catch (Exception e) {
                Utilities.handleException(e);
            }

            // Trigger location based reminders
            if (lastLocation != null && notes != null && !notes.isEmpty()) {
                GeofenceUtils.handleNetworkProviderAvailabilityWithLastLocation(context, lastLocation, notes);
            }
            // Success is returned even when nothing was triggered, such as when there are no notes
            // or no permission.
            return Result.success();
        } catch (Exception e) {
            Utilities.handleException(e);
            return Result.failure();
        } finally {
            // Cleared in finally so a location from one run is never reused by a later run on the
            // same instance.
            lastLocation = null;
        }
    }
}
