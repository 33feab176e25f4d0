package com.ixtefen.appartments;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import c.a.a.o;

import java.lang.ref.WeakReference;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

/**
 * One queue shared by the whole process, created lazily on first use.
 */
public class RequestQueueProvider {

    private static RequestQueueProvider instance;

    private o requestQueue;

    private WeakReference<Context> contextRef;

    private RequestQueueProvider(Context context) {

        contextRef = new WeakReference<>(context);
        requestQueue = getRequestQueue();
    }

    /**
     * Synchronized so concurrent first calls build only one instance. The context passed in later
     * calls is ignored.
     */
    public static synchronized RequestQueueProvider getInstance(Context context) {

        if (instance == null) {
            instance = new RequestQueueProvider(context);
        }
        return instance;
    }

    public o getRequestQueue() {


        Context context = contextRef.get();


        if (requestQueue == null) {

            // On API 16 to 19 the queue is built with a TlsSocketFactory stack. Newer versions use
            // the default stack.
            if(Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT<= 19) {

                try {
                    c.c.a.a.f.a_2.a(context);
                } catch (c.c.a.a.c.g_2 gex) {
                    c.c.a.a.c.h_2.a(gex.a(), context);
                    // Returning null leaves requestQueue unset, so a later call tries again.
                    return null;
                } catch (c.c.a.a.c.f_2 fex) {
                    return null;
                }
                c.a.a.w.j stack;

                try {
                    stack = new c.a.a.w.j(null, new TlsSocketFactory());
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                    Log.d("Your Wrapper Class", "Could not create new stack for TLS v1.2");
                    // If the TLS factory cannot be created, it falls back to the default stack
                    // instead of failing.
                    stack = new c.a.a.w.j();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    Log.d("Your Wrapper Class", "Could not create new stack for TLS v1.2");
                    stack = new c.a.a.w.j();
                }
                // Uses the application context so the cached queue holds no Activity.
                requestQueue = c.a.a.w.n.a(context.getApplicationContext(), stack);
            }
            else{
                requestQueue = c.a.a.w.n.a(context.getApplicationContext());
            }

        }
        return requestQueue;
    }
}
