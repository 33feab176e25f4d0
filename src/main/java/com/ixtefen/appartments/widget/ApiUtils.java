package com.ixtefen.appartments.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ixtefen.appartments.R;
import com.mobsandgeeks.saripaar.ValidationError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** This class provides API helper utilities */

public class ApiUtils {

    /**
     * Converts a datetime string value to a "yyyy-MM-dd" format
     * @param datetime The datetime as string in SQL format "yyyy-MM-dd HH:mm:ss"
     *
     * @return The date only formatted as "yyyy-MM-dd"
     */
    public static String formatDate(String datetime) {
        SimpleDateFormat sqlFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date date;
        try {
            date = sqlFormatter.parse(datetime);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }

        sqlFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return sqlFormatter.format(date);
    }

    /**
     * Builds a fully qualified URL for an API request
     * @param fileName The PHP file on the server e.g. login.php
     * @param context The activity context, e.g. from an activity
     *
     * @return A fully qualified URL as a String
     */
    public static String buildApiUrl(String fileName, Context context) {
        if (context == null)
            return "";

        String urlRoot = context.getString(R.string.server);

        return Uri.parse(urlRoot).buildUpon()
                .appendPath("estates_2")
                .appendPath(fileName)
                .build()
                .toString();
    }

    /**
     * Encodes a request parameter map as a parameter string
     * @param params The HashMap object to encode
     *
     * @return Encoded params string in the format a=1&b=2
     */
    public static String encodeParams(HashMap<String, String> params) {
        StringBuilder encodedParams = new StringBuilder("");
        try {
            if (params != null) {
                boolean initial = true;
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (initial) {
                        initial = false;
                    } else {
                        encodedParams.append("&");
                    }
                    encodedParams.append(entry.getKey());
                    encodedParams.append("=");
                    encodedParams.append(URLEncoder.encode(
                            entry.getValue(), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }

        return encodedParams.toString();
    }

    /**
     * Saves user information into application preferences
     * @param context The activity context
     * @param userId The user internal id
     * @param userName The user name as he typed
     * @param phone The phone as entered by the user
     * @param email The email as entered by the user
     * @param password The password typed
     * @param rememberMe True to remember the user on next application launch
     */
    private static void saveUserSession(Context context, int userId,
                                        String userName, String phone, String email, String password, boolean rememberMe) {
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor =
                preferences.edit();
        editor.putLong("user_id", userId);
        editor.putString("user_name", userName);
        editor.putString("user_phone", phone);
        editor.putString("user_email", email);

        if (rememberMe) {
            editor.putBoolean("auth_remember_me", true);
            if (phone != null && phone.length() != 0 && !phone.equalsIgnoreCase("null"))
                editor.putString("auth_user_name", phone);
            else
                editor.putString("auth_user_name", email);
            editor.putString("auth_password", password);
        } else {
            editor.putBoolean("auth_remember_me", false);
        }

        editor.apply();
    }

    /**
     * Shows form validation errors against the Views as set in the associated ValidationError objects
     * @param errors List of ValidationError objects
     * @param context Current activity context
     */
    public static void showValidationErrors(List<ValidationError> errors, Context context) {
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(context);

            // Display error messages ;)
            if (view instanceof EditText)
                ((EditText) view).setError(message);
        }
        Toast.makeText(context,
                context.getString(R.string.validation_failed_msg), Toast.LENGTH_LONG).show();
    }

    public static boolean saveUserFromJson(Context context, String password, JSONObject response, boolean rememberMe) {
        boolean isFetched = false;
        try {
            int userId = response.getInt("id");
            String userName = response.getString("name");
            String userPhone = response.getString("phone");
            String userEmail = response.getString("email");

            saveUserSession(context, userId, userName, userPhone, userEmail, password, rememberMe);
            isFetched = true;
        } catch (JSONException e) {
        }

        return  isFetched;
    }
}
