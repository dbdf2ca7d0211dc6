/*
 * Sets a view's opacity, doing nothing when the view is null.
 */
package com.obsavan.android.utils;

import android.view.View;

public class AlphaManager {

	public static void setAlpha(View view, float alpha) {
		if(view != null) {
			view.setAlpha(alpha);
		}
	}
}
