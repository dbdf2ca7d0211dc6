/*
 * Reports whether the active network is connected, and returns false when there is no active
 * network at all.
 */
package com.obsavan.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;

public class ConnectionManager {
	public static boolean internetAvailable(Context applicationContext) {
		ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		if(cm.getActiveNetworkInfo() != null)
			return cm.getActiveNetworkInfo().isConnected();
		else return false;
	}

}
