/*
 * Shows a map page from the app's bundled assets in a WebView and feeds it the device location
 * through a JavaScript bridge. When a page finishes loading, the activity checks location
 * permission and starts a coarse request; the first fix is stored without touching the page. Later
 * requests come from the page through the bridge, use fine accuracy, and push results back by
 * calling page functions. The bridge, page callbacks, permission result and location listener
 * share awaitingFirstFix, locationEnabled, pageLoading and lastLocation. Updates stop after each
 * handled fix and on pause, so each request gives one round of positioning.
 */
package us.belberen.canadamaps;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Acts as its own LocationListener, so every requestLocationUpdates and removeUpdates call passes
 * this activity, and the page learns of new fixes only through the javascript: URLs loaded from
 * onLocationChanged.
 */
public class Map34772 extends AndromoActivity implements LocationListener {

    /**
     * Needed by the JavaScript code to wake up the Location Manager and start receiving the current Location
     */
    public class JavaScriptInterface {
        /**
         * Reports 0.0 while there is no fix or location is turned off, which is also a valid
         * coordinate, so the page has to ask isLocationAvailable first to tell the two apart.
         */
        @JavascriptInterface
        public double getLatitude() {
            double result = 0.0;

            if (locationEnabled && (null != lastLocation)) {
                result = lastLocation.getLatitude();
            }

            return result;
        }

        /**
         * Same rule as getLatitude: 0.0 stands in for "no fix", and isLocationAvailable is the way
         * to tell it from a real longitude.
         */
        @JavascriptInterface
        public double getLongitude() {
            double result = 0.0;

            if (locationEnabled && (null != lastLocation)) {
                result = lastLocation.getLongitude();
            }

            return result;
        }

        /**
         * Clearing awaitingFirstFix before the permission check makes the next
         * startLocationUpdates pick a fine-accuracy provider and makes onLocationChanged take its
         * else branch, which reports the fix to the page instead of storing it silently. Calls
         * from the page arrive on a WebView background thread, which is why every page call below
         * is posted with runOnUiThread.
         */
        @JavascriptInterface
        public void refreshCurrentLocation() {
            if (locationEnabled) {
                awaitingFirstFix = false;

                // check for permission, if needed
                //

                if ((ActivityCompat.checkSelfPermission(Map34772.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                        (ActivityCompat.checkSelfPermission(Map34772.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Map34772.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Map34772.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // show an explanation and then request the permission
                        String message = getString(R.string.location_permission_request);

                        // OK and Cancel share this listener and are told apart by the which
                        // argument; any other button value does nothing.
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The result comes back later in
                                        // onRequestPermissionsResult, matched by the request code,
                                        // and updates start there only if every permission was
                                        // granted.
                                        ActivityCompat.requestPermissions(Map34772.this, permissions, PERMISSIONS_ACCESS_LOCATION);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // hide the my location button in the browser page
                                                //
                                                webView.loadUrl("javascript:hideMyLocation()");
                                            }
                                        });

                                        break;
                                }
                            }
                        };

                        // Covers dismissal without a button, such as back or tapping outside, so
                        // the page hides its location button just as it does after Cancel.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // hide the my location button in the browser page
                                        //
                                        webView.loadUrl("javascript:hideMyLocation()");
                                    }
                                });
                            }
                        };

                        // Shown only when the platform says a rationale is due, that is, the user
                        // has declined before without blocking further requests.
                        AlertDialog.Builder builder = new AlertDialog.Builder(Map34772.this);
                        builder.setMessage(message).
                                setPositiveButton(android.R.string.ok, clickListener).
                                setNegativeButton(android.R.string.cancel, clickListener).
                                setOnCancelListener(cancelListener).
                                create().show();
                    } else {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(Map34772.this, permissions, PERMISSIONS_ACCESS_LOCATION);
                    }
                } else {
                    // Both permissions are already held, so the fine-accuracy request starts at
                    // once with no dialog.
                    startLocationUpdates();
                }
            }
        }

        /**
         * Lets the page stop listening itself; removeUpdates is skipped if no update request was
         * ever made.
         */
        @JavascriptInterface
        public void stopLocationRequest() {
            if (locationEnabled) {
                stopLocationUpdates();
            }
        }

        /**
         * True only after some fix has been stored, whether from the silent first fix, a cached
         * provider fix or a later update.
         */
        @JavascriptInterface
        public boolean isLocationAvailable() {
            boolean result = false;

            if (locationEnabled && null != lastLocation) {
                result = true;
            }

            return result;
        }

        /**
         * Builds the same navigation intent as navigateToLocation and asks whether any activity
         * accepts it with the default category, the set startActivity chooses from. The
         * coordinates are joined with Java's double formatting, so 45.4215 and -75.6972 give the
         * query 45.4215,-75.6972.
         */
        @JavascriptInterface
        public boolean isNavigationAppAvailable(double latitude, double longitude) {
            boolean result = false;

            if (locationEnabled) {
                Intent navigationIntent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("google.navigation:q=" + latitude + "," + longitude));

                List<ResolveInfo> activities = getPackageManager().queryIntentActivities(navigationIntent, PackageManager.MATCH_DEFAULT_ONLY);
                result = activities.size() > 0;
            }

            return result;
        }

        /**
         * Hands the destination to an outside navigation app. If no app takes this intent,
         * startActivity throws, which is why isNavigationAppAvailable answers for the exact same
         * URI.
         */
        @JavascriptInterface
        public void navigateToLocation(double latitude, double longitude) {
            if (locationEnabled) {
                Intent navigationIntent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("google.navigation:q=" + latitude + "," + longitude));

                startActivity(navigationIntent);
            }
        }
    }


    /**
     * Both location permissions are requested together, and the checks elsewhere treat location as
     * allowed only when both are granted.
     */
    static String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Request code that lets onRequestPermissionsResult tell this request apart from any made by
     * the superclass.
     */
    private static final int PERMISSIONS_ACCESS_LOCATION = 1;

    /**
     * Toolbar refresh item, set once the menu is inflated; its expanded action view serves as the
     * page-loading indicator.
     */
    MenuItem refreshItem;
    /**
     * Starts at -1 so the id is fetched from ActivityIdProvider just once per instance.
     */
    int cachedId = -1;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private int pendingState = -1;
    WebView webView = null;
    private Location lastLocation = null;
    private LocationManager locationManager = null;
    /**
     * Gate checked by every bridge method and location routine; while false, the bridge reports no
     * location and nothing is requested.
     */
    boolean locationEnabled = true;
    /**
     * True after each page load so the first fix is taken coarsely and stored without moving the
     * map; false once the page has asked for the current location.
     */
    boolean awaitingFirstFix = true;
    /**
     * Set between onPageStarted and onPageFinished so a menu created mid-load can still show the
     * loading state.
     */
    boolean pageLoading = false;

    /**
     * Reachability of the parent screen is delegated to the shared checker with a fixed key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Map34772_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The layout must contain the webViewMap WebView and the contentAdLayout container that
        // onCreate looks up.
        setContentView(R.layout.map_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (-1 == cachedId) {
            cachedId = ActivityIdProvider.getActivityId(this);
        }

        setToolbarTitle(R.string.Map34772_activity_title);

        // A layout without this view leaves webView null; the setup below is then skipped, and
        // later calls that check for null do nothing.
        webView = findViewById(R.id.webViewMap);
        if (null != webView) {
            // JavaScript must be on for both the bridge and the javascript: URLs this class loads
            // to call page functions.
            webView.getSettings().setJavaScriptEnabled(true);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            // Registered before the first loadUrl so the bridge object is there when the page's
            // scripts first run.
            webView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Marks loading and expands the refresh item when the menu already exists;
                    // otherwise onCreateOptionsMenu shows the state once the menu is built.
                    pageLoading = true;
                    updateRefreshItem();
                }

                @Override
                public void onPageFinished(WebView view, final String url) {
                    // Every finished load, including reloads from the refresh item, starts a fresh
                    // silent coarse fix.
                    awaitingFirstFix = true;
                    pageLoading = false;

                    if (locationEnabled) {
                        // check for permission
                        //
                        if ((ActivityCompat.checkSelfPermission(Map34772.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                                (ActivityCompat.checkSelfPermission(Map34772.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

                            // Should we show an explanation?
                            if (ActivityCompat.shouldShowRequestPermissionRationale(Map34772.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                                    ActivityCompat.shouldShowRequestPermissionRationale(Map34772.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                // show an explanation and then request the permission
                                String message = getString(R.string.location_permission_request);

                                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Map34772.this, permissions, PERMISSIONS_ACCESS_LOCATION);
                                                break;

                                            case DialogInterface.BUTTON_NEGATIVE:
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // hide the my location button in the browser page
                                                        //
                                                        webView.loadUrl("javascript:hideMyLocation()");
                                                    }
                                                });

                                                break;
                                        }
                                    }
                                };

                                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // hide the my location button in the browser page
                                                //
                                                webView.loadUrl("javascript:hideMyLocation()");
                                            }
                                        });
                                    }
                                };

                                AlertDialog.Builder builder = new AlertDialog.Builder(Map34772.this);
                                builder.setMessage(message).
                                        setPositiveButton(android.R.string.ok, clickListener).
                                        setNegativeButton(android.R.string.cancel, clickListener).
                                        setOnCancelListener(cancelListener).
                                        create().show();
                            } else {
                                // No explanation needed, we can request the permission.
                                ActivityCompat.requestPermissions(Map34772.this, permissions, PERMISSIONS_ACCESS_LOCATION);
                            }
                        } else {
                            // Runs with awaitingFirstFix just set, so this is the coarse request
                            // whose first fix onLocationChanged stores silently.
                            startLocationUpdates();
                        }
                    }

                    // Collapsing the action view ends the loading indicator started in
                    // onPageStarted.
                    if (null != refreshItem) {
                        MenuItemCompat.collapseActionView(refreshItem);
                    }
                }
            });
            // The page comes from the app's bundled assets, so onPageStarted and onPageFinished
            // fire for it like any load.
            webView.loadUrl("file:///android_asset/Map34772/map.html");
        }

        LinearLayout linearLayout = findViewById(R.id.contentAdLayout);
        // Fills the content ad area; onDelayedAdLoad repeats the same call.
        AdLoader.loadContentAd(this, linearLayout);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (null != webView) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A page function is called so any open info window is closed after rotation
                    // or another configuration change.
                    webView.loadUrl("javascript:closeActiveInfoWindow()");
                }
            });
        }
    }

    /**
     * Expanding the action view switches the refresh item to its loading look; nothing happens
     * before the menu exists.
     */
    protected final void updateRefreshItem() {
        if (null != refreshItem) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public void onStart() {
        super.onStart();    // Call the superclass method first
    }

    @Override
    public void onStop() {
        super.onStop();    // Call the superclass method first
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.map_options_menu, menu);
        // The menu may be built after loading has begun, so the pageLoading check below catches up
        // on a missed onPageStarted.
        refreshItem = menu.findItem(R.id.refresh);

        if (pageLoading) {
            updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // A reload runs onPageStarted and onPageFinished again, so it also resets
                // awaitingFirstFix and the location flow.
                webView.reload();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The WebView method is looked up by name through reflection, and location updates are
        // then removed. Nothing restarts them in onResume; a new request comes only from the page
        // or a reload.
        invokeWebViewMethod("onPause");
        stopLocationUpdates();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resumes the WebView paused in onPause; location stays off until the page asks for it
        // again.
        invokeWebViewMethod("onResume");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout linearLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, linearLayout);
    }

    /**
     * Finds a public no-argument WebView method by name and calls it on the current view. A
     * missing method, access failure or exception thrown inside the call is swallowed, so pause
     * and resume go on regardless.
     */
    private void invokeWebViewMethod(String name) {
        if (null != webView) {
            try {
                Method method = WebView.class.getMethod(name);
                if (null != method) {
                    method.invoke(webView);
                }
            } catch (NoSuchMethodException e) {
                // ignore
            } catch (IllegalAccessException e) {
                // ignore
            } catch (InvocationTargetException e) {
                // ignore
            }
        }
    }

/* GPS - START */

    private void stopLocationUpdates() {
        // Remove the GPS hardware/listener
        if ((locationEnabled) && (null != locationManager)) {
            // The listener is removed only from the manager kept by the last startLocationUpdates
            // call.
            locationManager.removeUpdates(this);
        }
    }

    /**
     * A cancelled request yields empty results and counts as denied, and so does any single
     * non-granted entry, because both fine and coarse access are needed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_ACCESS_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                boolean allGranted = false;
                if (grantResults.length > 0) {
                    allGranted = true;
                    for (int eachGrant : grantResults) {
                        if (eachGrant != PackageManager.PERMISSION_GRANTED) {
                            allGranted = false;
                            break;
                        }
                    }
                }

                if (allGranted) {
                    // The accuracy chosen depends on awaitingFirstFix at this moment: coarse when
                    // the request came from a page load, fine when it came from the bridge.
                    startLocationUpdates();
                } else {
                    // permission denied, boo! Disable the
                    // functionality that depends on this permission.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // hide the my location button in the browser page
                            //
                            webView.loadUrl("javascript:hideMyLocation()");
                        }
                    });
                }
                // Returning here keeps a handled location result from also reaching the
                // superclass.
                return;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The manager is fetched again on each call and kept for stopLocationUpdates. getBestProvider
     * with true picks only enabled providers, so with none enabled no request is made and
     * lastLocation stays as it was.
     */
    final void startLocationUpdates() {
        if (locationEnabled) {
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            if (null != locationManager) {
                // Define the criteria how to select the location provider
                Criteria criteria = new Criteria();				//default criteria
                if (awaitingFirstFix) {
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                } else {
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                }
                String provider = locationManager.getBestProvider(criteria, true);
                if (provider != null) {
                    // Zero minimum time and distance ask for fixes as often as the provider can
                    // give them; the stream is cut short by stopLocationUpdates in
                    // onLocationChanged.
                    locationManager.requestLocationUpdates(provider, 0, 0, this);
                    // This overwrites lastLocation straight away when the provider has a cached
                    // fix; without one, the earlier fix is kept.
                    Location cachedLocation = locationManager.getLastKnownLocation(provider);
                    if (null != cachedLocation) {
                        lastLocation = cachedLocation;
                    }
                }
            }
        }
    }

    /**
     * Handles two phases. While awaitingFirstFix is set, the fix is stored silently and updates
     * stop. After that, the fix is reported to the page, and the stored fix is replaced only when
     * it is more accurate or accuracy cannot be compared.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (locationEnabled && (null != location)) {
            if (awaitingFirstFix) {
                lastLocation = location;

                // stop updates until the user has prompted for the current position
                stopLocationUpdates();

                // Clearing the flag here means the next request, even one from a later page
                // action, is handled as a user request.
                awaitingFirstFix = false;
            } else {
                if (null != webView) {
                    // With no earlier fix, the new one is taken as it is and the page is told with
                    // true.
                    if (null == lastLocation) {
                        lastLocation = location;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Set the map to show to the new location
                                //
                                webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                            }
                        });
                    } else {
                        // getAccuracy is a radius in metres, so a smaller value is better. If
                        // either fix has no accuracy figure, the newer fix simply wins.
                        if (location.hasAccuracy() && lastLocation.hasAccuracy()) {
                            // Is the new location more accurate than the last location?
                            float accuracyChange = location.getAccuracy() - lastLocation.getAccuracy();
                            // The cast truncates toward zero, so the new radius must be at least a
                            // full metre smaller: 12 against 20 gives -8 and replaces the fix, but
                            // 19.5 against 20 gives -0.5, which becomes 0 and keeps the old one.
                            boolean betterAccuracy = ((int) accuracyChange < 0);
                            if (betterAccuracy) {
                                lastLocation = location;

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Set the map to show to the new location
                                        //
                                        webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                    }
                                });
                            } else {
                                // The stored fix is kept, and the page is still told to refresh
                                // its marker, with false to show that no better position arrived.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Set the map to show to the new location
                                        //
                                        webView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                                    }
                                });
                            }
                        } else {
                            lastLocation = location;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Set the map to show to the new location
                                    //
                                    webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                }
                            });
                        }
                    }

                    // stop updates until the user has prompted for the current position
                    stopLocationUpdates();
                }
            }
        }
    }

    /**
     * Provider on/off changes are not tracked; the next startLocationUpdates picks from the
     * providers enabled at that time.
     */
    @Override
    public void onProviderDisabled(String provider) {
        // required for interface, not used
    }

    @Override
    public void onProviderEnabled(String provider) {
        // required for interface, not used
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // required for interface, not used
    }

/* GPS - END */



    @Override
    protected boolean getHandleCustomWindowColor() {
        // Window colour handling is left to the superclass defaults.
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        // Reported as a top-level screen rather than a detail screen.
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label that the analytics code receives with the title from
        // getActivityTitleForAnalytics.
        return "Map";
    }
}
