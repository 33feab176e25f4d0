/*
 * Shows a phone number or e-mail address given at creation, asks for a user name and password, and
 * posts them with that address to the "signup.php" API through the shared Volley request queue.
 * newInstance stores the address in the arguments, and onCreateDialog reads it back, binds the
 * views and wires the continue button. A valid click swaps the button for the progress bar and
 * calls submitSignUp. Its listeners restore the button and pass the reply to handleSignInResponse,
 * which saves the user and opens MainActivity on success. All view fields are assigned in
 * onCreateDialog, so the request and reply code relies on it having run first.
 */
package com.ixtefen.appartments.signin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.ixtefen.appartments.JsonPostRequest;
import com.ixtefen.appartments.MainActivity;
import com.ixtefen.appartments.R;
import com.ixtefen.appartments.RequestQueueProvider;
import com.ixtefen.appartments.widget.ApiUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInDialog extends DialogFragment {

    /**
     * The progress bar and continue button swap visibility, so only one of them shows while a
     * request is pending.
     */
    ProgressBar progressBar;
    Button continueButton;
    EditText userNameField;
    EditText passwordField;
    /**
     * Holds the address from the arguments; its text is read back in getBody and sent as "phone"
     * in either mode.
     */
    TextView phoneEmailLabel;
    /**
     * Its state is read when the reply arrives and passed to ApiUtils.saveUserFromJson.
     */
    private CheckBox rememberMeCheck;

    private final static String logTag = SignInDialog.class.getSimpleName();

    /**
     * Only the matching value is stored: "phone_key" from phoneNumber, or "email_key" from
     * emailAddress. onCreateDialog takes the mode from the stored key.
     */
    static SignInDialog newInstance(boolean usePhone, String phoneNumber, String emailAddress) {
        SignInDialog frag = new SignInDialog();
        Bundle args = new Bundle();
        // The key is stored even when the value is null, so containsKey in onCreateDialog still
        // selects the mode.
        if (usePhone)
            args.putString("phone_key", phoneNumber);
        else
            args.putString("email_key", emailAddress);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Status 1 with "user_info" signs the user in, -2 shows the duplicate-phone message, and any
     * other status shows the sign-in failure. Missing keys give the server-error message. A toast
     * follows every outcome while the dialog is attached.
     */
    private void handleSignInResponse(JSONObject response) {
        if (getActivity() == null)
            return; // dismissed before the reply came
        int message;
        try {
            int status = response.getInt("status");
            if (status == 1) {
               JSONObject userInfo = response.getJSONObject("user_info");
                // The password comes from the field when the reply is handled, not from the value
                // that was sent.
                if (ApiUtils.saveUserFromJson(getActivity(), passwordField.getText().toString(),
                        userInfo, rememberMeCheck.isChecked())) {
                    message = R.string.sign_up_success;
                    // The dialog is dismissed before MainActivity starts and the host activity
                    // finishes.
                    dismiss();
                    startActivity(new Intent(getActivity(), MainActivity.class));
                    getActivity().finish();
                }
                else
                    message = R.string.sign_up_failure;

            } else if (status == -2)
                message = R.string.sign_up_fail_duplicate_phone;
            else
                message = R.string.sign_in_failure;
        } catch (JSONException e) {
            message = R.string.server_error_response;
        }
        Toast.makeText(getActivity(), message , Toast.LENGTH_SHORT).show();
    }

    private void submitSignUp() {
        String url = ApiUtils.buildApiUrl("signup.php", getActivity());

        // The body comes from the getBody override below, not from the null argument.
        JsonPostRequest jsObjRequest = new JsonPostRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Both listeners restore the button first, so the user can retry after any
                        // outcome.
                        continueButton.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                        handleSignInResponse(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(logTag, "error=" + error.getMessage());
                continueButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                // The toast is skipped once the dialog is detached, as in handleSignInResponse.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), R.string.connection_error, Toast.LENGTH_SHORT).show();
            }
        }) {

            // Request body: the encoded sign-up parameters
            @Override
            public byte[] getBody() {
                // Fields are read when Volley builds the body, so it holds their text at that
                // moment; "version" is always "1".
                HashMap<String, String> params = new HashMap<>();
                params.put("un", userNameField.getText().toString());
                params.put("phone", phoneEmailLabel.getText().toString());
                params.put("pw", passwordField.getText().toString());
                params.put("version", "1");
                // String.getBytes uses the platform default charset, which is UTF-8 on Android.
                return ApiUtils.encodeParams(params).getBytes();
            }
        };

        RequestQueueProvider.getInstance(getActivity()).getRequestQueue().add(jsObjRequest);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View rootView = View.inflate(getActivity(), R.layout.continue_sign_up_with_phone, null);
        builder.setView(rootView);

        TextView infoLabel = rootView.findViewById(R.id.info_label);
        phoneEmailLabel = rootView.findViewById(R.id.phone_email_tv);
        Bundle args = getArguments();
        String parameter;
        int labelRes;
        // The stored key picks the label, so a recreated dialog keeps its mode.
        if (args.containsKey("phone_key")) {
            parameter = args.getString("phone_key");
            labelRes = R.string.phone_label;
        }
        else {
            parameter = args.getString("email_key");
            labelRes = R.string.email_label;
        }

        infoLabel.setText(labelRes);
        phoneEmailLabel.setText(parameter);


        userNameField = rootView.findViewById(R.id.user_name_et);
        passwordField = rootView.findViewById(R.id.password_et);

        progressBar = rootView.findViewById(R.id.progress_bar);
        continueButton = rootView.findViewById(R.id.continue_sign_btn);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The user name is checked first, and the password only once the name passes, so a
                // click sets at most one error. For example, "ab" (2 characters) fails and "abc"
                // passes.
                if (userNameField.getText().toString().length() < 3)
                        userNameField.setError(getString(R.string.add_product_invalid_field));
                else
                    if (passwordField.getText().toString().length() < 3)
                        passwordField.setError(getString(R.string.add_product_invalid_field));
                    else {
                        // Hiding the button blocks a second submission until a listener shows it
                        // again.
                        continueButton.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                        submitSignUp();
                    }

            }
        });
        // Bound here so that handleSignInResponse can read its checked state.
        rememberMeCheck = rootView.findViewById(R.id.remember_me_phone_cb);
        return builder.create();
    }
}
