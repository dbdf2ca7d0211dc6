/*
 * Lets the user pick a map location and a radius for a location reminder, then hands both back in
 * the result Intent. onCreate takes the starting point from saved state or the launching Intent,
 * checks location settings, loads the map asynchronously and sets up place search. Once the map is
 * ready, the first step lets the user pan under a fixed pin, and next takes the camera centre as
 * the location. The second step shows the radius bar, and next then returns RESULT_OK. Callbacks
 * for the map, the last location and the settings dialog can arrive in any order, so each one
 * checks map or location for null.
 */
package com.obsavan.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obsavan.android.utils.GeofenceUtils;
import com.obsavan.android.utils.Utilities;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.util.Arrays;

public class NewLocationBasedReminderActivity extends BaseActivity implements OnMapReadyCallback {
    /**
     * Used as the key for the incoming extra, the saved state and the returned extra alike, so the
     * caller and this screen must agree on it.
     */
    public static String EXTRA_LAT_LNG = "EXTRA_LAT_LNG";

    /**
     * Key for the radius in both saved state and the result Intent.
     */
    public static String LOCATION_RADIUS = "LOCATION_RADIUS";
    /**
     * Zoom level applied on every camera move, including the reset at the radius step.
     */
    private static float DEFAULT_ZOOM = 15;

    @BindView(R.id.instructionTitle)
    TextView instructionTitle;
    @BindView(R.id.instructionSubtitle)
    TextView instructionSubtitle;
    @BindView(R.id.marker)
    ImageView marker;
    @BindView(R.id.radiusBar)
    SeekBar radiusBar;
    @BindView(R.id.radiusDescription)
    TextView radiusBarDescription;
    @BindView(R.id.next)
    Button next;

    /**
     * Null until it comes from saved state, the Intent, a place search, the last known location or
     * the camera centre.
     */
    private LatLng selectedLocation;
    /**
     * Holds 100 while the location step draws its preview; the radius step overwrites it from the
     * bar, where the smallest value is 200.
     */
    private double radius = 100.0;

    private FusedLocationProviderClient fusedLocationClient;
    /**
     * May stay null: last location can be unavailable even when permission is granted.
     */
    private Location mLastKnownLocation;
    /**
     * Null until onMapReady, which is why showReminderUpdate and centerCamera check it.
     */
    private GoogleMap map;

    /**
     * Fires for programmatic progress changes as well as drags, and each change redraws the
     * preview circle at the new radius.
     */
    private SeekBar.OnSeekBarChangeListener radiusBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            updateRadiusWithProgress(progress);
            showReminderUpdate();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_location_reminder);
        ButterKnife.bind(this);

        setToolbar(true);
        // Runs before the map exists, so a successful settings check can only store the last
        // location until onMapReady uses it.
        askGPSDialog();
        radiusBar.setOnSeekBarChangeListener(radiusBarChangeListener);

        // Places must be initialized once per process before the autocomplete fragment is used.
        if (!Places.isInitialized()) {
            Places.initialize(getApplicationContext(), Utilities.getKey());
        }

        // Saved state wins over the Intent extra, so a rotation keeps a location picked on this
        // screen instead of reverting to the caller's value.
        if (savedInstanceState != null && savedInstanceState.getParcelable(EXTRA_LAT_LNG) != null) {
            selectedLocation = savedInstanceState.getParcelable(EXTRA_LAT_LNG);
        } else {
            selectedLocation = getIntent().getParcelableExtra(EXTRA_LAT_LNG);
        }

        // Only saved state carries a radius; a fresh launch keeps the 100 default.
        if (savedInstanceState != null) {
            radius = savedInstanceState.getDouble(LOCATION_RADIUS, 100.0);
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // If this returns before the map is ready, the location is stored and centerCamera applies
        // it later in onMapReady.
        setCurrentLocation();


        // Step views stay hidden until onMapReady calls showConfigureLocationStep.
        instructionTitle.setVisibility(View.GONE);
        instructionSubtitle.setVisibility(View.GONE);
        radiusBar.setVisibility(View.GONE);

        // The layout must contain this map fragment, or the cast and getMapAsync fail.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        mapFragment.getMapAsync(this);
        setPlacesAutoComplete();

    }


    private void setPlacesAutoComplete() {
        AutocompleteSupportFragment autocompleteFragment = (AutocompleteSupportFragment)
                getSupportFragmentManager().findFragmentById(R.id.autocomplete_fragment);
        autocompleteFragment.setHint(Utilities.getString(R.string.enter_location));
        // Only these fields are requested, so a selected Place has an ID, name and location but
        // nothing more.
        autocompleteFragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.DISPLAY_NAME, Place.Field.LOCATION));
        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                if (place != null) {
                    // Moving the camera is what matters: the location step reads the camera centre
                    // when next is pressed, so pressing next keeps the searched place.
                    selectedLocation = place.getLocation();
                    centerCamera();
                }
            }

            @Override
            public void onError(Status status) {
                Utilities.log("Error " + status.getStatusMessage());
                Utilities.showMessage(NewLocationBasedReminderActivity.this, status.getStatusMessage());
            }
        });

    }

    /**
     * On success, the device settings already allow location, so the last location is fetched. A
     * resolvable failure opens the system dialog, whose answer comes back to onActivityResult
     * under request code 119. Other failures are not acted on.
     */
    protected void askGPSDialog() {
        try {
            Task<LocationSettingsResponse> task = GeofenceUtils.getLocationReqTask(this);

            task.addOnSuccessListener(this, (LocationSettingsResponse response) -> {
                setCurrentLocation();
            });

            task.addOnFailureListener(this, e -> {
                if (e instanceof ResolvableApiException) {
                    try {
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(
                                this,
                                119);
                    } catch (IntentSender.SendIntentException sendEx) {
                        // Ignore the error.
                    }
                }
            });

        } catch (Exception e) {
            // Catches failures while building or wiring the settings task, so the screen stays
            // open without the dialog.
            Utilities.handleException(e);
        }
    }

    private void setCurrentLocation()
    {
        // Either fine or coarse permission is enough; with neither, no location is fetched and no
        // permission is requested here.
        if ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED)
        ) {
            return;
        }

        Task<Location> locationResult = fusedLocationClient.getLastLocation();
        locationResult.addOnCompleteListener(this, task -> {
            if (task.isSuccessful()) {
                // getLastLocation can succeed with a null result, hence the null check below.
                mLastKnownLocation = task.getResult();

                // When the location arrives after the map, this moves the camera without setting
                // selectedLocation; the camera centre still becomes the pick when next is pressed.
                if (map != null && mLastKnownLocation != null) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLastKnownLocation.getLatitude(),
                            mLastKnownLocation.getLongitude()), DEFAULT_ZOOM));
                }
            }
        });

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        // Saves the current pick and radius so onCreate can restore them after recreation.
        savedInstanceState.putParcelable(EXTRA_LAT_LNG, selectedLocation);
        savedInstanceState.putDouble(LOCATION_RADIUS, radius);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 119 matches the request code passed to startResolutionForResult in askGPSDialog.
        switch (requestCode) {
            case (119):
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        setCurrentLocation();
                        break;
                    // Declining location settings closes the screen without setting a result, so
                    // the caller sees a cancellation.
                    case Activity.RESULT_CANCELED:
                        Utilities.showMessage(this, R.string.error_location);
                        finish();
                        break;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        googleMap.getUiSettings().setMapToolbarEnabled(false);

        // setMyLocationEnabled needs a location permission, so the blue dot is enabled only when
        // one is granted.
        if ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED)
        ) {
            map.setMyLocationEnabled(true);
        }

        // Must run before the first step so the pin starts over the chosen or current location.
        centerCamera();

        showConfigureLocationStep();

    }

    /**
     * Prefers an existing pick. Otherwise it adopts the last known location as the pick. If both
     * are null the camera stays where the map opened.
     */
    private void centerCamera() {
        if (map != null) {
            if (selectedLocation != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedLocation, DEFAULT_ZOOM));
            } else if (mLastKnownLocation != null) {
                selectedLocation = new LatLng(mLastKnownLocation.getLatitude(),
                        mLastKnownLocation.getLongitude());
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedLocation, DEFAULT_ZOOM));
            }
        }
    }


    private void showConfigureLocationStep() {
        // The pin overlay marks the camera centre, which is the point taken as the location.
        marker.setVisibility(View.VISIBLE);
        instructionTitle.setVisibility(View.VISIBLE);
        instructionSubtitle.setVisibility(View.VISIBLE);
        radiusBar.setVisibility(View.GONE);
        instructionTitle.setText(Utilities.getString(R.string.where_to_reminded));
        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (map != null) {

                    // The camera target at tap time becomes the location; the pin was only a
                    // visual guide.
                    selectedLocation = map.getCameraPosition().target;
                    showConfigureRadiusStep();
                } else {
                    Utilities.showMessageDialog(NewLocationBasedReminderActivity.this, R.string.error, R.string.location_not_found);
                }
            }
        });

        // Draws the preview with the current radius, which is 100 on a fresh launch.
        showReminderUpdate();
    }

    private void showReminderUpdate() {
        if (map == null) {
            return;
        }
        // Clearing first keeps a single reminder shape on the map instead of stacking one per
        // redraw.
        map.clear();
        GeofenceUtils.showLocationReminderInMap(this, map, selectedLocation, radius);

    }

    /**
     * Overload of Activity.setResult; returns the pick and radius under the same keys used for
     * input and saved state, then closes the screen.
     */
    private void setResult() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(EXTRA_LAT_LNG, selectedLocation);
        returnIntent.putExtra(LOCATION_RADIUS, radius);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    private void showConfigureRadiusStep() {
        // Hides the pin so only the drawn reminder marks the chosen point.
        marker.setVisibility(View.GONE);
        instructionTitle.setVisibility(View.VISIBLE);
        instructionSubtitle.setVisibility(View.GONE);
        radiusBar.setVisibility(View.VISIBLE);
        instructionTitle.setText(Utilities.getString(R.string.instruction_radius_description));
        // Replaces the first step's listener, so next now finishes instead of moving to another
        // step.
        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult();

            }
        });
        // The bar listener fires only on changes, so the radius is computed here from the bar's
        // current position before drawing.
        updateRadiusWithProgress(radiusBar.getProgress());
        // Called only from the first step's listener after its map null check, so map is set here.
        map.animateCamera(CameraUpdateFactory.zoomTo(DEFAULT_ZOOM));

        showReminderUpdate();

    }

    private void updateRadiusWithProgress(int progress) {
        radius = getRadius(progress);
    }


    /**
     * Maps progress linearly to radius with step 200 and minimum 200: progress 0 gives
     * (0+1)*100+100 = 200, and progress 5 gives (10+1)*100+100 = 1200.
     */
    private double getRadius(int progress) {
        return ((progress * 2d) + 1d) * 100d +100;
    }


}
