/*
 * When a subclass stops, drops its queued requests tagged "network_request" from the shared
 * request queue.
 */
package com.ixtefen.appartments;

public abstract class CancellableActivity extends BaseActivity {

    @Override
    protected void onStop() {
        super.onStop();

        RequestQueueProvider.getInstance(this)
                .getRequestQueue()
                .cancelAll("network_request");
    }
}
