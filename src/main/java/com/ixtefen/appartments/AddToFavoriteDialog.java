/*
 * Lets the user confirm a name and phone number, then sends them with the user and offer ids as a
 * form-encoded POST to the add_to_favorite.php endpoint. newInstance packs the data into fragment
 * arguments, and onCreateDialog copies it into the fields and views. The continue button validates
 * the text and then calls submitFavorite. The response is parsed in handleResponse, or the error
 * listener runs, and either way the outcome is passed to the hosting activity through
 * FavoriteListener. handleResult then either saves the entered contact data or restores the button
 * so the user can retry.
 */
package com.ixtefen.appartments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.ixtefen.appartments.widget.ApiUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AddToFavoriteDialog extends DialogFragment {

    private EditText nameEditText, phoneEditText;
    private ProgressBar progressBar;
    private Button continueButton;
    /**
     * Both ids stay -1 until onCreateDialog reads them from the arguments, so without arguments
     * the body posts "-1" for each.
     */
    private long userId = -1, offerId = -1;

    /**
     * The hosting activity must implement this, because results are delivered by casting
     * getActivity(); any other activity throws ClassCastException once a response or error
     * arrives.
     */
    interface FavoriteListener {
        void onResult(boolean isFavoriteAdded);
    }

    /**
     * Use this instead of the constructor so the argument keys match the ones onCreateDialog
     * reads. Note that offerId comes before userId in the parameter list.
     */
    static AddToFavoriteDialog newInstance(String name, String
            phone, String email, long offerId, long userId) {
        AddToFavoriteDialog dialog = new AddToFavoriteDialog();

        // Supply the user and offer data as arguments.
        Bundle args = new Bundle();
        args.putString("user_name", name);
        args.putString("user_phone", phone);
        args.putString("user_email", email);
        args.putLong("user_id", userId);
        args.putLong("offer_id", offerId);
        dialog.setArguments(args);
        return dialog;
    }

    private void submitFavorite() {
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Runs on network or HTTP failures: shows a connection toast and reports false so
                // the caller can restore the form.
                Toast.makeText(getActivity(), R.string.connection_error, Toast.LENGTH_SHORT).show();
                ((FavoriteListener) getActivity()).onResult(false);
            }
        };

        // buildApiUrl returns an empty string when getActivity() is null, for example after the
        // fragment is detached.
        String apiUrl = ApiUtils.buildApiUrl("add_to_favorite.php", getActivity());

        JsonPostRequest postRequest = new JsonPostRequest(
                Request.Method.POST, apiUrl, null, successListener, errorListener) {

            // The body is built from the views when Volley asks for it, not when the request is
            // created, so it carries the trimmed text present at send time.
            @Override
            public byte[] getBody() {
                HashMap<String, String> params = new HashMap<>();
                params.put("user_name", nameEditText.getText().toString().trim());
                params.put("contact_phone", phoneEditText.getText().toString().trim());
                params.put("user_id", String.valueOf(userId));
                params.put("offer_id", String.valueOf(offerId));
                String paramsEncoded = ApiUtils.encodeParams(params);
                return paramsEncoded.getBytes();
            }

        };

        RequestQueueProvider.getInstance(getActivity()).getRequestQueue().add(postRequest);
    }

    /**
     * Maps the "status" field as follows: 1 means added and reports true, -1 shows the failure
     * message, and any other value shows the generic server error. For example, {"status":0}
     * toasts server_error_response and reports false. A missing or non-numeric status lands in the
     * catch block with the same outcome.
     */
    private void handleResponse(JSONObject response) {
        try {
            boolean isFavoriteAdded = false;
            int responseStatus = response.getInt("status");
            int message = R.string.server_error_response;
            if (responseStatus == 1) {
                message = R.string.add_to_favorite_success;
                isFavoriteAdded = true;
            } else if (responseStatus == -1) {
                message = R.string.add_to_favorite_failure;
            }
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            FavoriteListener callback = (FavoriteListener) getActivity();
            callback.onResult(isFavoriteAdded);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.server_error_response, Toast.LENGTH_SHORT).show();

            FavoriteListener callback = (FavoriteListener) getActivity();
            callback.onResult(false);
        }
    }

    /**
     * On success, stores the trimmed name and phone under the same preference keys
     * ApiUtils.saveUserSession uses. On failure, hides the progress bar and shows the button
     * again. The views must already exist, so call this only after onCreateDialog.
     */
    void handleResult(boolean isFavoriteAdded) {
        if (isFavoriteAdded) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("user_name", nameEditText.getText().toString().trim());
            editor.putString("user_phone", phoneEditText.getText().toString().trim());
            editor.apply();

        } else {
            progressBar.setVisibility(View.INVISIBLE);
            continueButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflate and set the layout for the dialog
        View dialogView = View.inflate(getActivity(), R.layout.add_to_favorite_confirm_data, null);
        nameEditText = dialogView.findViewById(R.id.user_name_et);
        phoneEditText = dialogView.findViewById(R.id.phone_value);

        Bundle args = getArguments();
        if (args != null) {
            String name = args.getString("user_name");
            String phone = args.getString("user_phone");

            userId = args.getLong("user_id");
            offerId = args.getLong("offer_id");

            // The literal text "null" in any letter case is treated as no name; the phone gets no
            // such check.
            if (name != null && !name.equalsIgnoreCase("null"))
                nameEditText.setText(name);

            phoneEditText.setText(phone);
        }

        progressBar = dialogView.findViewById(R.id.fav_progress_bar);
        continueButton = dialogView.findViewById(R.id.continue_add_to_favorite);
        // Only the first failing check shows an error, in the order name then phone. For example,
        // name "Al" gets the invalid-field error and the phone is not checked. Lengths include
        // surrounding spaces, which getBody trims.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String invalidData = getString(R.string.add_product_invalid_field);
                String emptyNameValue = getString(R.string.add_product_empty_field);

                int nameLen = nameEditText.getText().toString().length();
                int phoneLen = phoneEditText.getText().toString().length();

                if (nameLen == 0) {
                    nameEditText.setError(emptyNameValue);
                } else if (nameLen < 3) {
                    nameEditText.setError(invalidData);
                } else if (phoneLen == 0) {
                    phoneEditText.setError(getString(R.string.add_product_empty_field));
                } else if (phoneLen < 3) {
                    phoneEditText.setError(invalidData);
                } else {
                    // Submit the form to the server
                    progressBar.setVisibility(View.VISIBLE);
                    // Hiding the button stops a second tap from queuing another request while one
                    // is pending.
                    continueButton.setVisibility(View.INVISIBLE);
                    submitFavorite();
                }
            }
        });

        builder.setView(dialogView);
        return builder.create();
    }
}
