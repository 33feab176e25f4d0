/*
 * Shared Robolectric base. Before each test it makes sure an ApiServer listens on the port of the
 * app's server URL, resets it, and registers Picasso's provider. After each test it restores the
 * default locale. The static helpers drive activities and dialogs as Android would, idle the main
 * looper so that the app's reply callbacks run, post forms straight to the server, and can swap
 * the server for a plain HTTP server that gives one fixed reply.
 */
package com.ixtefen.appartments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtefen.appartments.widget.ApiUtils;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/**
 * The host's part: the stand-in server on the app's server port, Picasso's provider as Android
 * installs it, and a main looper idled while the app waits for replies.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Created by the first startHost and reused. fixedReply stops it and puts a new ApiServer in
     * its place when closed.
     */
    protected static ApiServer server;

    /**
     * Captured when the class loads, so a test that changes the default locale does not affect the
     * next test.
     */
    static final Locale startLocale = Locale.getDefault();

    @Before
    public void startHost() throws Exception {
        // The port is parsed from R.string.server, so the app's requests to that address reach
        // this server.
        if (server == null) {
            server = new ApiServer(Uri.parse(RuntimeEnvironment.getApplication()
                    .getString(R.string.server)).getPort(), 8);
        }
        // Cleared before every test, because tests assert exact offer lists and counts.
        server.clear();
        server.setVersion(8);
        // Registers the provider under the application id followed by ".com.squareup.picasso", the
        // authority Android would give it, so that Picasso can find its context.
        Robolectric.setupContentProvider(PicassoProvider.class,
                "com.ixtefen.appartments.com.squareup.picasso");
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(startLocale);
    }

    /**
     * Runs every task already queued on the main looper, which is where the app's reply callbacks
     * run.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a button of a dialog and lets the dialog handle it. */
    public static void press(Dialog dialog, int which) {
        ((android.app.AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    /** Idles the main looper until the condition holds, at most ten seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        // Idling before each check lets queued callbacks run, and the 20 ms sleep gives the
        // network threads time between checks. A condition that is still false after 10 seconds
        // throws "timed out".
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Posts a form to the stand-in server, as the app does, and gives its JSON reply. */
    public static JSONObject post(String file, String... pairs) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        // Arguments alternate key and value, so ("type", "2") becomes {type=2}. An odd count
        // throws on pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) params.put(pairs[i], pairs[i + 1]);
        HttpURLConnection connection = (HttpURLConnection) new URL(ApiUtils.buildApiUrl(file,
                RuntimeEnvironment.getApplication())).openConnection();
        // Turning output on makes HttpURLConnection send a POST, with the encoded form as its
        // body.
        connection.setDoOutput(true);
        connection.getOutputStream().write(ApiUtils.encodeParams(params).getBytes());
        // The reply is decoded as UTF-8 and must parse as a JSON object.
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /**
     * Registers a user on the server and returns the id from user_info.
     */
    public static long signUp(String name, String phone, String email, String password) throws Exception {
        return post("signup.php", "un", name, "phone", phone, "email", email, "pw", password)
                .getJSONObject("user_info").getLong("id");
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    public static void assertToast(int id) {
        assertEquals(string(id), ShadowToast.getTextOfLatestToast());
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Answers every call with the given text in place of the stand-in server until closed. */
    public static AutoCloseable fixedReply(String body) throws Exception {
        // Stops the ApiServer and binds a plain HttpServer on the same loopback port, which
        // answers every path with status 200 and the given text. Closing the returned handle stops
        // it and starts a new ApiServer there, so callers use try-with-resources to keep later
        // steps and tests working.
        int port = Uri.parse(string(R.string.server)).getPort();
        server.stop();
        HttpServer fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        fake.createContext("/", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            // The length is given in bytes of the UTF-8 encoding, which is the exact size written
            // next.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        fake.start();
        return () -> {
            fake.stop(0);
            server = new ApiServer(port, 8);
        };
    }

    /** Hands the finished activity's result back to the activity that started it. */
    public static void returnResult(Activity caller, Activity finished) {
        // Only meaningful once finish was called, because only then are the result code and result
        // data final.
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /** Starts the activity that the given one started last, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) throws ClassNotFoundException {
        // Takes the next started intent from the shadow, resolves its target class by name, and
        // runs that activity with the intent through create, start and resume.
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static <T extends Activity> T launch(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    public static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    /** The visible texts under a view, one a line. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // A hidden or gone view adds nothing, and neither do its children. Empty texts are
        // skipped, and the remaining texts come depth-first in child order.
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
