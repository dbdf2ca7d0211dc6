/*
 * Shows a color picker as a fragment added under a tag, and can later find that dialog by the same
 * tag to set its selection listener again. A listener is only set on a dialog that is already in
 * the fragment manager.
 */
package com.obsavan.android.utils;

import android.app.Activity;
import android.content.Context;

import com.obsavan.android.ui.ColorDialog;

public class ColorsUtil {
	/**
	 * Shows the color picker dialog.
	 */
	public static void showDialog(Context context, ColorDialog.OnColorSelectedListener listener, String tag, int color, int[] colors, int position) {
		ColorDialog dialog = ColorDialog.newInstance(color, colors, position);
		dialog.setOnColorSelectedListener(listener);
		// Nothing is shown when the context resolves to no activity.
		Activity activity = Utilities.resolveContext(context);
		if(activity != null)
			activity.getFragmentManager().beginTransaction().add(dialog, tag).commit();
	}

	public static void attach(Context context, ColorDialog.OnColorSelectedListener listener, String tag) {
		Activity activity = Utilities.resolveContext(context);
		if(activity != null) {
			// The cast expects a ColorDialog under this tag; when no fragment has the tag, no
			// listener is set.
			ColorDialog dialog = (ColorDialog) activity.getFragmentManager().findFragmentByTag(tag);
			if (dialog != null) dialog.setOnColorSelectedListener(listener);
		}
	}
}
