/*
 * Shows a map page bundled in the assets inside a WebView and supplies it with the device
 * position. The page calls into the activity through the JavaScriptInterface bridge: it asks for a
 * fix, reads the coordinates, and can start navigation. The activity calls back into the page with
 * javascript: URLs such as refreshCurrentLocationMarker and hideMyLocation. The bridge, the
 * WebViewClient callbacks and the LocationListener methods all share currentLocation, firstFix and
 * locationManager. After each page load, once both permissions are held, one coarse fix is stored
 * silently. Later fixes requested by the page are fine, and they replace the marker position only
 * when they are more accurate.
 */
package us.belberen.canadamaps;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

// Map screen.
public class Map34771 extends AndromoActivity implements LocationListener {

    /**
     * Fine and coarse location are always requested together with request code 1, which
     * onRequestPermissionsResult matches; location counts as usable only when both are granted.
     */
    static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    // Index assigned to this activity
    int activityIndex = -1;

    private int cachedIndex = -1;

    /**
     * Shared by every instance of this screen; isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Null until onCreate finds the view; the location, menu and lifecycle code all reach the page
     * through it.
     */
    WebView mapView = null;

    /**
     * Last accepted fix, null until startLocationUpdates seeds it or onLocationChanged receives
     * one; the bridge getters read it for the page.
     */
    private Location currentLocation = null;

    /**
     * Assigned by startLocationUpdates; while it is null, stopLocationUpdates does nothing.
     */
    private LocationManager locationManager = null;

    /**
     * Gates every location path here: bridge methods, the permission flow, update start and stop,
     * and listener callbacks.
     */
    boolean locationEnabled = true;

    /**
     * True means the next fix is a coarse one that is stored without telling the page;
     * onPageFinished sets it, and the first fix or a page refresh request clears it.
     */
    boolean firstFix = true;

    /**
     * Lets onCreateOptionsMenu show the spinner when the menu is created after loading has already
     * begun.
     */
    boolean pageLoading = false;

    /**
     * Null until the options menu is inflated, so both the spin start and the collapse check it
     * first.
     */
    MenuItem refreshMenuItem = null;

    // Javascript interface
    public class JavaScriptInterface {

        public JavaScriptInterface() {
        }

        /**
         * Returns 0.0 when location is off or no fix exists; since 0.0 is also a valid latitude,
         * isLocationAvailable tells the two apart.
         */
        @JavascriptInterface
        public double getLatitude() {

            double latitude = 0.0;

            if ((locationEnabled) && (currentLocation != null))
                latitude = currentLocation.getLatitude();

            return latitude;

        }

        /**
         * Same rule as getLatitude: 0.0 is returned when there is no usable fix.
         */
        @JavascriptInterface
        public double getLongitude() {

            double longitude = 0.0;

            if ((locationEnabled) && (currentLocation != null))
                longitude = currentLocation.getLongitude();

            return longitude;

        }

        @JavascriptInterface
        public void refreshCurrentLocation() {

            if (locationEnabled) {

                // Clearing firstFix makes startLocationUpdates ask for fine accuracy and sends the
                // next fix to the marker-update branch of onLocationChanged.
                firstFix = false;

                // Both permissions must be held; if either is missing, the request path runs
                // instead of starting updates.
                if ((android.support.v4.content.ContextCompat.checkSelfPermission(Map34771.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                        (android.support.v4.content.ContextCompat.checkSelfPermission(Map34771.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

                    // When the system reports that a rationale is due, a dialog explains the
                    // request before asking; otherwise the system prompt is requested directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Map34771.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Map34771.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // OK requests the permissions and Cancel hides the location
                                // marker; no neutral button is set, so that case does nothing.
                                switch (which) {

                                    case DialogInterface.BUTTON_NEGATIVE: {

                                        // The WebView is driven from the UI thread; in a dialog
                                        // callback runOnUiThread runs the Runnable at once.
                                        runOnUiThread(new Runnable() {
                                            public void run() {

                                                mapView.loadUrl("javascript:hideMyLocation()");

                                            }
                                        });

                                        break;

                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {

                                        ActivityCompat.requestPermissions(Map34771.this, locationPermissions, 1);

                                        break;

                                    }
                                    case DialogInterface.BUTTON_NEUTRAL: {

                                        break;

                                    }

                                }

                            }
                        };

                        // Dismissing the dialog without a button, by back key or touch outside,
                        // also hides the location marker.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                runOnUiThread(new Runnable() {
                                    public void run() {

                                        mapView.loadUrl("javascript:hideMyLocation()");

                                    }
                                });

                            }
                        };

                        // Display alert
                        new android.support.v7.app.AlertDialog.Builder(Map34771.this).setMessage(message)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelListener).create().show();

                    } else {

                        ActivityCompat.requestPermissions(Map34771.this, locationPermissions, 1);

                    }

                } else {

                    // With both permissions already held, updates start right away.
                    startLocationUpdates();

                }

            }

        }

        @JavascriptInterface
        public void stopLocationRequest() {

            // Lets the page cancel an outstanding fix request.
            if (locationEnabled)
                stopLocationUpdates();

        }

        @JavascriptInterface
        public boolean isLocationAvailable() {

            // The page's check for whether the two getters return a real fix.
            return locationEnabled && currentLocation != null;

        }

        @JavascriptInterface
        public boolean isNavigationAppAvailable(double latitude, double longitude) {

            boolean available = false;

            if (locationEnabled) {

                // Builds a navigation URI from the target; for example, 45.42 and -75.69 give
                // google.navigation:q=45.42,-75.69.
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + latitude + "," + longitude);

                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

                // MATCH_DEFAULT_ONLY limits the query to activities that would accept this
                // implicit intent through startActivity.
                List activities = getPackageManager().queryIntentActivities(mapIntent, PackageManager.MATCH_DEFAULT_ONLY);

                // True when at least one installed app handles the URI; also false when location
                // is off.
                available = activities.size() > 0;

            }

            return available;

        }

        @JavascriptInterface
        public void navigateToLocation(double latitude, double longitude) {

            if (locationEnabled) {

                // Same URI as isNavigationAppAvailable; startActivity throws
                // ActivityNotFoundException when no app handles it, a case that method reports
                // beforehand.
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + latitude + "," + longitude);

                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

                startActivity(mapIntent);

            }

        }

    }

    public Map34771() {
    }

    @Override
    protected boolean isParentReachable() {

        // Delegates to the shared checker with this activity and the fixed key.
        return parentChecker.isReachable(this, "material");

    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled () {

        return true;

    }

    @Override
    protected boolean isDetailActivity() {

        return false;

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Map34771_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Map";
    }

    @Override
    protected void setContentView() {
        // onCreate looks up webViewMap and contentAdLayout in this layout.
        setContentView(R.layout.map_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Call the base class method
        super.onCreate(savedInstanceState);

        // Initialize the activity index
        if (activityIndex == -1) {

            // Assigned only once per instance, on the first onCreate.
            activityIndex = ActivityIdProvider.getActivityId(this);

        }

        // Set the activity title
        setToolbarTitle(R.string.Map34771_activity_title);

        // Set up the interface
        mapView = findViewById(R.id.webViewMap);

        // Without the WebView, all page and location setup is skipped and mapView stays null.
        if (mapView != null) {

            // JavaScript is needed both for the page's bridge calls and for the javascript: URLs
            // loaded later.
            mapView.getSettings().setJavaScriptEnabled(true);
            mapView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // Registered before the first loadUrl because WebView injects bridge objects into
            // pages loaded after the call; the page reaches it as window.andromomap.
            mapView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");

            mapView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {

                    // Recorded so that a menu created mid-load can still start the spinner.
                    pageLoading = true;

                    startRefreshSpin();

                }

                @Override
                public void onPageFinished(WebView view, String url) {

                    // Every page load, including a refresh, starts over with a silent coarse first
                    // fix.
                    firstFix = true;

                    pageLoading = false;

                    // Same permission flow as the bridge's refreshCurrentLocation, run once for
                    // each finished page.
                    if (locationEnabled) {

                        if ((android.support.v4.content.ContextCompat.checkSelfPermission(Map34771.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                                (android.support.v4.content.ContextCompat.checkSelfPermission(Map34771.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

                            if (ActivityCompat.shouldShowRequestPermissionRationale(Map34771.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                                    ActivityCompat.shouldShowRequestPermissionRationale(Map34771.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                                String message = getString(R.string.location_permission_request);

                                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        switch (which) {

                                            case DialogInterface.BUTTON_NEGATIVE: {

                                                runOnUiThread(new Runnable() {
                                                    public void run() {

                                                        // A refused permission makes the page hide its
                                                        // location marker.
                                                        mapView.loadUrl("javascript:hideMyLocation()");

                                                    }
                                                });

                                                break;

                                            }
                                            case DialogInterface.BUTTON_POSITIVE: {

                                                ActivityCompat.requestPermissions(Map34771.this, locationPermissions, 1);

                                                break;

                                            }
                                            case DialogInterface.BUTTON_NEUTRAL: {

                                                break;

                                            }

                                        }

                                    }
                                };

                                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {

                                        runOnUiThread(new Runnable() {
                                            public void run() {

                                                mapView.loadUrl("javascript:hideMyLocation()");

                                            }
                                        });

                                    }
                                };

                                // Display alert
                                new android.support.v7.app.AlertDialog.Builder(Map34771.this).setMessage(message)
                                        .setPositiveButton(android.R.string.ok, clickListener)
                                        .setNegativeButton(android.R.string.cancel, clickListener)
                                        .setOnCancelListener(cancelListener).create().show();

                            } else {

                                // No rationale is due, so the system permission prompt is shown
                                // directly.
                                ActivityCompat.requestPermissions(Map34771.this, locationPermissions, 1);

                            }

                        } else {

                            // Because firstFix was just set, this requests a coarse fix that
                            // onLocationChanged stores without notifying the page.
                            startLocationUpdates();

                        }

                    }

                    // Collapsing the action view ends the spinner started in onPageStarted.
                    if (refreshMenuItem != null) {

                        android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

                    }

                }
            });

            // Loads the bundled map page, which triggers onPageStarted and later onPageFinished.
            mapView.loadUrl("file:///android_asset/Map34771/map.html");

        }

        // Load ad content if needed
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map_options_menu, menu);

        // Kept so the page callbacks can expand and collapse its action view.
        refreshMenuItem = menu.findItem(R.id.refresh);

        // Loading may have begun before the menu existed, so the spinner state is brought up to
        // date here.
        if (pageLoading)
            startRefreshSpin();

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Call the base class method
        super.onConfigurationChanged(newConfig);

        // After rotation or another configuration change, the page is asked to close any open info
        // window.
        if (mapView != null) {

            // Close the currently active info window if open
            runOnUiThread(new Runnable() {
                public void run() {

                    // onConfigurationChanged runs on the UI thread, so this Runnable runs at once.
                    mapView.loadUrl("javascript:closeActiveInfoWindow()");

                }
            });

        }

    }

    protected final void startRefreshSpin() {

        if (refreshMenuItem != null) {

            // Expanding the refresh item's action view shows the loading state until
            // onPageFinished collapses it.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {

            case R.id.refresh: {

                // A reload fires onPageStarted and onPageFinished again, so the spinner, the
                // firstFix reset and the location request all repeat.
                mapView.reload();

                return true;

            }

        }

        // Any other item goes to the base class.
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onStart() {

        // Call the base class method
        super.onStart();

    }

    @Override
    public void onResume() {

        // Call the base class method
        super.onResume();

        // Resumes the WebView by reflection; if WebView has no public no-argument onResume,
        // nothing happens.
        invokeWebViewMethod("onResume");

    }

    @Override
    public void onPause() {

        // Call the base class method
        super.onPause();

        // Pauses the WebView the same way, ignoring a missing method.
        invokeWebViewMethod("onPause");

        // The listener is removed while paused; the next finished page or page request registers
        // it again.
        stopLocationUpdates();

    }

    @Override
    public void onDestroy() {

        // Call the base class method
        super.onDestroy();

    }

    @Override
    public void onStop() {

        // Call the base class method
        super.onStop();

    }

    @Override
    public void onBackPressed() {

        // Call the base class method
        super.onBackPressed();

    }

    /**
     * After the base class handling, requests the content ad into the same layout that onCreate
     * used.
     */
    @Override
    public void onDelayedAdLoad() {

        // Call the base class method
        super.onDelayedAdLoad();

        // Immediately load ad content
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));

    }

    // Calls a no-argument WebView method by name through reflection, ignoring failures
    private void invokeWebViewMethod(String name) {

        // The call is skipped before onCreate has set the WebView.
        if (mapView != null) {

            // Lookup, access and invocation errors are all swallowed, so a missing or failing
            // method leaves the activity running.
            try {

                // getMethod finds only public methods, and here only ones taking no arguments,
                // which matches the argument-free invoke below.
                java.lang.reflect.Method method = android.webkit.WebView.class.getMethod(name);

                if (method != null)
                    method.invoke(mapView);

            } catch (NoSuchMethodException nsme) {}
            catch (IllegalAccessException iae) {}
            catch (InvocationTargetException ite) {}

        }

    }

    private void stopLocationUpdates() {

        if (locationEnabled) {

            if (locationManager != null) {

                // Unregisters this activity as listener from every provider it was registered
                // with.
                locationManager.removeUpdates(this);

            }

        }

    }

    // Method called when the user responds to a permission request
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Every request in this class uses code 1; other codes go to the base class.
        switch (requestCode) {

            case 1: {

                // If request is cancelled, the result arrays are empty
                boolean permissionGranted = (grantResults.length > 0);

                // An empty result array means the request was cancelled and stays denied;
                // otherwise every entry must be granted, so [GRANTED, DENIED] ends as denied.
                if (permissionGranted) {

                    for (int i : grantResults) {

                        if (i != PackageManager.PERMISSION_GRANTED) {

                            permissionGranted = false;

                            break;

                        }
                    }

                }

                if (permissionGranted) {

                    // When granted, updates begin with the accuracy that firstFix currently
                    // selects.
                    startLocationUpdates();

                } else {

                    // When denied or cancelled, the page hides its location marker.
                    runOnUiThread(new Runnable() {
                        public void run() {

                            mapView.loadUrl("javascript:hideMyLocation()");

                        }
                    });

                }

                // Returning keeps case 1 from falling into the base class handler.
                return;

            }
            default: {

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            }

        }

    }

    final void startLocationUpdates() {

        if (locationEnabled) {

            // The manager is fetched again on each call and kept for stopLocationUpdates.
            locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

            if (locationManager != null) {

                Criteria criteria = new Criteria();

                // The first fix after a page load uses coarse accuracy; refreshes requested by the
                // page use fine accuracy.
                if (firstFix) {

                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);

                } else {

                    criteria.setAccuracy(Criteria.ACCURACY_FINE);

                }

                // Passing true limits the choice to enabled providers; null means none qualifies,
                // and then nothing is requested.
                String provider = locationManager.getBestProvider(criteria, true);

                if (provider != null) {

                    // A minimum time and distance of zero ask for updates as often as the provider
                    // gives them; onLocationChanged removes the listener after handling one fix.
                    locationManager.requestLocationUpdates(provider, 0, 0, this);

                    {
                        Location lastLocation = locationManager.getLastKnownLocation(provider);
                        // Seeds the position right away, so getLatitude has a value before any
                        // update arrives. A null last location keeps the previous fix.
                        if (lastLocation != null)
                            currentLocation = lastLocation;
                    }

                }

            }

        }

    }

    @Override
    public void onLocationChanged(Location location) {

        if (locationEnabled) {

            // Null fixes are ignored.
            if (location != null) {

                // The first-fix branch stores the position without telling the page; the page
                // reads it later through the bridge getters.
                if (firstFix) {

                    // Set the current location
                    currentLocation = location;

                    // Stop monitoring location updates
                    stopLocationUpdates();

                    // Don't do anything else on first fix
                    firstFix = false;

                } else {

                    // Without the WebView the fix is ignored; otherwise the listener is removed
                    // after handling, so each page request yields one fix.
                    if (mapView != null) {

                        // With no earlier fix, this one is taken and the page is told to refresh
                        // its marker.
                        if (currentLocation == null) {

                            // Set the current location
                            currentLocation = location;

                            runOnUiThread(new Runnable() {
                                public void run() {

                                    // The argument true goes with a newly stored position; false
                                    // is sent below when the old position is kept.
                                    mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");

                                }
                            });

                        } else {

                            // Determine if the map marker for the current location should be moved
                            if (location.hasAccuracy() && currentLocation.hasAccuracy()) {

                                // getAccuracy is a radius in metres, so smaller is better, and the
                                // difference is truncated toward zero. For example, new 10.0
                                // against old 25.0 gives -15 and the marker moves; new 12.5
                                // against old 13.0 gives -0.5, truncated to 0, and the old fix
                                // stays.
                                int accuracyDelta = (int)(location.getAccuracy() - currentLocation.getAccuracy());

                                // A new fix replaces the current one only if it is at least one
                                // metre more accurate.
                                boolean moveMarker = accuracyDelta < 0;

                                if (moveMarker) {

                                    // Set the current location
                                    currentLocation = location;

                                    runOnUiThread(new Runnable() {
                                        public void run() {

                                            mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");

                                        }
                                    });

                                } else {

                                    // The older, more accurate position is kept, and the page is
                                    // still notified with false.
                                    runOnUiThread(new Runnable() {
                                        public void run() {

                                            mapView.loadUrl("javascript:refreshCurrentLocationMarker(false)");

                                        }
                                    });

                                }

                            } else {

                                // Set the current location
                                currentLocation = location;

                                // If either fix lacks an accuracy value, the newer fix is taken
                                // without comparison.
                                runOnUiThread(new Runnable() {
                                    public void run() {

                                        mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");

                                    }
                                });

                            }

                        }

                        // Stop monitoring location updates
                        stopLocationUpdates();

                    }

                }

            }

        }

    }

    /**
     * Provider status changes are ignored, as are enable and disable events below.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // This screen reports false to the base class's custom window colour handling.
        return false;
    }

}
