/*
 * Collects a username, a password with its confirmation, a phone number and an email, checks them
 * with Saripaar annotations, and posts them to signup.php. The phone sent is the picker's country
 * code followed by the typed number, with one leading zero and all whitespace removed. A saved
 * status-1 reply sets RESULT_OK and finishes, and SignInActivity treats that as signed in.
 * Duplicate phone and duplicate email statuses get their own messages. Validation failures mark
 * the fields, and network failures show a connection error toast.
 */
package com.ixtefen.appartments.signin;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.ixtefen.appartments.BaseActivity;
import com.ixtefen.appartments.JsonPostRequest;
import com.ixtefen.appartments.R;
import com.ixtefen.appartments.RequestQueueProvider;
import com.ixtefen.appartments.widget.ApiUtils;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.rilixtech.CountryCodePicker;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpWithEmailActivity extends BaseActivity implements Validator.ValidationListener {
    private final String logTag = SignUpWithEmailActivity.class.getSimpleName();
    @NotEmpty(messageResId = R.string.add_product_empty_field, sequence = 1)
    @Length(messageResId = R.string.add_product_invalid_field, min = 3, sequence = 2)
    private EditText usernameField;
    @NotEmpty(messageResId = R.string.add_product_empty_field, sequence = 1)
    @Length(messageResId = R.string.add_product_invalid_field, min = 3, sequence = 2)
    @Password(messageResId = R.string.invalid_password, sequence = 3)
    private EditText passwordField;
    @ConfirmPassword(messageResId = R.string.password_mismatch_msg, sequence = 1)
    private EditText confirmPasswordField;
    /**
     * The length rule counts the typed text, before normalizePhone removes the zero and the
     * spaces.
     */
    @NotEmpty(messageResId = R.string.add_product_empty_field, sequence = 1)
    @Length(messageResId = R.string.add_product_invalid_field, min = 3, sequence = 2)
    private EditText phoneField;
    @NotEmpty(messageResId = R.string.add_product_empty_field, sequence = 1)
    @Length(messageResId = R.string.add_product_invalid_field, min = 3, sequence = 2)
    @Email(messageResId = R.string.add_product_invalid_email, sequence = 3)
    private EditText emailField;
    /**
     * Its selected code is put in front of the normalized phone number when the body is built.
     */
    private CountryCodePicker countryCodePicker;
    AlertDialog progressDialog;

    /**
     * Remove the '0' that probably inserted at the beginning of the phone number,
     * and all whitespace.
     */
    private String normalizePhone(String phoneStr){
        // Example: "0912 345 678" loses its first zero to become "912 345 678", and the whitespace
        // is then removed to give "912345678". Only one leading zero is removed, so "00" at the
        // start leaves one zero.
        String newPhoneStr = phoneStr;
        if(phoneStr.startsWith("0")){
            newPhoneStr = phoneStr.substring(1); // remove the first zero
        }
        newPhoneStr = newPhoneStr.replaceAll("\\s","");
        return newPhoneStr;
    }

    /**
     * Maps the reply status to a message. Status 1 with a saved user_info sets RESULT_OK and
     * finishes, with remember-me passed as false. Statuses -2 and -3 are duplicate phone and
     * duplicate email. Any other status keeps the generic failure message, and a missing key shows
     * the server error message. The toast shows in every case.
     */
    private void handleSignUpResponse(JSONObject obj) {
        int resultId = R.string.sign_up_failure;
        try {
            int status = obj.getInt("status");
            switch (status){
                case 1:
                    JSONObject userInfoObj = obj.getJSONObject("user_info");
                    boolean saved = ApiUtils.saveUserFromJson
                            (this, passwordField.getText().toString(),
                                    userInfoObj, false);
                    if(saved) {
                        resultId = R.string.sign_up_success;
                        setResult(Activity.RESULT_OK, null);
                        finish();
                    } else {
                        resultId = R.string.sign_up_failure;
                    }
                    break;
                case -2:
                    resultId = R.string.sign_up_fail_duplicate_phone;
                    break;
                case -3:
                    resultId = R.string.sign_up_fail_duplicate_email;
                    break;
                default:
            }
        } catch (JSONException e) {
            resultId = R.string.server_error_response;
        }
        Toast.makeText(this, resultId, Toast.LENGTH_SHORT).show();
    }

    private AlertDialog createProgressDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layout = View.inflate(this, R.layout.progress_wait, null);
        builder.setView(layout);
        return builder.create();
    }

    /**
     * Uses the same pattern as sign-in: the JSON argument is null and getBody is overridden, so
     * the fields are read and encoded when the queue sends the request.
     */
    private void signUp(){
        String url = ApiUtils.buildApiUrl("signup.php", this);
        JsonPostRequest request = new JsonPostRequest
                (Request.Method.POST, url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if(progressDialog != null){
                                    progressDialog.dismiss();
                                }
                                handleSignUpResponse(response);
                            }
                        },
                        new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e(logTag, "error="+error.getMessage());
                                if(progressDialog != null){
                                    progressDialog.dismiss();
                                }
                                Toast.makeText(SignUpWithEmailActivity.this,
                                        R.string.connection_error, Toast.LENGTH_SHORT).show();
                            }
                        }){
            @Override
            public byte[] getBody() {
                HashMap<String, String> map = new HashMap<>();
                map.put("un", usernameField.getText().toString());
                map.put("email", emailField.getText().toString());
                // The country code and the normalized number are joined directly, with no
                // separator between them.
                String fullPhoneNumber = countryCodePicker.getSelectedCountryCode() +
                        normalizePhone(phoneField.getText().toString());
                map.put("phone", fullPhoneNumber);
                map.put("pw", passwordField.getText().toString());
                map.put("version", "1");
                String paramsString = ApiUtils.encodeParams(map);
                return paramsString.getBytes();
            }
        };

        RequestQueueProvider.getInstance(this).getRequestQueue().add(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signup_with_email);

        usernameField = findViewById(R.id.un_et);
        passwordField = findViewById(R.id.password_et);
        confirmPasswordField = findViewById(R.id.confirm_password_et);
        phoneField = findViewById(R.id.phone_et);
        emailField = findViewById(R.id.email_et);
        countryCodePicker = findViewById(R.id.ccp);
        countryCodePicker.registerPhoneNumberTextView(phoneField);

        Button signUpButton = findViewById(R.id.sign_up_btn);
        // Validation runs at click time, and success calls onValidationSucceeded, which starts the
        // request.
        final Validator validator = new Validator(this);
        validator.setValidationListener(this);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validator.validate();
            }
        });
    }

    /**
     * Marks each failing EditText with its collated message, then shows one summary toast.
     */
    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(this);

            // Display error messages ;)
            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            }
        }
        Toast.makeText(this, getString(R.string.validation_failed_msg), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onValidationSucceeded() {
        // A new progress dialog is shown before the request is queued, so both listeners can
        // dismiss it.
        progressDialog = createProgressDialog();
        progressDialog.show();
        signUp();
    }
}
