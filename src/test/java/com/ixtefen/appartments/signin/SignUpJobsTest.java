package com.ixtefen.appartments.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtefen.appartments.AppTestBase;
import com.ixtefen.appartments.MainActivity;
import com.ixtefen.appartments.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Sign-up with e-mail, with phone and with Facebook. */
public class SignUpJobsTest extends AppTestBase {

    private SignUpWithEmailActivity fillEmailSignUp(SignInActivity signIn, String phone, String email)
            throws Exception {
        click(signIn.getWindow().getDecorView(), R.id.sign_up_btn);
        SignUpWithEmailActivity signUp = follow(signIn);
        View root = signUp.getWindow().getDecorView();
        type(root, R.id.un_et, "Samir");
        type(root, R.id.password_et, "secret12");
        type(root, R.id.confirm_password_et, "secret12");
        type(root, R.id.phone_et, phone);
        type(root, R.id.email_et, email);
        click(root, R.id.sign_up_btn);
        return signUp;
    }

    /** The stand-in screens build their views in code: the n-th view of their form. */
    private static View formView(Activity activity, int n) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(n);
    }

    private static void waitForToast(int id) {
        waitUntil(() -> string(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signUpWithEmailReturnsOkAndOpensMainScreen() throws Exception {
        SignInActivity signIn = launch(SignInActivity.class);
        SignUpWithEmailActivity signUp = fillEmailSignUp(signIn, "0912 222 333", "samir@example.com");
        waitUntil(signUp::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        assertEquals("249912222333", prefs().getString("user_phone", ""));
        returnResult(signIn, signUp);
        assertTrue(follow(signIn) instanceof MainActivity);
    }

    @Test
    public void duplicatesAndMismatchedPasswordsAreRefused() throws Exception {
        signUp("Other", "249912222444", "taken@example.com", "secret12");
        SignInActivity signIn = launch(SignInActivity.class);
        SignUpWithEmailActivity samePhone = fillEmailSignUp(signIn, "912222444", "free@example.com");
        waitForToast(R.string.sign_up_fail_duplicate_phone);
        assertFalse(samePhone.isFinishing());

        SignUpWithEmailActivity sameEmail = fillEmailSignUp(signIn, "912222555", "TAKEN@example.com");
        waitForToast(R.string.sign_up_fail_duplicate_email);
        assertFalse(sameEmail.isFinishing());

        View root = sameEmail.getWindow().getDecorView();
        type(root, R.id.email_et, "free@example.com");
        type(root, R.id.confirm_password_et, "secret13");
        click(root, R.id.sign_up_btn);
        assertEquals(string(R.string.password_mismatch_msg),
                ((TextView) root.findViewById(R.id.confirm_password_et)).getError().toString());
        assertToast(R.string.validation_failed_msg);
    }

    /** Verifies the number on the Account Kit stand-in and gives the sign-up dialog that follows. */
    private static View phoneSignUpDialog(SignInActivity signIn, String number) throws Exception {
        click(signIn.getWindow().getDecorView(), R.id.sign_up_phone_btn);
        Activity accountKit = follow(signIn);
        assertEquals("+249", ((TextView) formView(accountKit, 0)).getText().toString());
        ((TextView) formView(accountKit, 1)).setText(number);
        formView(accountKit, 2).performClick();
        returnResult(signIn, accountKit);
        waitUntil(() -> latestDialog() != null && latestDialog().isShowing());
        return latestDialog().getWindow().getDecorView();
    }

    @Test
    public void signUpWithPhoneThroughAccountKit() throws Exception {
        SignInActivity signIn = launch(SignInActivity.class);
        View dialog = phoneSignUpDialog(signIn, "912333444");
        assertEquals("+249912333444", ((TextView) dialog.findViewById(R.id.phone_email_tv)).getText().toString());
        type(dialog, R.id.user_name_et, "Huda");
        type(dialog, R.id.password_et, "secret12");
        click(dialog, R.id.continue_sign_btn);
        waitUntil(signIn::isFinishing);
        assertTrue(follow(signIn) instanceof MainActivity);
        assertEquals("Huda", prefs().getString("user_name", ""));
    }

    /** Signs in on the Facebook stand-in and gives the sign-up dialog that follows. */
    private static View facebookSignUpDialog(SignInActivity signIn, String email) throws Exception {
        click(signIn.getWindow().getDecorView(), R.id.login_button);
        Activity facebook = follow(signIn);
        ((TextView) formView(facebook, 0)).setText("Omar");
        ((TextView) formView(facebook, 1)).setText(email);
        formView(facebook, 2).performClick();
        returnResult(signIn, facebook);
        waitUntil(() -> latestDialog() != null && latestDialog().isShowing());
        return latestDialog().getWindow().getDecorView();
    }

    /** Gives the dialog a phone and a password; the main screen opens. */
    private static void finishFacebookSignUp(SignInActivity signIn, View root, String phone)
            throws Exception {
        type(root, R.id.phone_et, phone);
        type(root, R.id.password_et, "secret12");
        click(root, R.id.continue_sign_btn);
        waitUntil(signIn::isFinishing);
        assertTrue(follow(signIn) instanceof MainActivity);
    }

    @Test
    public void signUpWithFacebookAsksPhoneAndPassword() throws Exception {
        SignInActivity signIn = launch(SignInActivity.class);
        View root = facebookSignUpDialog(signIn, "omar@example.com");
        assertEquals("Omar", ((TextView) root.findViewById(R.id.user_name_tv)).getText().toString());
        assertFalse(root.findViewById(R.id.email_et).isEnabled());
        finishFacebookSignUp(signIn, root, "249912444555");
        assertEquals("omar@example.com", prefs().getString("user_email", ""));
    }

    @Test
    public void facebookWithoutEmailHidesItsRow() throws Exception {
        SignInActivity signIn = launch(SignInActivity.class);
        View root = facebookSignUpDialog(signIn, "");
        assertEquals(View.GONE, root.findViewById(R.id.email_layout).getVisibility());
        finishFacebookSignUp(signIn, root, "249912444666");
    }

    /** Cancels the dialog while its sign-up is held on the server; the reply finds it gone. */
    private static void cancelWhileSigningUp(SignInActivity signIn, View dialog) {
        type(dialog, R.id.password_et, "secret12");
        synchronized (server) {
            click(dialog, R.id.continue_sign_btn);
            latestDialog().cancel();
            idle();
        }
        waitUntil(() -> dialog.findViewById(R.id.continue_sign_btn).getVisibility() == View.VISIBLE);
        assertFalse(signIn.isFinishing());
    }

    @Test
    public void signUpDialogsCancelledBeforeTheReplyLeaveTheScreen() throws Exception {
        SignInActivity signIn = launch(SignInActivity.class);
        View phone = phoneSignUpDialog(signIn, "912333555");
        type(phone, R.id.user_name_et, "Huda");
        cancelWhileSigningUp(signIn, phone);

        View facebook = facebookSignUpDialog(signIn, "omar2@example.com");
        type(facebook, R.id.phone_et, "249912444777");
        cancelWhileSigningUp(signIn, facebook);
    }

    @Test
    public void cancelledFacebookSignInShowsToast() throws Exception {
        SignInActivity signIn = launch(SignInActivity.class);
        click(signIn.getWindow().getDecorView(), R.id.login_button);
        Activity facebook = follow(signIn);
        facebook.onBackPressed();
        returnResult(signIn, facebook);
        assertToast(R.string.fb_login_canceled);
    }
}
