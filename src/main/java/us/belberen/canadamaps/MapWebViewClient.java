/*
 * Ties WebView page loading to the activity: when a load starts, pageLoading is set and the
 * refresh item is expanded, and when it finishes, pageLoading is cleared, location access is
 * requested and the item is collapsed.
 */
package us.belberen.canadamaps;

import android.graphics.Bitmap;
import android.support.v4.view.MenuItemCompat;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class MapWebViewClient extends WebViewClient {
    private final Map34774 activity;

    MapWebViewClient(final Map34774 map34774) {
        super();
        activity = map34774;
    }

    @Override
    public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        activity.pageLoading = true;
        activity.refreshMenuItem();
    }

    @Override
    public final void onPageFinished(final WebView view, final String url) {
        // Set before requestLocationAccess so that the first fix after each load is coarse and is
        // stored without a marker update.
        activity.needsFreshFix = true;
        activity.pageLoading = false;

        Map34774.requestLocationAccess(activity);

        if (activity.refreshMenuItem != null)
            MenuItemCompat.collapseActionView(activity.refreshMenuItem);
    }
}
