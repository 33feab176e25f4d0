/*
 * Starts the app by hand under Robolectric instead of asserting anything. It makes sure an
 * ApiServer answers on the port taken from the app's server string and logs every finished Volley
 * request. It then launches SplashScreen and, for three seconds, keeps following whatever activity
 * the current one starts. Finally it prints the activity left on top with its texts and saves its
 * drawn window to target/screen.png.
 */
package com.ixtefen.appartments;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.android.volley.RequestQueue;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.net.Socket;

import apiserver.ApiServer;

/**
 * The start command (README): not part of the test run. Does the host's part under Robolectric,
 * launches SplashScreen, follows the activities it starts until the app settles, prints the shown
 * activity with its visible texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The port is read from the URI in R.string.server, so the launched app and the local
        // server agree on one address.
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server)).getPort();
        // A successful connect means some server is already listening, so none is started. A
        // refused connect lands in the catch block below, which starts one.
        try (Socket ignored = new Socket("localhost", port)) {
            System.out.println("server already listening on " + port);
        } catch (java.io.IOException notListening) {
            new ApiServer(port, 8);
        }
        // Registers Picasso's content provider under the app's package-based authority by hand, so
        // image loading works under the test runner.
        Robolectric.setupContentProvider(PicassoProvider.class,
                "com.ixtefen.appartments.com.squareup.picasso");
        RequestQueue queue = RequestQueueProvider.getInstance(RuntimeEnvironment.getApplication())
                .getRequestQueue();
        // Each finished request prints its URL, which lets the run show which server calls the
        // screens made while settling.
        queue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                System.out.println("answered: " + request.getUrl());
            }
        });

        Activity shown = AppTestBase.launch(SplashScreen.class);
        // The app gets a fixed three-second window to settle, however many activities it chains
        // through.
        long settle = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < settle) {
            // A condition that is always true makes waitUntil return after one pass, which runs
            // pending work before checking for a newly started activity.
            AppTestBase.waitUntil(() -> true);
            // Only a started activity is followed, so `shown` ends as the last screen the chain
            // reached.
            if (shadowOf(shown).peekNextStartedActivity() != null) {
                shown = AppTestBase.follow(shown);
            }
            Thread.sleep(50);
        }

        View screen = shown.getWindow().getDecorView();
        System.out.println("shown: " + shown.getClass().getName());
        System.out.print(AppTestBase.texts(screen));
        // The bitmap takes the decor view's current size; the view must already be laid out for
        // these sizes to be usable.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must exist there or
        // the FileOutputStream constructor throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }
}
