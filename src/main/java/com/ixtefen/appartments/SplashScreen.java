package com.ixtefen.appartments;

import android.content.Intent;
import android.os.Bundle;

import com.ixtefen.appartments.signin.SignInActivity;

/**
 * Launcher: opens the sign-in screen, which goes on to the main screen when a user is saved.
 */
public class SplashScreen extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, SignInActivity.class));
        finish();
    }
}
