/*
 * At application context attach, records the device's default language in GlobalState, then
 * applies the saved language_key locale, or that default when none is saved.
 */
package com.ixtefen.appartments;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixtefen.appartments.widget.GlobalState;
import com.ixtefen.appartments.widget.LocaleHelper;

import java.util.Locale;

public class MyApplication extends Application{

	@Override
	protected void attachBaseContext(Context base) {
		// Captured before the locale is applied; applyFilterToggleIcon falls back to this default
		// too.
		GlobalState.defaultLanguage = Locale.getDefault().getLanguage();

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(base);
		super.attachBaseContext(LocaleHelper.setLocale(base,
				preferences.getString("language_key", GlobalState.defaultLanguage)));
	}


}
