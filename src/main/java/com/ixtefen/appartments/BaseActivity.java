/*
 * Wraps every subclass's base context with the saved locale, so its resources and strings follow
 * the stored language.
 */
package com.ixtefen.appartments;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.ixtefen.appartments.widget.LocaleHelper;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applySavedLocale(newBase));
    }
}
