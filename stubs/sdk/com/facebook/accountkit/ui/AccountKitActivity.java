// Stand-in for Account Kit's phone verification screen (sign-in service, not rebuilt): shows the
// configuration's initial number; Verify records it as the current account and returns a login
// result with an access token, Back returns a cancelled result.
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;

public class AccountKitActivity extends Activity {

    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitConfiguration";

    public enum ResponseType {
        TOKEN
    }

    private static final String RESULT_KEY = "account_kit_log_in_result";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AccountKitConfiguration configuration =
                getIntent().getParcelableExtra(ACCOUNT_KIT_ACTIVITY_CONFIGURATION);
        final PhoneNumber initial = configuration.getInitialPhoneNumber();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView countryCode = new TextView(this);
        countryCode.setText(initial.getCountryCode());
        final EditText number = new EditText(this);
        number.setHint("Phone number");
        number.setText(initial.getPhoneNumber());
        Button verify = new Button(this);
        verify.setText("Verify");
        verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhoneNumber verified = new PhoneNumber(initial.getCountryCode(),
                        number.getText().toString(), initial.getCountryIso());
                AccountKit.setCurrentAccount(new Account(verified));
                setResult(RESULT_OK, new Intent().putExtra(RESULT_KEY,
                        new AccountKitLoginResult(new AccessToken(verified.toString()))));
                finish();
            }
        });
        layout.addView(countryCode);
        layout.addView(number);
        layout.addView(verify);
        setContentView(layout);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, new Intent().putExtra(RESULT_KEY, new AccountKitLoginResult(null)));
        finish();
    }
}
