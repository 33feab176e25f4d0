/*
 * Drives password reset through the UI, by e-mail code and by phone verification, against the
 * local test server. E-mail codes are taken from the server's printed "mail to" line. Each
 * successful path ends in assertPasswordChanged, which checks the new password against the server
 * with signin.php. Failure paths check the field errors, toasts and dialog the screens show.
 */
package com.ixtefen.appartments.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtefen.appartments.AppTestBase;
import com.ixtefen.appartments.MainActivity;
import com.ixtefen.appartments.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Password reset by e-mail and by phone. */
public class ResetPasswordJobsTest extends AppTestBase {

    /**
     * Opens the forgot-password dialog, presses the chosen reset button and follows the activity
     * that sign-in then starts. T is inferred from the caller's variable, so a wrong button only
     * shows up as a ClassCastException at the call site.
     */
    private <T extends Activity> T chooseReset(SignInActivity signIn, int button) throws Exception {
        click(signIn.getWindow().getDecorView(), R.id.forgot_password_layout);
        click(latestDialog().getWindow().getDecorView(), button);
        return follow(signIn);
    }

    /** Asks for the code of an e-mail and reads it from the server's "mailed" line. */
    private String requestCode(ResetPasswordWithEmailActivity reset, String email) {
        // System.out is swapped for a buffer so the server's printed mail line can be read back.
        // The finally block puts the real stream back even when waitUntil fails.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            View root = reset.getWindow().getDecorView();
            type(root, R.id.email_et, email);
            click(root, R.id.check_email_btn);
            // The code field appearing is the sign that the server accepted the e-mail and the
            // code was mailed.
            waitUntil(() -> root.findViewById(R.id.code_et).getVisibility() == View.VISIBLE);
        } finally {
            System.setOut(out);
        }
        Matcher mail = Pattern.compile("mail to " + Pattern.quote(email) + ": code (\\d+)").matcher(log.toString());
        assertTrue(mail.find());
        return mail.group(1);
    }

    /** The reset screen closes with RESULT_OK, the main screen opens and the new password signs in. */
    private static void assertPasswordChanged(SignInActivity signIn, Activity reset, String user)
            throws Exception {
        // The reset screen closes itself first. returnResult then passes its result back to
        // sign-in, which is expected to open MainActivity.
        waitUntil(reset::isFinishing);
        returnResult(signIn, reset);
        assertTrue(follow(signIn) instanceof MainActivity);
        // A status of 1 from signin.php with "new-secret" is what the test takes as the password
        // having changed on the server.
        assertEquals(1, post("signin.php", "un", user, "pw", "new-secret").getInt("status"));
    }

    /** A confirmation that differs is refused; the matching one is sent. */
    private static void enterNewPassword(View root, int password, int confirm) {
        // The confirmation first differs by a trailing X. The error must appear on the
        // confirmation field, and only the retyped matching value submits the change.
        type(root, password, "new-secret");
        type(root, confirm, "new-secretX");
        click(root, R.id.change_password_btn);
        assertEquals(string(R.string.password_mismatch_msg),
                ((TextView) root.findViewById(confirm)).getError().toString());
        type(root, confirm, "new-secret");
        click(root, R.id.change_password_btn);
    }

    @Test
    public void resetByEmailChangesPasswordAndOpensMainScreen() throws Exception {
        // Each test uses its own phone number and e-mail, so accounts made on the shared server
        // don't collide between tests.
        signUp("Rania", "249915555111", "rania@example.com", "old-secret");
        SignInActivity signIn = launch(SignInActivity.class);
        ResetPasswordWithEmailActivity reset = chooseReset(signIn, R.id.reset_via_email_btn);
        View root = reset.getWindow().getDecorView();
        // The code is fetched and typed before pressing check, and only then is the new password
        // entered.
        type(root, R.id.code_et, requestCode(reset, "rania@example.com"));
        click(root, R.id.check_code_btn);
        enterNewPassword(root, R.id.password_et, R.id.confirm_password_et);
        assertPasswordChanged(signIn, reset, "rania@example.com");
    }

    @Test
    public void threeWrongCodesCloseTheScreen() throws Exception {
        signUp("Rania", "249915555222", "rania2@example.com", "old-secret");
        ResetPasswordWithEmailActivity reset = launch(ResetPasswordWithEmailActivity.class);
        // Adding one to the real code gives a value that can never match, e.g. code 4821 becomes
        // "4822".
        String wrong = String.valueOf(Integer.parseInt(requestCode(reset, "rania2@example.com")) + 1);
        View root = reset.getWindow().getDecorView();
        // Checking with the code field still empty must show the invalid-field error before any
        // wrong attempts are counted.
        click(root, R.id.check_code_btn);
        assertEquals(string(R.string.add_product_invalid_field),
                ((TextView) root.findViewById(R.id.code_et)).getError().toString());
        // Three wrong codes in a row must raise the max-tries dialog. Pressing its positive button
        // has to close the reset screen.
        for (int i = 0; i < 3; i++) {
            type(root, R.id.code_et, wrong);
            click(root, R.id.check_code_btn);
        }
        Dialog maxTries = latestDialog();
        assertEquals(string(R.string.reset_password_code_max_tries_dialog_msg),
                ((TextView) maxTries.findViewById(android.R.id.message)).getText().toString());
        ((androidx.appcompat.app.AlertDialog) maxTries).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // idle lets the dialog's click handler run before isFinishing is checked.
        idle();
        assertTrue(reset.isFinishing());
    }

    @Test
    public void unknownEmailShowsItsToast() throws Exception {
        // No account is signed up here, so this address is unknown to the server.
        ResetPasswordWithEmailActivity reset = launch(ResetPasswordWithEmailActivity.class);
        type(reset.getWindow().getDecorView(), R.id.email_et, "nobody@example.com");
        click(reset.getWindow().getDecorView(), R.id.check_email_btn);
        waitUntil(() -> string(R.string.user_check_not_existed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void resetByPhoneChangesPasswordOfTheVerifiedNumber() throws Exception {
        // Two accounts are created so the test can show that only the number returned by
        // verification is changed, not the one first typed.
        signUp("Rania", "249915555333", "rania3@example.com", "old-secret");
        signUp("Sami", "249915555444", "sami@example.com", "old-secret");
        SignInActivity signIn = launch(SignInActivity.class);
        ResetPasswordWithPhoneActivity reset = chooseReset(signIn, R.id.reset_via_phone_btn);
        View root = reset.getWindow().getDecorView();
        type(root, R.id.phone_check_et, "249915555333");
        click(root, R.id.check_phone_btn);
        // Checking the phone starts a verification activity. The test waits for it, then follows
        // it.
        waitUntil(() -> org.robolectric.Shadows.shadowOf(reset).peekNextStartedActivity() != null);
        Activity accountKit = follow(reset);
        // The verification form is the first child of the content view. Child 1 holds the number,
        // prefilled with the one typed into the reset screen, and child 2 is the submit view.
        ViewGroup form = (ViewGroup) ((ViewGroup) accountKit.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("249915555333", ((TextView) form.getChildAt(1)).getText().toString());
        ((TextView) form.getChildAt(1)).setText("915555444");
        form.getChildAt(2).performClick();
        returnResult(reset, accountKit);

        // The new-password field becomes visible only after reset has handled the verification
        // result.
        waitUntil(() -> root.findViewById(R.id.new_pass_e_t).getVisibility() == View.VISIBLE);
        enterNewPassword(root, R.id.new_pass_e_t, R.id.new_pass_confirm_e_t);
        assertPasswordChanged(signIn, reset, "249915555444");
        // The first account must still sign in with its old password, proving that only the
        // verified number's account changed.
        assertEquals(1, post("signin.php", "un", "249915555333", "pw", "old-secret").getInt("status"));
    }

    @Test
    public void unknownPhoneShowsItsToast() throws Exception {
        ResetPasswordWithPhoneActivity reset = launch(ResetPasswordWithPhoneActivity.class);
        // This number belongs to no account made in this test.
        type(reset.getWindow().getDecorView(), R.id.phone_check_et, "249900000999");
        click(reset.getWindow().getDecorView(), R.id.check_phone_btn);
        waitUntil(() -> string(R.string.phone_check_failure).equals(ShadowToast.getTextOfLatestToast()));
    }
}
