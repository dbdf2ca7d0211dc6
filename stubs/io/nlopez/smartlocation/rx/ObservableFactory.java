// Small replacement written for this project for the SmartLocation Rx bridge, which no registry
// serves.
package io.nlopez.smartlocation.rx;

import android.location.Location;
import io.nlopez.smartlocation.SmartLocation;
import io.reactivex.Observable;

/** RxJava 2 Observables over the SmartLocation library's controls. */
public final class ObservableFactory {
  private ObservableFactory() {
  }

  /** Starts location updates on subscription, emits each location and stops them when disposed. */
  public static Observable<Location> from(SmartLocation.LocationControl locationControl) {
    return Observable.create(emitter -> {
      emitter.setCancellable(locationControl::stop);
      locationControl.start(emitter::onNext);
    });
  }
}
