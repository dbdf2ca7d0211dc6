/*
 * Chooses the app's locale from the "settings_language" preference or an explicit language, stores
 * that choice back, and returns a context whose configuration carries the locale and the selected
 * font scale. updateLanguage resolves the locale and hands it to setLocale, which makes it the JVM
 * default before building the new context, so a later getCurrentLanguage falls back to that same
 * locale. updateContextConfigFromContext copies a prepared configuration onto another context's
 * resources.
 */
package com.obsavan.android.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.obsavan.android.ObsaVan;
import com.obsavan.android.utils.Utilities;

import java.util.Locale;

public class LanguageHelper {

    public static Context updateLanguage(Context context, String language) {
        return updateLanguage(context, language, false);
    }

    public static Context updateLanguage(Context context, String language, boolean commit) {

        SharedPreferences sharedPreferences = ObsaVan.getSharedPreferences();

        String lang = sharedPreferences.getString("settings_language", "");
        Locale newLocale = null;
        // The three branches cover every combination of stored value and argument, so newLocale is
        // never null. With nothing stored and no argument, the device default is saved (for
        // example "en_US"). An argument wins and is saved. Otherwise the stored value is reused
        // without saving.
        if (TextUtils.isEmpty(lang) && language == null) {
            newLocale = Locale.getDefault();
            // commit writes the preference synchronously, for callers that need it on disk before
            // continuing; apply writes in the background.
            if (commit) {
                sharedPreferences.edit().putString("settings_language", newLocale.toString()).commit();
            } else {
                sharedPreferences.edit().putString("settings_language", newLocale.toString()).apply();
            }
        } else if (language != null) {
            newLocale = getLocale(language);
            if (commit) {
                sharedPreferences.edit().putString("settings_language", language).commit();
            } else {
                sharedPreferences.edit().putString("settings_language", language).apply();
            }
        } else if (!TextUtils.isEmpty(lang)) {
            newLocale = getLocale(lang);
        }
        return setLocale(context, newLocale);
    }

    public static String getCurrentLanguage(Context context) {

        try {
            String currentLanguage = ObsaVan.getSharedPreferences().getString("settings_language", "");
            if (TextUtils.isEmpty(currentLanguage)) {
                Locale locale = Locale.getDefault();
                currentLanguage = locale.toString();
            }

            if (!TextUtils.isEmpty(currentLanguage)) {
                return currentLanguage;
            }

        } catch (Exception e) {
            // fall back to an empty language
        }
        return "";
    }

    public static void updateContextConfigFromContext(Context contextFrom, Context contextTo) {
        try {
            if (contextFrom.getResources() != null && contextFrom.getResources().getConfiguration() != null
                    && contextTo.getResources() != null && contextFrom.getResources().getDisplayMetrics() != null) {
                Configuration configuration = new Configuration(contextFrom.getResources().getConfiguration());
                // The night mode AppCompat gave the activity stays (the language's context has the application's)
                configuration.uiMode = contextTo.getResources().getConfiguration().uiMode;
                contextTo.getResources().updateConfiguration(configuration,
                        contextFrom.getResources().getDisplayMetrics());
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }


    private static Context setLocale(Context context, Locale newLocale) {
        return updateResources(context, newLocale);
    }

    private static Context updateResources(Context context, Locale locale) {
        Locale.setDefault(locale);
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        // Font scale is reapplied here so a language change keeps the user's text size.
        configuration.fontScale = ObsaVan.getSelectedTextSize(context);
        return context.createConfigurationContext(configuration);
    }

    private static Locale getLocale(String lang) {

        // Stored values use Locale.toString form: "pt_BR" becomes language "pt" and country "BR",
        // while "fr" becomes a language-only locale; anything after a second underscore is
        // dropped.
        if (lang.contains("_")) {
            String[] parts = lang.split("_");
            return new Locale(parts[0], parts[1]);
        } else {
            return new Locale(lang);
        }

    }
}
