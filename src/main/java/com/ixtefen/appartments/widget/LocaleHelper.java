package com.ixtefen.appartments.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * This class is responsible for applying and persisting the application locale.
 */
public class LocaleHelper {

    private static final String SELECTED_LANGUAGE = "Locale.Helper.Selected.Language";

    /**
     * Applies the saved language if such exists, otherwise the device language
     * @param context The context to apply on
     * @return The app context with the updated resources information
     */
    public static Context applySavedLocale(Context context) {
        String defaultLanguage = Locale.getDefault().getLanguage();
        String language = getSavedLanguage(context, defaultLanguage);

        return updateResources(context, language);
    }

    /**
     * Gets the current locale value from application settings
     * @param context The context to active application wide settings from
     * @param defaultValue The value to use when the locale is not selected
     * @return The current application locale value such "ar", "en"
     */
    private static String getSavedLanguage(Context context, String defaultValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getString(SELECTED_LANGUAGE, defaultValue);
    }

    /**
     * Applies the saved language, falling back to the given one when none is saved
     * @param context The context to apply on
     * @param newLanguage The language to use when no language is saved
     * @return The context with the updated resources information
     */
    public static Context setLocale(Context context, String newLanguage) {
        String currentLanguage = getSavedLanguage(context, newLanguage);
        return updateResources(context, currentLanguage);
    }

    private static void persistLanguage(Context context, String language) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SELECTED_LANGUAGE, language);
        editor.apply();
    }

    public static Context updateResources(Context context, String language) {
        persistLanguage(context, language);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return updateLocaleApi24(context, language);
        }

        return updateLocaleLegacy(context, language);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context updateLocaleApi24(Context context, String language) {
        Configuration configuration = context.getResources().getConfiguration();
        Locale locale = new Locale(language);

        Locale.setDefault(locale);
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        return context.createConfigurationContext(configuration);
    }

    private static Context updateLocaleLegacy(Context context, String locale) {
        Locale newLocale = new Locale(locale);
        Locale.setDefault(newLocale);
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.locale = newLocale;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLayoutDirection(newLocale);
        }
        resources.updateConfiguration(config, resources.getDisplayMetrics());

        return context;
    }


}
