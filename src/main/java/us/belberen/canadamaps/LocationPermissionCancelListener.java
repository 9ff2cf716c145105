/*
 * Handles the location-permission explanation dialog being dismissed without a button, by back
 * press or outside tap, by calling the page's hideMyLocation function on the UI thread, just as
 * Cancel does.
 */
package us.belberen.canadamaps;

import android.content.DialogInterface;

final class LocationPermissionCancelListener implements DialogInterface.OnCancelListener {
    private final Map34774 activity;

    LocationPermissionCancelListener(final Map34774 map34774) {
        super();
        activity = map34774;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.webView.loadUrl("javascript:hideMyLocation()");
            }
        });
    }
}
