// Replacement for the location API of Google Play services (it talks only to Play services, which
// no machine here runs), answering from the platform LocationManager.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the device's geofences and follows the platform location (LocationManager updates): entering or
 * leaving one sends its PendingIntent the extras GeofencingEvent reads.
 */
public class GeofencingClient {
  /** The geofences and the updates watching them, kept for the process as the platform keeps them. */
  private static Watch watch;

  private final Context context;
  private final LocationManager manager;

  GeofencingClient(Context context, LocationManager manager) {
    this.context = context;
    this.manager = manager;
  }

  /** Fails with GEOFENCE_NOT_AVAILABLE when no platform provider is on. */
  public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
    // No count is checked, so this stub never fails with GEOFENCE_TOO_MANY_GEOFENCES or
    // GEOFENCE_TOO_MANY_PENDING_INTENTS, whereas Play services limits each app to 100 geofences
    // and 5 PendingIntents.
    if (!LocationServices.enabled(manager)) {
      return Tasks.forException(new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE)));
    }
    // The geofences live only in this static field, so they end with the app's process, whereas
    // Play services keeps registered geofences after the app's process has ended.
    if (watch == null) {
      watch = new Watch(context, manager);
    }
    Location here = LocationServices.lastKnown(manager);
    for (Geofence geofence : request.geofences) {
      Fence fence = new Fence(geofence, intent);
      watch.fences.put(geofence.getRequestId(), fence);
      fence.inside = here != null && geofence.contains(here);
      if (fence.inside && (request.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
        watch.report(fence, Geofence.GEOFENCE_TRANSITION_ENTER, here);
      }
    }
    return Tasks.forResult(null);
  }

  public Task<Void> removeGeofences(List<String> requestIds) {
    if (watch != null && watch.fences.keySet().removeAll(requestIds) && watch.fences.isEmpty()) {
      watch.stop();
    }
    return Tasks.forResult(null);
  }

  private static final class Fence {
    final Geofence geofence;
    final PendingIntent intent;
    final long expiresAt;
    boolean inside;

    Fence(Geofence geofence, PendingIntent intent) {
      this.geofence = geofence;
      this.intent = intent;
      expiresAt = geofence.expirationDuration == Geofence.NEVER_EXPIRE ? Long.MAX_VALUE
          : System.currentTimeMillis() + geofence.expirationDuration;
    }
  }

  private static final class Watch implements LocationListener {
    final Map<String, Fence> fences = new LinkedHashMap<>();
    private final Context context;
    private final LocationManager manager;

    Watch(Context context, LocationManager manager) {
      this.context = context;
      this.manager = manager;
      for (String provider : manager.getAllProviders()) {
        if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
          manager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
        }
      }
    }

    void stop() {
      manager.removeUpdates(this);
      watch = null;
    }

    @Override
    public void onLocationChanged(Location location) {
      for (Fence fence : new ArrayList<>(fences.values())) {
        if (System.currentTimeMillis() > fence.expiresAt) {
          fences.remove(fence.geofence.getRequestId());
        } else if (fence.geofence.contains(location) != fence.inside) {
          fence.inside = !fence.inside;
          report(fence, fence.inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT, location);
        }
      }
    }

    /** With no provider left on, the geofences are dropped and their PendingIntents get GEOFENCE_NOT_AVAILABLE. */
    @Override
    public void onProviderDisabled(String provider) {
      if (LocationServices.enabled(manager)) {
        return;
      }
      Set<PendingIntent> intents = new LinkedHashSet<>();
      for (Fence fence : fences.values()) {
        intents.add(fence.intent);
      }
      stop();
      for (PendingIntent intent : intents) {
        send(intent, new Intent().putExtra(GeofencingEvent.EXTRA_ERROR, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
      }
    }

    void report(Fence fence, int transition, Location location) {
      if ((fence.geofence.transitionTypes & transition) == 0) {
        return;
      }
      Parcel parcel = Parcel.obtain();
      fence.geofence.writeToParcel(parcel, 0);
      ArrayList<byte[]> geofences = new ArrayList<>();
      geofences.add(parcel.marshall());
      parcel.recycle();
      send(fence.intent, new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
          .putExtra(GeofencingEvent.EXTRA_GEOFENCES, geofences).putExtra(GeofencingEvent.EXTRA_LOCATION, location));
    }

    private void send(PendingIntent intent, Intent extras) {
      try {
        intent.send(context, 0, extras);
      } catch (PendingIntent.CanceledException e) {
        fences.values().removeIf(fence -> fence.intent.equals(intent));
      }
    }
  }
}
