/*
 * Runs a three-step password reset by email: the address is posted to the server together with a
 * freshly generated five-digit code, the user types that code back, and a new password is then
 * posted. Click listeners set up in onCreate drive the steps. checkEmailExists and changePassword
 * send Volley POST requests whose callbacks pass the JSON to handleCheckEmailResponse and
 * handleChangePasswordResponse. The fields verificationCode, email and attemptCount carry state
 * between steps, and each step reveals the next by toggling view visibility within one layout.
 */
package com.ixtefen.appartments.signin;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.ixtefen.appartments.BaseActivity;
import com.ixtefen.appartments.JsonPostRequest;
import com.ixtefen.appartments.R;
import com.ixtefen.appartments.RequestQueueProvider;
import com.ixtefen.appartments.widget.ApiUtils;

import java.security.SecureRandom;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordWithEmailActivity extends BaseActivity {

    private final String logTag = ResetPasswordWithEmailActivity.class.getSimpleName();
    /**
     * Code the user must type back. It is set by generateVerificationCode just before the email
     * request is built, and it is replaced on every press of the email button.
     */
    int verificationCode;
    ProgressBar sendProgress;
    TextView enterCodeLabel;
    TextView newPassLabel;
    Button changePasswordButton;
    EditText passwordEditText;
    EditText codeEditText;
    Button checkEmailButton;
    Button checkCodeButton;
    EditText emailEditText;
    ProgressBar modifyPasswordProgress;
    TextView confirmPassLabel;
    EditText confirmPasswordEditText;
    /**
     * Address captured when the email button is pressed, and reused later as the account key for
     * changePassword.
     */
    String email;
    /**
     * Counts wrong code entries starting from 1, so the third wrong entry reaches the value 3 and
     * ends the flow (see checkCode).
     */
    private int attemptCount = 1;
    TextView changePassTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password_with_email);
        changePassTextView = findViewById(R.id.change_pass_textView);
        enterCodeLabel = findViewById(R.id.enter_rnadom_key);
        newPassLabel = findViewById(R.id.new_pass);
        confirmPassLabel = findViewById(R.id.new_pass_confirm);

        checkEmailButton = findViewById(R.id.check_email_btn);
        checkCodeButton = findViewById(R.id.check_code_btn);
        changePasswordButton = findViewById(R.id.change_password_btn);

        emailEditText = findViewById(R.id.email_et);
        codeEditText = findViewById(R.id.code_et);
        confirmPasswordEditText = findViewById(R.id.confirm_password_et);
        passwordEditText = findViewById(R.id.password_et);


        modifyPasswordProgress = findViewById(R.id.modify_password_p_b);
        sendProgress = findViewById(R.id.send_change_password_p_b);


        checkEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness and a minimum length of 3 are checked here; the server decides
                // whether the address belongs to an account.
                email = emailEditText.getText().toString();
                if (email.length() == 0) {
                    emailEditText.setError(getString(R.string.add_product_empty_field));
                    return;
                } else if (email.length() < 3) {
                    emailEditText.setError(getString(R.string.add_product_invalid_field));
                    return;
                }
                // The button is hidden while the request runs so it cannot be pressed twice; both
                // request callbacks show it again.
                modifyPasswordProgress.setVisibility(View.VISIBLE);
                checkEmailButton.setVisibility(View.INVISIBLE);
                // The code must be generated before the request is queued, because getBody reads
                // verificationCode when Volley builds the body.
                generateVerificationCode();
                checkEmailExists();
            }
        });

        checkCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkCode();
            }
        });

        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order (empty, too short, mismatch), and the first failure marks
                // its field and stops before any request is sent.
                String newPassword = passwordEditText.getText().toString();
                String confirmPassword = confirmPasswordEditText.getText().toString();
                if (newPassword.length() == 0) {
                    passwordEditText.setError(getString(R.string.add_product_empty_field));
                    return;
                } else if (newPassword.length() < 3) {
                    passwordEditText.setError(getString(R.string.invalid_password));
                    return;
                }
                if (!newPassword.equals(confirmPassword)) {
                    confirmPasswordEditText.setError(getString(R.string.password_mismatch_msg));
                    return;
                }

                // The button stays hidden until the request fails; on a server response only
                // handleChangePasswordResponse reacts.
                changePasswordButton.setVisibility(View.INVISIBLE);
                sendProgress.setVisibility(View.VISIBLE);
                changePassword(email, newPassword);
            }
        });

    }


    private void changePassword(String email, String password) {
        // Posts the stored email, the new password and a fixed version value of 1, and leaves the
        // outcome to the response handler.
        String url = ApiUtils.buildApiUrl("change_password.php", this);
        Log.i(logTag, "link=" + url);
        JsonPostRequest changePasswordRequest = new JsonPostRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.v(logTag, "response=" + response);
                        handleChangePasswordResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(logTag, "error=" + error.getMessage());
                changePasswordButton.setVisibility(View.VISIBLE);
                sendProgress.setVisibility(View.INVISIBLE);
                Toast.makeText(ResetPasswordWithEmailActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, String> params = new HashMap<>();
                params.put("email", email);
                params.put("pw", password);
                params.put("version", "1");
                Log.v(logTag, "post_params=" + params.keySet());
                return ApiUtils.encodeParams(params).getBytes();
            }
        };

        RequestQueueProvider.getInstance(this).getRequestQueue().add(changePasswordRequest);
    }

    /**
     * The message starts as the generic change error and becomes success only when status is 1 and
     * the returned user_info is saved. A missing status or user_info throws JSONException and
     * shows the server-error message instead.
     */
    private void handleChangePasswordResponse(JSONObject response) {
        int message;
        try {
            int status = response.getInt("status");
            message = R.string.change_password_error;
            if (status == 1) {
                JSONObject userJson = response.getJSONObject("user_info");
                boolean success = ApiUtils.saveUserFromJson(ResetPasswordWithEmailActivity.this, null, userJson, false);
                if (success) {
                    // RESULT_OK with no data tells the caller the reset finished. finish() does
                    // not stop this method, so the success toast below is still shown.
                    setResult(RESULT_OK, null);
                    finish();
                    message = R.string.change_password_succeded;
                }
            }
        } catch (JSONException e) {
            message = R.string.server_error_response;
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void handleCheckEmailResponse(JSONObject response) {
        try {
            int status = response.getInt("status");
            // user_id is read before status is tested, so a response lacking it falls to the catch
            // and shows the server-error toast whatever its status.
            long userId = response.getLong("user_id");
            // An account counts as found only with status 1 and a user id other than -1 or 0.
            // Status -2 gets its own not-found message, and anything else gets the generic error.
            if (status == 1 && userId != -1 && userId != 0) {
                enterCodeLabel.setVisibility(View.VISIBLE);
                codeEditText.setVisibility(View.VISIBLE);
                checkCodeButton.setVisibility(View.VISIBLE);
                // The address is locked once verified, so the code is tied to the address that was
                // checked.
                emailEditText.setEnabled(false);

            } else if (status == -2) {
                Toast toast = Toast.makeText(this, R.string.user_check_not_existed, Toast.LENGTH_LONG);
                toast.show();
            } else {
                Toast toast = Toast.makeText(this, R.string.change_password_error, Toast.LENGTH_LONG);
                toast.show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast toast = Toast.makeText(this, R.string.server_error_response, Toast.LENGTH_LONG);
            toast.show();
        }

    }


    /**
     * A non-numeric entry marks the field and returns without using up an attempt.
     */
    private void checkCode() {
        // Get entered code
        int enteredCode;
        try {
            enteredCode = Integer.parseInt(codeEditText.getEditableText().toString().trim());
        } catch (NumberFormatException e) {
            codeEditText.setError(getString(R.string.add_product_invalid_field));
            return;
        }

        // Compared against the code from the latest email request; pressing the email button again
        // replaces it and does not reset attemptCount.
        if (enteredCode == verificationCode) {
            showNewPasswordFields();
        } else if (attemptCount == 3) {
            AlertDialog dialog = createMaxTriesDialog();
            dialog.show();
        } else {
            showCodeErrorDialog();
            attemptCount++;
        }
    }

    /**
     * Not cancelable by design of the builder defaults aside; its only button closes the activity,
     * so the user must start the reset over.
     */
    private AlertDialog createMaxTriesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.reset_password_code_max_tries_dialog_title);
        builder.setMessage(R.string.reset_password_code_max_tries_dialog_msg);
        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        return builder.create();
    }

    /**
     * Generate a random five-digit verification code
     */
    private void generateVerificationCode() {
        SecureRandom random = new SecureRandom();
        // Set upper bound and lower bound for the generated code (5 digits)
        int min = 10000;
        int max = 90000;
        // nextInt(80000) returns 0 to 79999, so adding 10000 gives 10000 to 89999, always five
        // digits.
        verificationCode = random.nextInt(max - min) + min;
    }

    /**
     * Check if the user email address with the entered email exists
     */
    private void checkEmailExists() {
        // Sends the field's current text and the generated code as the "code" parameter. The
        // response callbacks restore the button and hide the progress bar before handling the
        // result.
        String url = ApiUtils.buildApiUrl("check_user_email.php", this);
        Log.i(logTag, "link=" + url);
        JsonPostRequest checkEmailRequest = new JsonPostRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.v(logTag, "response=" + response);
                        checkEmailButton.setVisibility(View.VISIBLE);
                        modifyPasswordProgress.setVisibility(View.INVISIBLE);
                        handleCheckEmailResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(logTag, "error=" + error.getMessage());
                modifyPasswordProgress.setVisibility(View.INVISIBLE);
                checkEmailButton.setVisibility(View.VISIBLE);
                Toast.makeText(ResetPasswordWithEmailActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, String> params = new HashMap<>();
                params.put("email", emailEditText.getText().toString());
                params.put("code", String.valueOf(verificationCode));
                Log.v(logTag, "post_params=" + params.keySet());
                return ApiUtils.encodeParams(params).getBytes();
            }
        };

        RequestQueueProvider.getInstance(this).getRequestQueue().add(checkEmailRequest);
    }

    /**
     * Hides every email and code view and shows only the new-password form, so the verified
     * address can no longer be changed.
     */
    private void showNewPasswordFields() {
        checkCodeButton.setVisibility(View.GONE);
        enterCodeLabel.setVisibility(View.GONE);
        codeEditText.setVisibility(View.GONE);
        changePassTextView.setVisibility(View.GONE);
        emailEditText.setVisibility(View.GONE);
        checkEmailButton.setVisibility(View.GONE);

        newPassLabel.setVisibility(View.VISIBLE);
        confirmPassLabel.setVisibility(View.VISIBLE);
        passwordEditText.setVisibility(View.VISIBLE);
        confirmPasswordEditText.setVisibility(View.VISIBLE);
        changePasswordButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a dialog telling the user that the entered verification code is wrong.
     */
    private void showCodeErrorDialog() {
        // The single neutral button only dismisses the dialog, leaving the code field ready for
        // another try.
        AlertDialog errorDialog = new AlertDialog.Builder(this).create();
        errorDialog.setTitle(R.string.verification_code_error);
        errorDialog.setMessage(getResources().getString(R.string.error_change_pass_random));
        errorDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                "", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        errorDialog.show();
    }

}
