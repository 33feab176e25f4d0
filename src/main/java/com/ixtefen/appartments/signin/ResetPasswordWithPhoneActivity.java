/*
 * Resets a password for an account found by phone number. The number is first checked with the
 * server, then verified through the Account Kit phone login flow, and the new password is posted.
 * checkPhone's response triggers startPhoneVerification, whose result comes back in
 * onActivityResult with request code 12. A successful result loads the verified account and
 * reveals the password form, which calls changePassword. Both server requests carry the tag
 * "request_tag", and onStop cancels them.
 */
package com.ixtefen.appartments.signin;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;
import com.facebook.CallbackManager;
import com.ixtefen.appartments.BaseActivity;
import com.ixtefen.appartments.JsonPostRequest;
import com.ixtefen.appartments.R;
import com.ixtefen.appartments.RequestQueueProvider;
import com.ixtefen.appartments.widget.ApiUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordWithPhoneActivity extends BaseActivity {

    private final String logTag = ResetPasswordWithPhoneActivity.class.getSimpleName();
    EditText phoneEditText;
    Button checkPhoneButton;
    ProgressBar checkPhoneProgress;
    TextView newPassLabel;
    EditText newPasswordEditText;
    TextView confirmPassLabel;
    EditText confirmPasswordEditText;
    Button changePasswordButton;
    ProgressBar changePasswordProgress;
    /**
     * Created in onCreate and given every activity result, so Facebook SDK callbacks registered
     * with it receive their results.
     */
    CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callbackManager = CallbackManager.Factory.create();
        setContentView(R.layout.activity_reset_password_with_phone);
        phoneEditText = findViewById(R.id.phone_check_et);
        checkPhoneButton = findViewById(R.id.check_phone_btn);
        checkPhoneProgress = findViewById(R.id.check_phone_p_b);
        newPassLabel = findViewById(R.id.new_pass_label);
        newPasswordEditText = findViewById(R.id.new_pass_e_t);
        confirmPassLabel = findViewById(R.id.new_pass_confirm_label);
        confirmPasswordEditText = findViewById(R.id.new_pass_confirm_e_t);
        changePasswordButton = findViewById(R.id.change_password_btn);
        changePasswordProgress = findViewById(R.id.change_password_p_b);

        checkPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
           // The request is only queued here and its callbacks run later on the main thread, so
           // the views can be toggled after the call.
           checkPhone();
           checkPhoneButton.setVisibility(View.INVISIBLE);
           checkPhoneProgress.setVisibility(View.VISIBLE);
            }
        });

        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a mismatch blocks the request; an empty pair of matching passwords is still
                // sent.
                if (!newPasswordEditText.getText().toString().equals(confirmPasswordEditText.getText().toString())) {
                    confirmPasswordEditText.setError(getString(R.string.password_mismatch_msg));
                    return;
                }
                // After verification this field holds the number returned by Account Kit, not what
                // the user first typed.
                changePassword(phoneEditText.getText().toString(),newPasswordEditText.getText().toString());
            }
        });
    }

    private void changePassword( String phone,String password ){
        String url = ApiUtils.buildApiUrl("change_password_by_phone.php", this);
        // Posts the phone, the password and a fixed version value of 1. Either callback restores
        // the button and hides the progress bar.
        Request<JSONObject> changePasswordRequest = new JsonPostRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        changePasswordButton.setVisibility(View.VISIBLE);
                        changePasswordProgress.setVisibility(View.INVISIBLE);
                        handleChangePasswordResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(logTag, "error=" + error.getMessage());
                changePasswordButton.setVisibility(View.VISIBLE);
                changePasswordProgress.setVisibility(View.INVISIBLE);
                Toast.makeText(ResetPasswordWithPhoneActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, String> params = new HashMap<>();
                params.put("phone", phone);
                params.put("pw", password);
                params.put("version", "1");
                return ApiUtils.encodeParams(params).getBytes();
            }
        };
        // The tag lets onStop cancel this request, so no callback runs on a stopped activity.
        changePasswordRequest.setTag("request_tag");
        RequestQueueProvider.getInstance(this).getRequestQueue().add(changePasswordRequest);
    }

    /**
     * Behaves like the email flow's handler: the default is the generic error, and success
     * requires status 1 and a saved user_info. Success also sets RESULT_OK and finishes the
     * activity.
     */
    private void handleChangePasswordResponse(JSONObject response) {
        int message;
        try {
            int status = response.getInt("status");
            message = R.string.change_password_error;
            if (status == 1) {
                JSONObject userJson = response.getJSONObject("user_info");
                boolean success = ApiUtils.saveUserFromJson(ResetPasswordWithPhoneActivity.this, null, userJson,
                        false);
                if (success) {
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

    private void handleCheckPhoneResponse(JSONObject response) {
        try {
            int status = response.getInt("status");
            long userId = response.getLong("user_id");
            // Any status or id other than status 1 with a real id shows one failure message. A
            // missing status or user_id goes to the catch.
            if (status == 1 && userId!=-1 && userId!=0){
               startPhoneVerification();
            }
            else {
                Toast.makeText(this, R.string.phone_check_failure, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast toast = Toast.makeText(this, R.string.server_error_response, Toast.LENGTH_LONG);
            toast.show();
        }

    }

    /**
     * The body is built from the phone field at send time; the number is not validated on the
     * device first.
     */
    private void checkPhone() {
        String url = ApiUtils.buildApiUrl("check_user_phone.php", this);
        Request<JSONObject> checkPhoneRequest = new JsonPostRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        checkPhoneButton.setVisibility(View.VISIBLE);
                        checkPhoneProgress.setVisibility(View.INVISIBLE);
                        handleCheckPhoneResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(logTag, "error=" + error.getMessage());
                checkPhoneButton.setVisibility(View.VISIBLE);
                checkPhoneProgress.setVisibility(View.INVISIBLE);
                Toast.makeText(ResetPasswordWithPhoneActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, String> params = new HashMap<>();
                params.put("phone", phoneEditText.getText().toString());
                return ApiUtils.encodeParams(params).getBytes();
            }
        };
        checkPhoneRequest.setTag("request_tag");
        RequestQueueProvider.getInstance(this).getRequestQueue().add(checkPhoneRequest);
    }

    /**
     * Every result goes to callbackManager first, then only request code 12, the one used by
     * startPhoneVerification, is handled here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode,resultCode,data);
        if (requestCode == 12) {
            // Account Kit returns its login outcome under this extra key.
            AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");
            // An error shows the Account Kit error message. A cancelled login does nothing, so the
            // phone step stays on screen for another try.
            if (loginResult.getError() != null) {
                Toast.makeText(this, loginResult.getError().getErrorType().getMessage(), Toast.LENGTH_LONG).show();
            } else if (loginResult.wasCancelled()) {

            } else {
                // Success is taken as the presence of an access token, matching the TOKEN response
                // type requested in startPhoneVerification.
                if (loginResult.getAccessToken() != null) {

                    // The phone step is hidden at once, while the password form is shown only
                    // after the account lookup below succeeds.
                    phoneEditText.setVisibility(View.GONE);
                    checkPhoneButton.setVisibility(View.GONE);
                    checkPhoneProgress.setVisibility(View.GONE);
                    // The password changes for the number that was verified, not the one typed.
                    AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
                        @Override
                        public void onSuccess(Account account) {
                            // The hidden phone field now holds the verified number in the form
                            // given by PhoneNumber.toString, which changePassword later sends.
                            phoneEditText.setText(account.getPhoneNumber().toString());
                            newPassLabel.setVisibility(View.VISIBLE);
                            newPasswordEditText.setVisibility(View.VISIBLE);
                            confirmPassLabel.setVisibility(View.VISIBLE);
                            confirmPasswordEditText.setVisibility(View.VISIBLE);
                            changePasswordButton.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError(AccountKitError error) {
                            Toast.makeText(ResetPasswordWithPhoneActivity.this,
                                    error.getErrorType().getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onStop() {
        // Cancels both tagged requests so their listeners do not touch views after the activity
        // leaves the screen.
        RequestQueueProvider
                .getInstance(this).getRequestQueue().cancelAll("request_tag");
        super.onStop();
    }

    /**
     * Opens the Account Kit phone login, asking for an access token as the response, and waits for
     * its result under request code 12.
     */
    public void startPhoneVerification(){
        Intent intent = new Intent(this, AccountKitActivity.class);
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                new AccountKitConfiguration.AccountKitConfigurationBuilder(
                        LoginType.PHONE,
                        AccountKitActivity.ResponseType.TOKEN);
        // The login screen is pre-filled with the typed number, a fixed country code and a fixed
        // region code.
        configurationBuilder.setInitialPhoneNumber(new PhoneNumber("+249", phoneEditText.getText().toString(), "SD"));
        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION,
                configurationBuilder.build());
        startActivityForResult(intent, 12);
    }
}
