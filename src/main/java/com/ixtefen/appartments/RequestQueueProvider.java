/*
 * Holds one process-wide Volley RequestQueue behind a lazily created singleton. The first
 * getInstance call fixes the context, kept only through a weak reference, and later calls ignore
 * their argument and return the same instance. The queue is built once on the application context.
 * On SDK 16 to 19 it first tries to update the security provider through Google Play services and
 * to use a TLS socket factory.
 */
package com.ixtefen.appartments;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.android.volley.RequestQueue;

import java.lang.ref.WeakReference;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

public class RequestQueueProvider {

    private static RequestQueueProvider instance;

    private RequestQueue requestQueue;

    private WeakReference<Context> contextRef;

    private RequestQueueProvider(Context context) {

        contextRef = new WeakReference<>(context);
        // Builds the queue at once, while the caller still holds the passed context strongly.
        requestQueue = getRequestQueue();
    }

    public static synchronized RequestQueueProvider getInstance(Context context) {

        if (instance == null) {
            instance = new RequestQueueProvider(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {


        Context context = contextRef.get();


        // The context is used only here; once the queue exists it is returned without reading the
        // context.
        if (requestQueue == null) {

            // API levels 16 to 19 inclusive take the custom-stack path, and every other level uses
            // Volley's default stack.
            if(Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT<= 19) {

                try {
                    com.google.android.gms.security.ProviderInstaller.installIfNeeded(context);
                } catch (com.google.android.gms.common.GooglePlayServicesRepairableException gex) {
                    com.google.android.gms.common.GooglePlayServicesUtil.showErrorNotification(gex.getConnectionStatusCode(), context);
                    // Without the updated provider the TLS stack below is still built.
                } catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException fex) {
                    // As above: the queue is built all the same.
                }
                com.android.volley.toolbox.HurlStack stack;

                try {
                    stack = new com.android.volley.toolbox.HurlStack(null, new TlsSocketFactory());
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                    Log.d("Your Wrapper Class", "Could not create new stack for TLS v1.2");
                    // If the TLS factory cannot be made, a default HurlStack is used so that a
                    // queue is still built.
                    stack = new com.android.volley.toolbox.HurlStack();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    Log.d("Your Wrapper Class", "Could not create new stack for TLS v1.2");
                    stack = new com.android.volley.toolbox.HurlStack();
                }
                requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(context.getApplicationContext(), stack);
            }
            else{
                requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(context.getApplicationContext());
            }

        }
        return requestQueue;
    }
}
