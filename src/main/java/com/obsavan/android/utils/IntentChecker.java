package com.obsavan.android.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Static checks on intents before they are started or handled.
 */
public class IntentChecker {
    /**
     * Checks if an intent can be handled.
     *
     * @param intent           Intent object
     * @param requiredFeatures Features which the device must support to receive the target intent.
     *                         Set <code>null</code> when not required to lookup any supports.
     * @return <code>true</code> when available
     */
    public static boolean isAvailable(Context context, Intent intent,
                                      String[] requiredFeatures) {
        final PackageManager pm = context.getPackageManager();
        // Only activities that accept CATEGORY_DEFAULT count, as startActivity needs for an
        // implicit intent.
        boolean available = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;

        if (null != requiredFeatures) {
            for (String feature : requiredFeatures) {
                // Every listed feature must be present. An empty array leaves only the resolution
                // check.
                available = available && pm.hasSystemFeature(feature);
            }
        }
        return available;
    }

    /**
     * Returns <code>true</code> if the specified intent contains an action that matches the
     * specified action.
     *
     * @param intent The Intent that was used to start the Activity.
     * @param action The possible action you want to compare to the Intent's action.
     */
    public static boolean checkAction(Intent intent, String action) {
        // Called on action, so a null action throws, while a null intent action gives false.
        return action.equals(intent.getAction());
    }

    /**
     * Returns <code>true</code> if the specified intent contains an action that matches any
     * of the specified possible actions.
     *
     * @param intent  The Intent that was used to start the Activity.
     * @param actions Possible actions that you want to compare to the Intent's action.
     */
    public static boolean checkAction(Intent intent, String... actions) {
        // An empty actions array gives false.
        for (String action : actions) {
            if (checkAction(intent, action)) {
                return true;
            }
        }
        return false;
    }
}
