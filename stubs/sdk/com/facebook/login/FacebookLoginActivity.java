// Stand-in for the Facebook SDK's sign-in screen (sign-in service, not rebuilt): asks for a name
// and an e-mail; Continue returns them, Back cancels.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class FacebookLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText name = new EditText(this);
        name.setHint("Name");
        final EditText email = new EditText(this);
        email.setHint("E-mail");
        Button continueButton = new Button(this);
        continueButton.setText("Continue");
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent()
                        .putExtra("name", name.getText().toString())
                        .putExtra("email", email.getText().toString()));
                finish();
            }
        });
        layout.addView(name);
        layout.addView(email);
        layout.addView(continueButton);
        setContentView(layout);
    }
}
