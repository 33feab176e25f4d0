/*
 * Finishes a sign-up for a user whose name, and optionally e-mail, are supplied at creation. It
 * shows them read-only and asks for a phone number and password. Saripaar annotations on the
 * fields describe the input rules, and the continue button only starts validation.
 * onValidationSucceeded then submits the form to "signup.php" through the shared Volley queue, and
 * handleSignUpResponse turns the server status into a toast. On success it saves the user and
 * opens MainActivity, while onValidationFailed marks each bad field. onCreateDialog must run
 * first, because it assigns every view the validator and the request read.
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
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpDialog extends DialogFragment implements Validator.ValidationListener {

    private final String logTag = SignUpDialog.class.getSimpleName();

    /**
     * Saripaar checks NotEmpty (sequence 1) before Length (sequence 2): an empty field gets the
     * empty-field message and "ab" gets the invalid-field message, because min is 3.
     */
    @Length(messageResId = R.string.add_product_invalid_field, min = 3,  sequence = 2)
    @NotEmpty(messageResId = R.string.add_product_empty_field, sequence = 1)
    EditText emailField;

    @Length(messageResId = R.string.add_product_invalid_field, min = 3,  sequence = 2)
    @NotEmpty(messageResId = R.string.add_product_empty_field, sequence = 1)
    EditText phoneField;

    @Length(messageResId = R.string.add_product_invalid_field, min = 3,  sequence = 2)
    @NotEmpty(messageResId = R.string.add_product_empty_field, sequence = 1)
    EditText passwordField;

    /**
     * The continue button and progress bar swap visibility while a request is pending.
     */
    Button continueButton;
    ProgressBar progressBar;

    /**
     * Its state is passed to ApiUtils.saveUserFromJson when a successful reply arrives.
     */
    private CheckBox rememberMeCheck;

    /**
     * The name is stored under "name" and later sent as "un". A null email is allowed: the e-mail
     * row is hidden and no "email" parameter is sent.
     */
    static SignUpDialog newInstance(String email, String name) {
        SignUpDialog frag = new SignUpDialog();
        Bundle args = new Bundle();
        // A null email is stored as null, so getString returns null later and selects the
        // hidden-row path.
        args.putString("email", email);
        args.putString("name", name);
        frag.setArguments(args);
        return frag;
    }

    interface SignUpCallbacks {

    }


    private void submitSignUp() {
        String url = ApiUtils.buildApiUrl("signup.php", getActivity());

        JsonPostRequest jsObjRequest = new JsonPostRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        continueButton.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                        handleSignUpResponse(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(logTag, "error=" + error.getMessage());
                continueButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                if (getActivity() != null)
                    Toast.makeText(getActivity(), R.string.connection_error, Toast.LENGTH_SHORT).show();
            }
        }) {

            // Request body: the encoded sign-up parameters
            @Override
            public byte[] getBody() {
                HashMap<String, String> params = new HashMap<>();
                // The name and e-mail come from the arguments, not from views, so they match what
                // newInstance received. "email" is left out when no e-mail was given.
                params.put("un", getArguments().getString("name"));
                if (getArguments().getString("email") != null)
                    params.put("email", getArguments().getString("email"));

                // Phone and password are read from their fields when Volley builds the body.
                params.put("phone", phoneField.getText().toString());
                params.put("pw", passwordField.getText().toString());
                params.put("version", "1");

                return ApiUtils.encodeParams(params).getBytes();
            }
        };

        // Adding the request to the queue starts it; the listeners above run once it completes.
        RequestQueueProvider.getInstance(getActivity()).getRequestQueue().add(jsObjRequest);
    }

    /**
     * Status 1 means success with a "user_info" object. -2 and -3 mean a duplicate phone or
     * e-mail, and any other value is a generic failure. A missing "status" or "user_info" raises
     * JSONException and shows the server-error message. A toast follows every outcome
     * while the dialog is attached.
     */
    private void handleSignUpResponse(JSONObject response) {
        if (getActivity() == null)
            return; // dismissed before the reply came
        int message;
        try {
            int status = response.getInt("status");
            if (status == 1) {
                JSONObject userInfo = response.getJSONObject("user_info");
                // The server can report success and this can still show sign_up_failure if saving
                // the user returns false. The password is read from the field at this point.
                if (ApiUtils.saveUserFromJson(getActivity(), passwordField.getText().toString(),
                        userInfo, rememberMeCheck.isChecked())) {
                    message = R.string.sign_up_success;
                    getActivity().finish();
                    startActivity(new Intent(getActivity(), MainActivity.class));
                } else
                    message = R.string.sign_up_failure;

            } else if (status == -2)
                message = R.string.sign_up_fail_duplicate_phone;
            else if (status == -3)
                message = R.string.sign_up_fail_duplicate_email;
            else
                message = R.string.sign_up_failure;
        } catch (JSONException e) {
            message = R.string.server_error_response;
        }

        Toast.makeText(getActivity(), message , Toast.LENGTH_SHORT).show();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View rootView = View.inflate(getActivity(), R.layout.continue_sign_up_with_face, null);
        builder.setView(rootView);

        Bundle args = getArguments();
        String name = args.getString("name");
        String email = args.getString("email");

        View emailLayout = rootView.findViewById(R.id.email_layout);
        TextView userNameField = rootView.findViewById(R.id.user_name_tv);
        emailField = rootView.findViewById(R.id.email_et);
        phoneField = rootView.findViewById(R.id.phone_et);
        passwordField = rootView.findViewById(R.id.password_et);

        // Without an e-mail the whole row is removed. With one, the field is prefilled and
        // disabled so the user cannot edit it.
        if (email == null)
            emailLayout.setVisibility(View.GONE);
        else {
            emailField.setText(email);
            emailField.setEnabled(false);
        }

        userNameField.setText(name);

        // Validator(this) reads the annotated fields of this fragment, which are assigned above.
        // It reports back to this same object through the listener set here.
        final Validator validator = new Validator(this);
        validator.setValidationListener(this);

        progressBar = rootView.findViewById(R.id.progress_bar);
        continueButton = rootView.findViewById(R.id.continue_sign_btn);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // validate() ends in onValidationSucceeded or onValidationFailed, so this click
                // never submits directly.
                validator.validate();

            }
        });

        rememberMeCheck = rootView.findViewById(R.id.remember_me_face_cb);
        return builder.create();
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // getCollatedErrorMessage joins the messages of every failed rule for that view into one
        // error text.
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(getActivity());

            // Display error messages ;)
            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            } else if (view instanceof TextView) {
                ((TextView) view).setError(message);
            }
        }

        // A long toast is shown once per failed validation, in addition to the per-field errors.
        String errorString = getString(R.string.invalid_input);
        Toast.makeText(getActivity(), errorString, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onValidationSucceeded() {
        // Hiding the button blocks a second submission until a listener restores it.
        continueButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        submitSignUp();
    }
}
