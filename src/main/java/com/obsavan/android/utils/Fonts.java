/*
 * Maps a font name to a bundled typeface, and styles an activity's theme with the font chosen in
 * shared preferences. getFont returns null for any unknown name. Theme style changes reach only
 * views inflated after the call, so applyFont is meant to run before the layout is set.
 */
package com.obsavan.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.obsavan.android.ObsaVan;
import com.obsavan.android.R;

public class Fonts {

	public static Typeface getFont(@NonNull String fontName, Context context) {
		switch (fontName) {
			case "droidserif":
				return ResourcesCompat.getFont(context, R.font.droidserif);
			case "roboto":
				return ResourcesCompat.getFont(context, R.font.roboto);
			case "opensans":
				return ResourcesCompat.getFont(context, R.font.opensans);
			case "raleway":
				return ResourcesCompat.getFont(context, R.font.raleway);
			default:
				return null;
		}
	}

	public static void applyFont(Activity activity) {
		try {
			// Returns without doing anything if the activity, its theme or the app's shared
			// preferences are missing.
			if(activity == null || activity.getTheme() == null || ObsaVan.getSharedPreferences() == null)
				return;

			// check font
			String font = ObsaVan.getSharedPreferences().getString("settings_font_style", "none");

			// apply; each case falls through so the following styles are applied as well
			switch (font) {
				case "droidserif":
					// With applyStyle's force set to false, a later style only fills attributes
					// that are still unset, so the chosen font's style wins. For example, "roboto"
					// applies ThemeRoboto, and the OpenSans and Raleway styles then add only what
					// is missing.
					activity.getTheme().applyStyle(R.style.ThemeDroidSerif, false);
				case "roboto":
					activity.getTheme().applyStyle(R.style.ThemeRoboto, false);
				case "opensans":
					activity.getTheme().applyStyle(R.style.ThemeOpenSans, false);
				case "raleway":
					activity.getTheme().applyStyle(R.style.ThemeRaleway, false);
				default:
					break;
			}
		} catch (Exception e) {
			Utilities.handleException(e);
		}
	}

	public static void overrideTextSize(Context context, SharedPreferences preferences, View v) {
	}

}
