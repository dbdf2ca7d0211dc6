/*
 * After the device boots, it refreshes the app widgets and reschedules both alarm work and
 * location work, using the best available application context. Other actions are ignored, and any
 * exception is passed to Utilities.handleException.
 */
package com.obsavan.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obsavan.android.BaseActivity;
import com.obsavan.android.ObsaVan;
import com.obsavan.android.utils.GeofenceUtils;
import com.obsavan.android.utils.Utilities;

public class BootCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            // If the intent has no action, the call throws and the catch block below handles it.
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                Utilities.log("Received Boot Complete");

                // Notify App Widget
                BaseActivity.notifyAppWidgets(context);

                // Prefers ObsaVan's app context, then the receiver context's application context,
                // then the receiver context itself.
                Context applicationContext = context;
                if (ObsaVan.getAppContext() != null) {
                    applicationContext = ObsaVan.getAppContext();
                } else if (context.getApplicationContext() != null) {
                    applicationContext = context.getApplicationContext();
                }

                if (applicationContext != null) {
                    Utilities.log("Scheduled Boot Complete Receiver");
                    // Alarm work is scheduled before location work. If the first call throws, the
                    // second is skipped and the catch block handles the error.
                    ObsaVan.scheduleAlarmWork(applicationContext);
                    GeofenceUtils.scheduleLocationWork(applicationContext);
                }
            }

        } catch (Exception e) {
            Utilities.handleException(e);

        }

    }

}
