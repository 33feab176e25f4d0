/*
 * Checks that the splash screen, with no saved user, closes itself and hands over to a sign-in
 * screen that shows "Sign in".
 */
package com.ixtefen.appartments;

import static org.junit.Assert.assertTrue;

import com.ixtefen.appartments.signin.SignInActivity;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void splashOpensSignInWhenNoUserIsSaved() throws Exception {
        SplashScreen splash = launch(SplashScreen.class);
        // The splash must already be finishing straight after launch, before the started activity
        // is followed.
        assertTrue(splash.isFinishing());
        SignInActivity signIn = follow(splash);
        assertTrue(texts(signIn.getWindow().getDecorView()).contains("Sign in"));
    }
}
