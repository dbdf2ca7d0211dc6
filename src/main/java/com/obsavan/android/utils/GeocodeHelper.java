/*
 * Wraps device location and geocoding behind static calls that report through
 * OnGeoUtilResultListener. getLocation checks that the GPS provider is on, asks SmartLocation for
 * a single fix and hands it to the listener, and stop ends both location and geocoding requests.
 * Reverse lookup comes in a blocking form built on the platform Geocoder and a callback form
 * through SmartLocation, and forward lookup goes from text to coordinates through SmartLocation.
 * autocomplete fetches place descriptions from the Places autocomplete web service, and
 * areCoordinates tells whether search text is already a latitude, longitude pair.
 */
package com.obsavan.android.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.text.TextUtils;

import com.obsavan.android.ObsaVan;
import com.obsavan.android.helpers.GeoCodeProviderFactory;
import com.obsavan.android.models.listeners.OnGeoUtilResultListener;

import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.geocoding.utils.LocationAddress;
import io.nlopez.smartlocation.location.config.LocationParams;
import io.nlopez.smartlocation.rx.ObservableFactory;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocodeHelper implements LocationListener {
    /**
     * Reassigned on each checkGPSEnabled call and read only there, so it holds the last
     * LocationManager fetched from the application context.
     */
    private static LocationManager locationManager;

    public static void getLocation(OnGeoUtilResultListener onGeoUtilResultListener) {
        if (!checkGPSEnabled()) {
            onGeoUtilResultListener.onLocationUnavailable("GPS is disabled.");
            return;
        }
        // oneFix makes the source deliver a single location; the provider comes from
        // GeoCodeProviderFactory with the LocationParams.NAVIGATION preset.
        Observable<Location> locationObservable
                = ObservableFactory.from(SmartLocation.with(ObsaVan.getAppContext()).location(GeoCodeProviderFactory.getProvider(ObsaVan.getAppContext())).config(LocationParams.NAVIGATION).oneFix());
        locationObservable.subscribe(new Observer<Location>() {
            // Kept from onSubscribe so the first location or error can end the subscription.
            Disposable disposable;

            @Override
            public void onSubscribe(Disposable d) {
                this.disposable = d;
            }

            @Override
            public void onNext(Location location) {
                onGeoUtilResultListener.onLocationRetrieved(location);
                // Disposing after the first value stops further deliveries, so the listener hears
                // about one location per call.
                if (disposable != null && !disposable.isDisposed()) {
                    disposable.dispose();
                }
            }

            @Override
            public void onError(Throwable e) {
                // The error itself is dropped; the listener only learns that no location is
                // available.
                onGeoUtilResultListener.onLocationUnavailable();
                if (disposable != null && !disposable.isDisposed()) {
                    disposable.dispose();
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Only the GPS provider counts: with just network location on this returns false, and
     * getLocation then reports GPS as disabled.
     */
    public static boolean checkGPSEnabled() {
        locationManager = (LocationManager) ObsaVan.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static void stop() {
        SmartLocation.with(ObsaVan.getAppContext()).location().stop();
        if (android.location.Geocoder.isPresent()) {
            SmartLocation.with(ObsaVan.getAppContext()).geocoding().stop();
        }
    }

    /**
     * Blocks while the Geocoder looks up one address, so it belongs off the main thread. Returns
     * an empty string when no geocoder exists, nothing is found or any exception is thrown.
     */
    public static String getAddressFromCoordinates(Context context, double latitude, double longitude) {
        String addressText = "";
        try {
            if (!android.location.Geocoder.isPresent()) return "";
            android.location.Geocoder geocoder = new android.location.Geocoder(context, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses.size() > 0) {
                Address address = addresses.get(0);
                if (address != null) {
                    // All six parts are joined even when blank, since defaultString turns a null
                    // part into an empty string; a null locality gives text shaped like "line,
                    // street, , region, code, country".
                    addressText = String.join(", "
                            , StringUtils.defaultString(address.getAddressLine(0))
                            , StringUtils.defaultString(address.getThoroughfare())
                            , StringUtils.defaultString(address.getLocality())
                            , StringUtils.defaultString(address.getAdminArea())
                            , StringUtils.defaultString(address.getPostalCode())
                            , StringUtils.defaultString(address.getCountryName()));
                }
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
        return addressText;
    }

    /**
     * Delivers an empty string when no geocoder exists, the first result's first address line when
     * the reverse lookup finds something, and null when it finds nothing.
     */
    public static void getAddressFromCoordinates(Location latLng, OnGeoUtilResultListener listener) {
        if (!android.location.Geocoder.isPresent()) {
            listener.onAddressResolved("");
        } else {
            try {
                SmartLocation.with(ObsaVan.getAppContext()).geocoding().reverse(latLng, (location, list) -> {
                    String address = null;
                    if (list.size() > 0) {
                        address = list.get(0).getAddressLine(0);
                    }
                    listener.onAddressResolved(address);
                });
            } catch (Exception e) {
                // An IllegalStateException is swallowed without reporting. On any exception the
                // listener receives null.
                if (!(e instanceof IllegalStateException)) {
                    Utilities.handleException(e);
                }
                listener.onAddressResolved(null);
            }
        }
    }

    public static void getCoordinatesFromAddress(String address, OnGeoUtilResultListener listener) {
        // The listener is called only when at least one place is found, with the first place's
        // location and the searched text; an empty result produces no callback.
        SmartLocation.with(ObsaVan.getAppContext()).geocoding().direct(address, (direction, list) -> {
            if (list.size() > 0) listener.onCoordinatesResolved(list.get(0).getLocation(), address);
        });
    }

    /**
     * Blocks on a network round trip. Returns an empty list when no key is configured, null on a
     * URL or network error, and otherwise each prediction's description in response order.
     */
    @SuppressWarnings("ConstantConditions")
    public static List<String> autocomplete(String input) {
        HttpURLConnection conn = null;
        InputStreamReader in = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            String key = Utilities.getKey();
            if (TextUtils.isEmpty(key)) {
                return Collections.emptyList();
            }
            URL url = new URL("https://maps.googleapis.com/maps/api/place/autocomplete/json?key=" + key +
                    "&input=" + URLEncoder.encode(input, "utf8"));
            conn = (HttpURLConnection) url.openConnection();
            in = new InputStreamReader(conn.getInputStream());

            // Load the results into a StringBuilder
            int read;
            char[] buff = new char[1024];
            // Reads the whole body in 1024-character chunks; read returns -1 at end of stream.
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            Utilities.handleException(e);
            return null;
        } catch (IOException e) {
            Utilities.handleException(e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Utilities.handleException(e);
                }
            }
        }
        // Create a JSON object hierarchy from the results
        List<String> resultList = null;
        // If the body is not valid JSON or lacks predictions, the error is logged and null is
        // returned; if one prediction is malformed, the list holds the descriptions read before
        // it.
        try {
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");
            // Extract the Place descriptions from the results
            resultList = new ArrayList<>(predsJsonArray.length());
            for (int i = 0; i < predsJsonArray.length(); i++) {
                resultList.add(predsJsonArray.getJSONObject(i).getString("description"));
            }
            return resultList;
        } catch (JSONException e) {
            Utilities.handleException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    new StringBuilder().append("Can't close ").append(in);
                }
            }
        }
        return resultList;
    }

    /**
     * The whole string must be a latitude from -90 to 90 and a longitude from -180 to 180, each
     * with optional sign and decimals, split by a comma and optional spaces. "-12.23, 13.02"
     * passes, while "90.5, 10" fails because 90 may only be followed by zeros.
     */
    public static boolean areCoordinates(String searchText) {
        //012.23, -12.02 or -12.23, 13.02
        Pattern p = Pattern.compile("^[-+]?([1-8]?\\d(\\.\\d+)?|90(\\.0+)?),\\s*[-+]?(180(\\.0+)?|((1[0-7]\\d)|([1-9]?\\d))(\\.\\d+)?)$");
        Matcher m = p.matcher(searchText);
        return m.matches();
    }

    /**
     * Empty, so any location update delivered to an instance is ignored.
     */
    @Override
    public void onLocationChanged(Location location) {
    }
}
