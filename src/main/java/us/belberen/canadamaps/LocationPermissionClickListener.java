/*
 * Routes the two buttons of the location-permission explanation dialog: OK asks the system for
 * both location permissions, and Cancel calls the page's hideMyLocation function on the UI thread.
 */
package us.belberen.canadamaps;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

final class LocationPermissionClickListener implements DialogInterface.OnClickListener {
    private final Map34774 activity;

    LocationPermissionClickListener(final Map34774 map34774) {
        super();
        activity = map34774;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Request code 1 is the case onRequestPermissionsResult handles; the answer then
                // either starts location updates or hides the location on the page.
                ActivityCompat.requestPermissions(activity, Map34774.locationPermissions, 1);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.webView.loadUrl("javascript:hideMyLocation()");
                    }
                });
                break;
        }
    }
}
