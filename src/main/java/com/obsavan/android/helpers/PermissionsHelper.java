/*
 * Asks the user for one runtime permission at a time and reports success through
 * OnPermissionRequestedListener, with one variant tied to an activity and one tied to a fragment.
 * Each public requestPermission calls onPermissionGranted at once when the permission is already
 * held. Otherwise it first shows an explanation snackbar when the system says a rationale is due,
 * then requests through RxPermissions. A denial never reaches the listener; it shows an indefinite
 * snackbar whose action either asks again or, when no rationale is due anymore, opens this app's
 * system settings page.
 */
package com.obsavan.android.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obsavan.android.ObsaVan;
import com.obsavan.android.R;
import com.obsavan.android.models.listeners.OnPermissionRequestedListener;
import com.google.android.material.snackbar.Snackbar;
import com.tbruyelle.rxpermissions2.RxPermissions;

import org.apache.commons.lang3.StringUtils;

public class PermissionsHelper {

    /**
     * Plain check with no API 33 exception, so it can report WRITE_EXTERNAL_STORAGE as missing
     * where requestPermission would treat it as granted.
     */
    public static boolean isPermissionGranted(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, String permission, int permissionExplanation,
                                         View snackbarMessagePlace, OnPermissionRequestedListener listener) {

        // WRITE_EXTERNAL_STORAGE is treated as granted on API 33 and above.
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
                && !(StringUtils.equalsIgnoreCase(permission, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && Build.VERSION.SDK_INT >= 33)) {

            // When a rationale is due, the request waits until the user taps the snackbar action;
            // otherwise the system dialog is asked for at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                Snackbar.make(snackbarMessagePlace, permissionExplanation, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.grant_access,
                                v -> PermissionsHelper.requestPermissionExecute(activity, permission,
                                        listener, snackbarMessagePlace, permissionExplanation))
                        .show();
            } else {
                PermissionsHelper.requestPermissionExecute(activity, permission,
                        listener, snackbarMessagePlace, permissionExplanation);
            }
        } else {
            // Callers get the same callback whether the permission was held or skipped by the API
            // 33 rule.
            listener.onPermissionGranted();
        }
    }

    private static void requestPermissionExecute(Activity activity, String permission,
                                                 OnPermissionRequestedListener listener,
                                                 View snackbarMessagePlace, int permissionExplanation) {
        // The cast requires activity to be a FragmentActivity; any other Activity throws
        // ClassCastException here.
        RxPermissions rxPermissions = new RxPermissions((FragmentActivity) activity);

        rxPermissions
                .request(permission)
                .subscribe(granted -> {
                    if (granted) {
                        listener.onPermissionGranted();
                    } else {
                        // Oups permission denied
                        // handle permission request denied
                        Snackbar.make(snackbarMessagePlace, permissionExplanation, Snackbar.LENGTH_INDEFINITE)
                                .setAction(R.string.grant_access,
                                        v -> {
                                            // After a denial, a false rationale result usually
                                            // means the user blocked further dialogs, so asking
                                            // again would show nothing and the settings page is
                                            // the only route left. While it is true, each tap
                                            // re-requests, and a further denial builds a new
                                            // snackbar, repeating until granted.
                                            if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                                                requestPermissionExecute(activity, permission,
                                                        listener, snackbarMessagePlace, permissionExplanation);
                                            } else {
                                                // The application context is used, so the settings
                                                // intent needs FLAG_ACTIVITY_NEW_TASK, which
                                                // openSettingsScreen adds.
                                                Context context = ObsaVan.getInstance();
                                                // open settings screen to allow app settings
                                                openSettingsScreen(context);
                                            }
                        }).show();
                    }
                });
    }

    /**
     * Open devices App settings screen and allow user to change app settings
     */
    public static void openSettingsScreen(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Required when context is not an activity, as with the application instance passed from
        // the denial handlers.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A "package:" URI with this app's package name points the details screen at this app.
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }


    /**
     * Fragment variant: the activity is used only for the permission and rationale checks, while
     * the request and later denial handling go through the fragment.
     */
    public static void requestPermission(Fragment fragment, Activity activity, String permission,
                                         int permissionExplanation, View snackbarMessagePlace,
                                         OnPermissionRequestedListener listener) {

        // With no activity there is nothing to check against; the call returns without notifying
        // the listener.
        if(activity == null) return;

        // WRITE_EXTERNAL_STORAGE is treated as granted on API 33 and above.
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
                && !(StringUtils.equalsIgnoreCase(permission, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && Build.VERSION.SDK_INT >= 33)) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                Snackbar.make(snackbarMessagePlace, permissionExplanation, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.grant_access, v -> {
                            // Request permission
                            PermissionsHelper.requestPermissionExecute(fragment, permission,
                                    listener, snackbarMessagePlace, permissionExplanation);
                        })
                        .show();
            } else {
                // Request permission
                PermissionsHelper.requestPermissionExecute(fragment, permission,
                        listener, snackbarMessagePlace, permissionExplanation);
            }
        } else {
            listener.onPermissionGranted();
        }
    }

    private static void requestPermissionExecute(Fragment fragment, String permission,
                                                 OnPermissionRequestedListener listener,
                                                 View snackbarMessagePlace, int permissionExplanation) {
        RxPermissions rxPermissions = new RxPermissions(fragment);

        rxPermissions
                .request(permission)
                .subscribe(granted -> {
                    if (granted) {
                        listener.onPermissionGranted();
                    } else if(fragment != null && fragment.getActivity() != null) {
                        // Oups permission denied
                        // handle permission request denied
                        Snackbar.make(snackbarMessagePlace, permissionExplanation, Snackbar.LENGTH_INDEFINITE)
                                .setAction(R.string.grant_access,
                                        v -> {
                                            // Same choice as the activity variant: re-request
                                            // while a rationale is due, otherwise open settings.
                                            if(ActivityCompat.shouldShowRequestPermissionRationale(fragment.getActivity(), permission)) {
                                                requestPermissionExecute(fragment, permission,
                                                        listener, snackbarMessagePlace, permissionExplanation);
                                            } else {
                                                Context context = ObsaVan.getInstance();
                                                // open settings screen to allow app settings
                                                openSettingsScreen(context);
                                            }
                                        }).show();
                    }
                });
    }

}
