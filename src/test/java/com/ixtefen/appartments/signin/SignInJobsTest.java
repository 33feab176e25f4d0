/*
 * Covers the app's entry flow: splash to sign-in, the server-version update dialog, sign-in by
 * phone or e-mail, and field validation. It also covers the Arabic language switch, contact dialer
 * links and sign-out. openSignIn launches SplashScreen and follows it, so sign-in is always
 * reached as the app reaches it. The saved user is read and written through prefs() under the key
 * "user_id", and server.setVersion sets the version the app is compared against.
 */
package com.ixtefen.appartments.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtefen.appartments.AppTestBase;
import com.ixtefen.appartments.MainActivity;
import com.ixtefen.appartments.R;
import com.ixtefen.appartments.SplashScreen;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Start, sign-in, language, contact us and sign-out. */
public class SignInJobsTest extends AppTestBase {

    /**
     * Starts at SplashScreen so the sign-in screen goes through the same launch path as a real
     * start.
     */
    private SignInActivity openSignIn() throws Exception {
        return follow(launch(SplashScreen.class));
    }

    private void signIn(SignInActivity activity, String user, String password) {
        View root = activity.getWindow().getDecorView();
        type(root, R.id.un_et, user);
        type(root, R.id.pw_et, password);
        click(root, R.id.sign_in_btn);
    }

    @Test
    public void startWithSavedUserOpensMainScreen() throws Exception {
        // A stored user id makes sign-in pass straight on to the main screen. Version 9 is the
        // same value that makes the next test show an update dialog.
        prefs().edit().putLong("user_id", 4).commit();
        server.setVersion(9);
        SignInActivity signIn = openSignIn();
        assertTrue(signIn.isFinishing());
        // A one-second wait gives any late update dialog time to appear before asserting that none
        // did.
        long end = System.currentTimeMillis() + 1000;
        waitUntil(() -> System.currentTimeMillis() > end);
        assertNull(latestDialog());
        assertTrue(follow(signIn) instanceof MainActivity);
    }

    @Test
    public void newerServerVersionShowsUpdateDialogOnBothScreens() throws Exception {
        server.setVersion(9);
        SignInActivity signIn = openSignIn();
        // The update dialog comes after the version check answers, so the test waits for it to be
        // showing.
        waitUntil(() -> latestDialog() != null && latestDialog().isShowing());
        Dialog update = latestDialog();
        assertEquals(string(R.string.update_app),
                ((TextView) update.findViewById(android.R.id.message)).getText().toString());
        ((androidx.appcompat.app.AlertDialog) update).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(update.isShowing());

        MainActivity main = launch(MainActivity.class);
        // The dialog must be a new one from MainActivity, not the one already dismissed on
        // sign-in.
        waitUntil(() -> latestDialog() != update && latestDialog() != null);
        Dialog mainUpdate = latestDialog();
        assertEquals(string(R.string.update_app),
                ((TextView) mainUpdate.findViewById(android.R.id.message)).getText().toString());
        press(mainUpdate, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(mainUpdate.isShowing());
    }

    @Test
    public void currentServerVersionShowsNoDialog() throws Exception {
        // The server version is left unchanged here, so neither check should raise a dialog.
        openSignIn();
        long end = System.currentTimeMillis() + 1000;
        waitUntil(() -> System.currentTimeMillis() > end);
        assertNull(latestDialog());
    }

    @Test
    public void signInWithPhoneSavesUserAndRemembersIt() throws Exception {
        long id = signUp("Amal", "249911111111", "amal@example.com", "secret1");
        SignInActivity signIn = openSignIn();
        ((android.widget.CheckBox) signIn.findViewById(R.id.remember_me_cb)).setChecked(true);
        signIn(signIn, "249911111111", "secret1");
        waitUntil(signIn::isFinishing);
        assertTrue(follow(signIn) instanceof MainActivity);
        // The id saved in preferences must equal the one returned when the account was signed up.
        assertEquals(id, prefs().getLong("user_id", -1));

        // A second pass through the splash screen must prefill both fields from the remembered
        // sign-in.
        SignInActivity next = openSignIn();
        assertEquals("249911111111", ((EditText) next.findViewById(R.id.un_et)).getText().toString());
        assertEquals("secret1", ((EditText) next.findViewById(R.id.pw_et)).getText().toString());
    }

    @Test
    public void signInWithEmailOpensMainScreen() throws Exception {
        signUp("Amal", "249911111112", "amal2@example.com", "secret1");
        SignInActivity signIn = openSignIn();
        signIn(signIn, "amal2@example.com", "secret1");
        waitUntil(signIn::isFinishing);
        assertTrue(follow(signIn) instanceof MainActivity);
    }

    @Test
    public void wrongPasswordShowsFailure() throws Exception {
        signUp("Amal", "249911111113", "amal3@example.com", "secret1");
        SignInActivity signIn = openSignIn();
        signIn(signIn, "amal3@example.com", "wrong-password");
        waitUntil(() -> string(R.string.sign_in_failure).equals(
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // A refused sign-in keeps the screen open and saves no id; -1 here is the default for a
        // missing key.
        assertFalse(signIn.isFinishing());
        assertEquals(-1, prefs().getLong("user_id", -1));
    }

    @Test
    public void emptyAndShortFieldsShowTheirErrors() throws Exception {
        SignInActivity signIn = openSignIn();
        // An empty user name and a two-character password each fail validation, and a general
        // toast follows.
        signIn(signIn, "", "ab");
        // Only the start of the error is checked, so the message may carry extra text after the
        // empty-field wording.
        assertTrue(((EditText) signIn.findViewById(R.id.un_et)).getError().toString()
                .startsWith(string(R.string.add_product_empty_field)));
        assertEquals(string(R.string.add_product_invalid_field),
                ((EditText) signIn.findViewById(R.id.pw_et)).getError().toString());
        assertToast(R.string.validation_failed_msg);
    }

    @Test
    public void arabicRestartsRightToLeftWithItsFilterIconAndMarksTheItem() throws Exception {
        SignInActivity signIn = openSignIn();
        click(signIn.getWindow().getDecorView(), R.id.language_layout);
        click(latestDialog().getWindow().getDecorView(), R.id.language_item_arabic);
        // Choosing Arabic closes sign-in and goes back through SplashScreen, which starts a new
        // sign-in in the right-to-left layout.
        assertTrue(signIn.isFinishing());
        SplashScreen splash = follow(signIn);
        SignInActivity restarted = follow(splash);
        assertEquals(View.LAYOUT_DIRECTION_RTL,
                restarted.getResources().getConfiguration().getLayoutDirection());

        click(restarted.getWindow().getDecorView(), R.id.language_layout);
        View arabicItem = latestDialog().findViewById(R.id.language_item_arabic);
        // Reopening the language dialog must show the Arabic item with the selected border
        // background.
        assertEquals(R.drawable.button_border_selected_background,
                shadowOf(arabicItem.getBackground()).getCreatedFromResId());

        MainActivity main = launch(MainActivity.class);
        androidx.appcompat.widget.Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The main screen's toolbar must use the Arabic filter icon as its navigation icon.
        assertEquals(R.mipmap.ic_filter_ar, shadowOf(toolbar.getNavigationIcon()).getCreatedFromResId());
    }

    @Test
    public void contactNumbersOpenTheDialerOnBothScreens() throws Exception {
        // A placeholder dialer activity is registered for ACTION_DIAL with a tel: scheme, so the
        // dial intent resolves under Robolectric.
        ComponentName dialer = new ComponentName("com.android.dialer", "Dialer");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(dialer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_DIAL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tel");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(dialer, filter);

        SignInActivity signIn = openSignIn();
        click(signIn.getWindow().getDecorView(), R.id.contact_layout);
        idle();
        TextView third = latestDialog().findViewById(R.id.phone_3);
        third.performClick();
        // getNextStartedActivity removes the intent it returns, and its data must be "tel:" plus
        // the number shown on the tapped entry.
        assertEquals("tel:" + third.getText(), shadowOf(signIn).getNextStartedActivity().getDataString());

        MainActivity main = launch(MainActivity.class);
        click(main.getWindow().getDecorView(), R.id.contact_layout);
        idle();
        TextView first = latestDialog().findViewById(R.id.phone_1);
        first.performClick();
        assertEquals("tel:" + first.getText(), shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void signOutForgetsUserAndOpensSignIn() throws Exception {
        // A user is stored first so that sign-out has something to forget.
        prefs().edit().putLong("user_id", 4).commit();
        MainActivity main = launch(MainActivity.class);
        click(main.getWindow().getDecorView(), R.id.sign_out_layout);
        // The negative button cancels, so the main screen stays open.
        press(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());

        click(main.getWindow().getDecorView(), R.id.sign_out_layout);
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // Reading with a default of 0 shows the key was overwritten with -1 rather than being
        // removed.
        assertEquals(-1, prefs().getLong("user_id", 0));
        assertTrue(main.isFinishing());
        assertTrue(follow(main) instanceof SignInActivity);
    }
}
