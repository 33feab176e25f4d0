/*
 * Runs the sign-in screen. On create it queues a version check, wires the Facebook login button,
 * fills in remembered credentials, and connects buttons for email sign-up, phone sign-up through
 * Account Kit, password reset, contact and language choice. Pressing sign in runs the Saripaar
 * validator over the two annotated fields. Only when validation succeeds does it show a progress
 * dialog and post the form; a JSON reply either saves the user and opens MainActivity or shows a
 * failure toast. Child activities report back through onActivityResult by request code, and
 * onResume skips the screen whenever a user_id is already stored.
 */
package com.ixtefen.appartments.signin;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.ixtefen.appartments.CancellableActivity;
import com.ixtefen.appartments.ContactDialogFragment;
import com.ixtefen.appartments.JsonPostRequest;
import com.ixtefen.appartments.MainActivity;
import com.ixtefen.appartments.R;
import com.ixtefen.appartments.RequestQueueProvider;
import com.ixtefen.appartments.SplashScreen;
import com.ixtefen.appartments.widget.ApiUtils;
import com.ixtefen.appartments.widget.GlobalState;
import com.ixtefen.appartments.widget.LocaleHelper;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own validation listener and as the SignUpDialog callback target. The annotated
 * fields below are read both by the validator and by the request body, so onCreate must assign
 * them before any click can start validation.
 */
public class SignInActivity extends CancellableActivity implements Validator.ValidationListener,
        SignUpDialog.SignUpCallbacks {
    private final String logTag = SignInActivity.class.getSimpleName();
    /**
     * The sequence values order the rules for the username: the empty check runs before the
     * minimum length of 3 characters.
     */
    @NotEmpty(messageResId = R.string.add_product_empty_field, sequence = 1)
    @Length(messageResId = R.string.add_product_invalid_field, min = 3, sequence = 2)
    EditText usernameField;
    /**
     * The password gets the same two rules with no strength rule, so any entry of 3 or more
     * characters passes locally and the server decides the rest.
     */
    @NotEmpty(messageResId = R.string.add_product_empty_field, sequence = 1)
    @Length(messageResId = R.string.add_product_invalid_field, min = 3, sequence = 2)
    EditText passwordField;
    /**
     * Its checked state goes to ApiUtils.saveUserFromJson on a successful sign-in, and onCreate
     * restores it from "auth_remember_me".
     */
    CheckBox rememberMeCheckBox;
    /**
     * A new dialog is created on each successful validation. Both request listeners null-check it
     * because it is only assigned once validation has passed.
     */
    AlertDialog progressDialog;
    /**
     * Created in onCreate before registerCallback uses it. onActivityResult forwards every result
     * to it so the login button's callback can fire.
     */
    com.facebook.CallbackManager callbackManager;
    LoginButton loginButton;

    /**
     * Sent as the "issue_update" extra when onResume forwards a stored user to MainActivity;
     * nothing in this class sets it to true.
     */
    private boolean issueUpdate = false;
    /**
     * Built on the first tap of the language layout and reused after that, so the highlighted row
     * reflects the preference as it was read at that first build.
     */
    AlertDialog languageDialog;
    SignInDialog continueSignUpDialog;
    /**
     * A new dialog is created on each tap of forgot password; the two reset buttons dismiss it
     * through this field.
     */
    AlertDialog resetPasswordDialog;
    /**
     * Handles taps on the five language rows. Each row id maps to a language code and a position
     * from 0 to 4, and the position is saved so createLanguageDialog can highlight the same row
     * later. Example: the French row gives "fr" and position 2. The default row, or any other id,
     * keeps GlobalState.defaultLanguage and position 0.
     */
    View.OnClickListener languageItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int lastSavedLangItemPosition = 0;
            String lang = GlobalState.defaultLanguage;
            switch (v.getId()){
                case R.id.language_item_default:
                    break;
                case R.id.language_item_english:
                    lang = "en";
                    lastSavedLangItemPosition = 1;
                    break;
                case R.id.language_item_french:
                    lang = "fr";
                    lastSavedLangItemPosition = 2;
                    break;
                case R.id.language_item_arabic:
                    lang = "ar";
                    lastSavedLangItemPosition = 3;
                    break;
                case R.id.language_item_amharic:
                    lang = "am";
                    lastSavedLangItemPosition = 4;
                    break;
            }

            // Closes the dialog, saves the choice and updates resources, then finishes and starts
            // SplashScreen so screens are created again after the resource update.
            languageDialog.dismiss();
            // Saved before the activity finishes. The save commits synchronously, so the value is
            // already written when SplashScreen starts.
            saveLanguagePreference(lang, lastSavedLangItemPosition);

            LocaleHelper.updateResources(SignInActivity.this, lang);
            finish();
            Intent splashScreen = new Intent(SignInActivity.this, SplashScreen.class);
            startActivity(splashScreen);


        }
    };

    /**
     * Marks one language row as the current one by swapping its background to the selected border
     * drawable and making its text white. setBackground needs API 16, so older devices use
     * setBackgroundDrawable instead.
     */
    private void highlightLanguageItem(View langItemLayout, TextView langTextView){
        Drawable selectedBgColor = ContextCompat.getDrawable(this, R.drawable.button_border_selected_background);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            langItemLayout.setBackground(selectedBgColor);
        } else {
            langItemLayout.setBackgroundDrawable(selectedBgColor);
        }
        int white = ContextCompat.getColor(this, R.color.white);
        langTextView.setTextColor(white);
    }

    /**
     * commit is used instead of apply, so the write completes before the method returns; the lint
     * warning about that is suppressed. Both keys are put on the same editor, so the one commit
     * writes both of them.
     */
    @SuppressLint("ApplySharedPref")
    private void saveLanguagePreference(String lang, int lastSavedLangItemPosition){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt("last_saved_lang_item_position", lastSavedLangItemPosition);
        editor.putString("language_key", lang).commit();
    }

    /**
     * Launches Account Kit phone login and asks for a token response. The result comes back in
     * onActivityResult under request code 101.
     */
    public void startAccountKitPhoneSignUp(){
        Intent intent = new Intent(this, AccountKitActivity.class);
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                new AccountKitConfiguration.AccountKitConfigurationBuilder(LoginType.PHONE, AccountKitActivity.ResponseType.TOKEN);
        // preset the phone number country to Sudan
        configurationBuilder.setInitialPhoneNumber(new com.facebook.accountkit.PhoneNumber("+249", "", "SD"));
        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build());
        // This request code must match the 101 branch in onActivityResult.
        startActivityForResult(intent, 101);
    }

    /**
     * Shows the sign-up dialog filled in from the Facebook profile. The email is null when the
     * profile returned a name without an email.
     */
    private void showSignUpFacebookDialog(String email, String name) {
        SignUpDialog.newInstance(email, name).show(this.getFragmentManager(), "sign_up_facebook");
    }

    /**
     * Reads "version" from the reply and compares it with the build number held in
     * currentVersionCode. Example: version 9 against 8 shows the update dialog, while 8 or lower
     * does nothing. A missing key throws JSONException, which is only printed, so no dialog
     * appears.
     */
    private void checkVersionResponse(JSONObject obj){
        try {
            int status = obj.getInt("status");
            int newestVersionCode = obj.getInt("version");
            int currentVersionCode = 8;
            // A saved user finishes this screen in onResume; the main screen checks the version.
            if(currentVersionCode < newestVersionCode && !isFinishing()){
                showUpdateDialog();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the sign-in reply. Only status 1 counts as success, and only when
     * ApiUtils.saveUserFromJson, given the typed password and the remember-me state, reports the
     * user as saved. Any other status, or a failed save, keeps the failure message. A missing key
     * switches it to the server error message. The toast shows in every case, even after finish
     * has been called.
     */
    private void handleSignInResponse(JSONObject obj){
        // The default message, kept for any status other than 1 and for a failed save.
        int resultId = R.string.sign_in_failure;
        try {
            int status = obj.getInt("status");
            switch (status){
                case 1:
                    JSONObject userInfoObj = obj.getJSONObject("user_info");
                    boolean saved = ApiUtils.saveUserFromJson
                            (this, passwordField.getText().toString(),
                                    userInfoObj, rememberMeCheckBox.isChecked());
                    if(saved) {
                        // Opens the main screen and finishes this one, so Back does not return to
                        // sign-in.
                        Intent intent = new Intent(this, MainActivity.class);
                        startActivity(intent);
                        finish();
                        resultId = R.string.sign_in_success;
                    }
                    break;
                default:
            }
        } catch (JSONException e) {
            resultId = R.string.server_error_response;
        }
        Toast.makeText(this, resultId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the language chooser. All five rows share languageItemClickListener, and the row
     * stored under "last_saved_lang_item_position" is highlighted. A stored value outside 1 to 4,
     * including the missing-key default of 0, highlights the default row.
     */
    private AlertDialog createLanguageDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layout = View.inflate(this, R.layout.change_language_dialog_layout, null);

        View langItemDefault = layout.findViewById(R.id.language_item_default);
        View langItemEn = layout.findViewById(R.id.language_item_english);
        View langItemFr = layout.findViewById(R.id.language_item_french);
        View langItemAr = layout.findViewById(R.id.language_item_arabic);
        View langItemAm = layout.findViewById(R.id.language_item_amharic);

        TextView defaultTextView = layout.findViewById(R.id.lang_dialog_select_default);
        TextView enTextView = layout.findViewById(R.id.lang_dialog_select_en);
        TextView frTextView = layout.findViewById(R.id.lang_dialog_select_fr);
        TextView arTextView = layout.findViewById(R.id.lang_dialog_select_ar);
        TextView amTextView = layout.findViewById(R.id.lang_dialog_select_am);

        langItemDefault.setOnClickListener(languageItemClickListener);
        langItemEn.setOnClickListener(languageItemClickListener);
        langItemFr.setOnClickListener(languageItemClickListener);
        langItemAr.setOnClickListener(languageItemClickListener);
        langItemAm.setOnClickListener(languageItemClickListener);


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int lastSavedLangItemPosition = prefs.getInt("last_saved_lang_item_position", 0);
        switch (lastSavedLangItemPosition){
            default:
                highlightLanguageItem(langItemDefault, defaultTextView);
                break;
            case 1:
                highlightLanguageItem(langItemEn, enTextView);
                break;
            case 2:
                highlightLanguageItem(langItemFr, frTextView);
                break;
            case 3:
                highlightLanguageItem(langItemAr, arTextView);
                break;
            case 4:
                highlightLanguageItem(langItemAm, amTextView);
                break;
        }

        builder.setView(layout);
        return builder.create();
    }

    /**
     * A dialog whose only content is the progress_wait layout. The builder adds no buttons, so the
     * request listeners are what dismiss it.
     */
    private AlertDialog createProgressDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layout = View.inflate(this, R.layout.progress_wait, null);
        builder.setView(layout);
        return builder.create();
    }

    /**
     * Posts to check_version.php with a null JSON argument. Replies go to checkVersionResponse,
     * and failures are only logged, so the screen works as usual when the check fails.
     */
    private void checkAppVersion(){
        String url = ApiUtils.buildApiUrl("check_version.php", this);
        Request<JSONObject> request = new JsonPostRequest
                (Request.Method.POST, url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                checkVersionResponse(response);
                            }
                        },
                        new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e(logTag, "error="+error.getMessage());

                            }
                        });

        // Tagged "network_request" so the queue can cancel it by that tag; the sign-in request
        // below has no tag.
        request.setTag("network_request");
        RequestQueueProvider.getInstance(this).getRequestQueue().add(request);
    }

    /**
     * Sends the sign-in form. It is built as a JsonPostRequest with a null JSON body, but getBody
     * is overridden to send fields encoded by ApiUtils.encodeParams, and the reply is still parsed
     * as JSON. Both listeners dismiss the progress dialog first, then either handle the reply or
     * show a connection error toast.
     */
    private void signIn(){
        String url = ApiUtils.buildApiUrl("signin.php", this);
        JsonPostRequest request = new JsonPostRequest
                (Request.Method.POST, url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if(progressDialog != null){
                                    progressDialog.dismiss();
                                }
                                handleSignInResponse(response);
                            }
                        },
                        new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e(logTag, "error="+error.getMessage());
                                if(progressDialog != null){
                                    progressDialog.dismiss();
                                }
                                Toast.makeText(SignInActivity.this,
                                        R.string.connection_error, Toast.LENGTH_SHORT).show();
                            }
                        }){
            @Override
            public byte[] getBody() {
                // The body is built when the queue asks for it, so it uses the field text at send
                // time. Example: a username "user1" and password "secret" give the keys un, pw and
                // version "1".
                HashMap<String, String> map = new HashMap<>();
                map.put("un", usernameField.getText().toString());
                map.put("pw", passwordField.getText().toString());
                map.put("version", "1");
                String paramsString = ApiUtils.encodeParams(map);
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                return paramsString.getBytes();
            }
        };

        RequestQueueProvider.getInstance(this).getRequestQueue().add(request);
    }

    /**
     * Routes child results by request code, but the Facebook callback manager sees every result
     * first. Code 101 is Account Kit phone login: an error shows its message, and a result that
     * was not cancelled and has an access token fetches the account and opens SignInDialog with
     * its phone number. Code 55 (email sign-up) and codes 10 and 11 (reset by email or phone) open
     * MainActivity only on RESULT_OK; any other outcome leaves this screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 101){
            // handle Account Kit authentication
            com.facebook.accountkit.AccountKitLoginResult loginResult = data.getParcelableExtra
                    ("account_kit_log_in_result");
            String toastMessage;
            // An error takes precedence. A cancelled result, or one without an access token,
            // produces no message.
            if (loginResult.getError() != null) {
                toastMessage = loginResult.getError().getErrorType().getMessage();
                Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
            } else if (!loginResult.wasCancelled() && loginResult.getAccessToken() != null) {
                com.facebook.accountkit.AccountKit.getCurrentAccount(new AccountKitCallback<com.facebook.accountkit.Account>() {
                    @Override
                    public void onSuccess(final com.facebook.accountkit.Account account) {
                        if(account != null){
                            String phoneNumberString = account.getPhoneNumber().toString();
                            // we have the user phone number
                           continueSignUpDialog = SignInDialog.newInstance(true,
                                   phoneNumberString, null);
                           continueSignUpDialog.
                                   show(getFragmentManager(), "continue_sign_up_tag");
                        } else {
                            Toast.makeText(SignInActivity.this, "some thing's wrong",
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    // An error while fetching the account is ignored and shows no message.
                    @Override
                    public void onError(com.facebook.accountkit.AccountKitError error) {

                    }
                });
            }
        } else if(requestCode == 55) {
        	if(resultCode == RESULT_OK){
	        	// go to main activity
	            Intent intent = new Intent(SignInActivity.this,
	                    MainActivity.class);
	            startActivity(intent);
	        	finish();
        	}
        	
        } else if(requestCode == 10 || requestCode == 11){
	       	if(resultCode == RESULT_OK){
	    		// go to main activity
	            Intent intent = new Intent(this, MainActivity.class);
	            startActivity(intent);
	            finish();
        	}
        }
    }

    /**
     * Order matters here: callbackManager must exist before registerCallback, and the fields must
     * be found before remembered credentials are written into them. The Facebook callback turns a
     * successful login into a Graph request for the profile, and that profile opens the sign-up
     * dialog. The method ends by logging out of Facebook.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Queued before the layout is set. Its reply can only open an update dialog, which needs
        // no views from this layout.
        checkAppVersion();

        callbackManager = com.facebook.CallbackManager.Factory.create();

        setContentView(R.layout.activity_sign_in);

        loginButton = findViewById(R.id.login_button);
        // Asks for email and public_profile so the Graph request below can read the email field.
        loginButton.setReadPermissions(Arrays.asList("email", "public_profile"));
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Fetches the profile of the user who just logged in. The fields parameter set
                // below limits the reply to id, name and email.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                String email = null;
                                String name = null;
                                if (object == null) {
                                    // The request failed: response.getError() tells why
                                    Toast.makeText(SignInActivity.this, R.string.fb_login_failure,
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // The name is read first. If the email is missing, getString
                                // throws after name is set, and the dialog still opens with a null
                                // email. If the name itself is missing, a failure toast is shown
                                // instead.
                                try {
                                    name = object.getString("name");
                                    email = object.getString("email");
                                    showSignUpFacebookDialog(email, name);
                                } catch (JSONException e) {
                                    if(name != null){
                                        showSignUpFacebookDialog(null, name);
                                    } else {
                                        Toast.makeText(SignInActivity.this, R.string.fb_login_failure,
                                            Toast.LENGTH_SHORT).show();
                                    }
                                    e.printStackTrace();
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Toast.makeText(SignInActivity.this, R.string.fb_login_canceled,
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(SignInActivity.this, R.string.fb_login_failure,
                        Toast.LENGTH_SHORT).show();
            }
        });

        // Credentials saved under these keys go into the fields only when "auth_remember_me" is
        // true. The defaults are empty strings and false.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String usernameString = sharedPreferences.getString("auth_user_name", "");
        String passwordString = sharedPreferences.getString("auth_password", "");
        boolean rememberMe = sharedPreferences.getBoolean("auth_remember_me", false);

        usernameField = findViewById(R.id.un_et);
        passwordField = findViewById(R.id.pw_et);
        rememberMeCheckBox = findViewById(R.id.remember_me_cb);

        if(rememberMe){
            usernameField.setText(usernameString);
            passwordField.setText(passwordString);
            rememberMeCheckBox.setChecked(true);
        }

        // navigate to sign up activity
        Button signUpButton = findViewById(R.id.sign_up_btn);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignInActivity.this, SignUpWithEmailActivity.class);
                // Request code 55 is matched in onActivityResult, where a RESULT_OK from sign-up
                // goes straight to MainActivity.
                startActivityForResult(intent, 55);
            }
        });

        Button signInButton = findViewById(R.id.sign_in_btn);
        // Validation runs at click time over the annotated fields assigned above. The result goes
        // to onValidationFailed or onValidationSucceeded.
        final Validator validator = new Validator(this);
        validator.setValidationListener(this);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validator.validate();
            }
        });

        findViewById(R.id.contact_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactDialogFragment dialogFragment = new ContactDialogFragment();
                dialogFragment.show(getFragmentManager(), "contact_dialog");
            }
        });

        Button signUpPhoneButton = findViewById(R.id.sign_up_phone_btn);
        signUpPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startAccountKitPhoneSignUp();
            }
        });

        findViewById(R.id.forgot_password_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a new chooser dialog on each tap. Each button dismisses it through
                // resetPasswordDialog before launching its reset activity with request code 10
                // (email) or 11 (phone).
                AlertDialog.Builder builder = new AlertDialog.Builder(SignInActivity.this);
                View layout = View.inflate(SignInActivity.this,
                        R.layout.reset_password_choose_method_dialog, null);
                Button resetWithPhoneButton = layout.findViewById(R.id.reset_via_phone_btn);
                Button resetWithEmailButton = layout.findViewById(R.id.reset_via_email_btn);
                resetWithEmailButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        resetPasswordDialog.dismiss();
                        Intent resetWithEmailIntent = new Intent(SignInActivity.this,
                                ResetPasswordWithEmailActivity.class);
                        startActivityForResult(resetWithEmailIntent, 10);
                    }
                });
                resetWithPhoneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        resetPasswordDialog.dismiss();
                        Intent resetWithPhoneIntent = new Intent(SignInActivity.this,
                                ResetPasswordWithPhoneActivity.class);
                        startActivityForResult(resetWithPhoneIntent, 11);
                    }
                });
                builder.setView(layout);
                resetPasswordDialog = builder.create();
                resetPasswordDialog.show();
            }
        });

        findViewById(R.id.language_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built once and reused for later taps.
                if(languageDialog == null){
                    languageDialog = createLanguageDialog();
                }
                languageDialog.show();
            }
        });
    	
    	LoginManager.getInstance().logOut(); // Logs out currently logged in user
    }

    /**
     * A stored user_id other than -1 means a user is already signed in. The screen then finishes
     * and opens MainActivity with the issue_update extra. This also runs when returning from every
     * child activity, and it runs after onCreate, so the version check and Facebook setup have
     * already started.
     */
    @Override
    protected void onResume() {
        super.onResume();
        long userId = PreferenceManager.getDefaultSharedPreferences(this).getLong
                ("user_id", -1);
        if(userId != -1){
            // shared preference values are available
            finish();
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("issue_update", issueUpdate);
            startActivity(intent);
        }
    }



    /**
     * Puts each collated message on its failing EditText and then shows one summary toast. A
     * failing view that is not an EditText gets only the toast.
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

    /**
     * Shows the progress dialog before queuing the request, so the field is already set when
     * either listener dismisses it.
     */
    @Override
    public void onValidationSucceeded() {
        progressDialog = createProgressDialog();
        progressDialog.show();
        signIn();
    }


    /**
     * Offers an app update. The positive button opens this package's store listing through a
     * market URI and falls back to a web URL when no app handles that URI. The negative button
     * only closes the dialog. This dialog uses the androidx AlertDialog, while the rest of the
     * class uses the platform one.
     */
    void showUpdateDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setMessage(R.string.update_app);
        builder.setPositiveButton(R.string.update_dialog_update_button,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                        }
                    }});

        builder.setNegativeButton(R.string.update_dialog_continue_button, new AlertDialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        androidx.appcompat.app.AlertDialog alert = builder.create();
        alert.show();
    }
}
