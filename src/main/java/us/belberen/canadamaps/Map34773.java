/*
 * Shows a bundled HTML map page in a WebView and feeds it the device location through a JavaScript
 * bridge. Each finished page load calls requestLocation, which checks the two location
 * permissions, asks for them (after a rationale dialog when the system wants one) and starts
 * updates once they are granted. onRequestPermissionsResult picks that path up again after the
 * system prompt. Fixes arrive in onLocationChanged, which keeps the one it accepts in
 * currentLocation and tells the page through javascript: URLs whether to redraw its marker; the
 * page reads coordinates back through the bridge. The initialLocationRequest flag is shared by the
 * page callbacks, the bridge and the listener, and it picks coarse or fine accuracy and whether a
 * fix touches the marker.
 */
package us.belberen.canadamaps;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Map34773 extends AndromoActivity implements LocationListener {

    /**
     * Shared by all instances; isParentReachable queries it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    /**
     * Both permissions are always requested together under request code 1, and
     * onRequestPermissionsResult matches on that code.
     */
    static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * -1 means no id assigned yet, so onCreate fetches one only then.
     */
    int activityId = -1;
    WebView webView = null;
    /**
     * Set in onCreateOptionsMenu and null before the menu exists; its action view is expanded
     * while a page loads and collapsed when loading ends.
     */
    MenuItem refreshMenuItem;
    /**
     * Last accepted fix, or a cached one seeded by startLocationUpdates; while it is null the
     * bridge reports no location and 0.0 coordinates.
     */
    private Location currentLocation = null;
    /**
     * Obtained in startLocationUpdates; while it is null, stopLocationUpdates has nothing to
     * remove.
     */
    private LocationManager locationManager = null;
    private int unusedValue = -1;
    /**
     * Gates every location path, bridge methods included; when false no updates start and the
     * getters report 0.0.
     */
    boolean locationEnabled = true;
    // While set, the first location fix is stored without updating the map marker.
    boolean initialLocationRequest = true;
    /**
     * True from onPageStarted until onPageFinished, so a menu created mid-load can still show the
     * loading indicator.
     */
    boolean pageLoading = false;

    // Checks the location permissions, asking for them when missing, and starts location updates once granted.
    static void requestLocation(final Map34773 map34773) {
        if (map34773.locationEnabled) {
            // Both permissions must be held; if either is missing, both are requested.
            if (ContextCompat.checkSelfPermission(map34773, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(map34773, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // The rationale dialog is shown only when the system says an explanation is due
                // for at least one of the two.
                if (ActivityCompat.shouldShowRequestPermissionRationale(map34773, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(map34773, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // The same listener handles both dialog buttons.
                    DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    map34773.runOnUiThread(new Runnable() {
                                        public final void run() {
                                            // Declining hides the page's location marker rather
                                            // than leaving it stale.
                                            map34773.webView.loadUrl("javascript:hideMyLocation()");
                                        }
                                    });
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Confirming leads to the system prompt, whose answer comes
                                    // back through onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(map34773, Map34773.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    // Dismissing the dialog with back or an outside tap counts as declining and
                    // also hides the marker.
                    new AlertDialog.Builder(map34773).setMessage(map34773.getString(R.string.location_permission_request)).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            map34773.runOnUiThread(new Runnable() {
                                public final void run() {
                                    map34773.webView.loadUrl("javascript:hideMyLocation()");
                                }
                            });
                        }
                    }).create().show();
                    return;
                }
                // No explanation is needed, so the system prompt is shown directly.
                ActivityCompat.requestPermissions(map34773, locationPermissions, 1);
                return;
            }
            // Both permissions are held, so updates can start right away.
            map34773.startLocationUpdates();
        }
    }

    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Map34773_activity_title);
    }

    protected void setContentView() {
        setContentView(R.layout.map_main);
    }

    /**
     * Enables scripts, exposes the bridge, hooks page start and finish to the loading indicator
     * and the location request, then loads the local map page.
     */
    @SuppressLint({"SetJavaScriptEnabled"})
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // An id that is already set is kept.
        if (this.activityId == -1) {
            this.activityId = ActivityIdProvider.getActivityId(this);
        }
        setToolbarTitle(R.string.Map34773_activity_title);
        this.webView = findViewById(R.id.webViewMap);
        if (this.webView != null) {
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // Page scripts reach the inner JavaScriptInterface under the name "andromomap".
            this.webView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");
            this.webView.setWebViewClient(new WebViewClient() {
                public final void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Map34773.this.pageLoading = true;
                    Map34773.this.showPageLoadingIndicator();
                }

                public final void onPageFinished(WebView view, String url) {
                    // Every load, a refresh-menu reload included, goes back to the coarse initial
                    // phase before asking for location.
                    Map34773.this.initialLocationRequest = true;
                    Map34773.this.pageLoading = false;
                    Map34773.requestLocation(Map34773.this);
                    if (Map34773.this.refreshMenuItem != null) {
                        android.support.v4.view.MenuItemCompat.collapseActionView(Map34773.this.refreshMenuItem);
                    }
                }
            });
            // The map page ships inside the app's assets.
            this.webView.loadUrl("file:///android_asset/Map34773/map.html");
        }
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    public class JavaScriptInterface {
        public JavaScriptInterface() {
        }

        @JavascriptInterface
        public void refreshCurrentLocation() {
            if (Map34773.this.locationEnabled) {
                // Clearing the flag makes startLocationUpdates ask for fine accuracy, and the next
                // fix is weighed against the stored one and redraws the marker.
                Map34773.this.initialLocationRequest = false;
                Map34773.requestLocation(Map34773.this);
            }
        }

        @JavascriptInterface
        public void stopLocationRequest() {
            if (Map34773.this.locationEnabled) {
                // Lets the page end updates on its own.
                Map34773.this.stopLocationUpdates();
            }
        }

        @JavascriptInterface
        public double getLatitude() {
            // 0.0 is also a real coordinate, so isLocationAvailable is what tells "no fix" apart
            // from it.
            if (!Map34773.this.locationEnabled || Map34773.this.currentLocation == null) {
                return 0.0d;
            }
            return Map34773.this.currentLocation.getLatitude();
        }

        @JavascriptInterface
        public double getLongitude() {
            if (!Map34773.this.locationEnabled || Map34773.this.currentLocation == null) {
                return 0.0d;
            }
            return Map34773.this.currentLocation.getLongitude();
        }

        @JavascriptInterface
        public boolean isLocationAvailable() {
            return Map34773.this.locationEnabled && Map34773.this.currentLocation != null;
        }

        @JavascriptInterface
        public boolean isNavigationAppAvailable(double latitude, double longitude) {
            // Builds a navigation URI such as "google.navigation:q=45.5,-73.6" and returns true
            // when at least one activity matches it under MATCH_DEFAULT_ONLY.
            return Map34773.this.locationEnabled && Map34773.this.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude)), PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
        }

        @JavascriptInterface
        public void navigateToLocation(double latitude, double longitude) {
            if (Map34773.this.locationEnabled) {
                // Opens the same navigation URI that isNavigationAppAvailable checks.
                Map34773.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude)));
            }
        }
    }

    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (this.webView != null) {
            runOnUiThread(new Runnable() {
                public final void run() {
                    // A configuration change such as rotation closes any info window open on the
                    // map.
                    Map34773.this.webView.loadUrl("javascript:closeActiveInfoWindow()");
                }
            });
        }
    }

    /**
     * The expanded action view of the refresh item serves as the loading indicator; onPageFinished
     * collapses it.
     */
    protected final void showPageLoadingIndicator() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }

    protected String getActivityTypeForAnalytics() {
        return "Map";
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map_options_menu, menu);
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        // The menu can be built after loading has begun, so the indicator is shown here too.
        if (this.pageLoading) {
            showPageLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                // Reloading fires onPageStarted and onPageFinished again, so the location request
                // runs anew.
                this.webView.reload();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    public void onPause() {
        super.onPause();
        // Pauses the WebView, then stops updates so no fixes arrive while the activity is hidden.
        invokeWebViewMethod("onPause");
        stopLocationUpdates();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onResume() {
        super.onResume();
        // Resumes only the WebView; location restarts when the page reloads or calls
        // refreshCurrentLocation.
        invokeWebViewMethod("onResume");
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again when the base class signals a delayed ad load.
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    private void stopLocationUpdates() {
        // Removal needs a manager, so it is skipped when updates never started.
        if (this.locationEnabled && this.locationManager != null) {
            this.locationManager.removeUpdates(this);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes belong to the base class.
        if (requestCode != 1) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty results array, as when the request is interrupted, counts as a denial. One
        // result that is not granted is enough to deny.
        boolean permissionGranted = grantResults.length > 0;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                permissionGranted = false;
                break;
            }
        }
        if (permissionGranted) {
            // Granted, so the request made in requestLocation goes on.
            startLocationUpdates();
        } else {
            runOnUiThread(new Runnable() {
                public final void run() {
                    // Denied, so the marker is hidden, just as when the rationale is declined.
                    Map34773.this.webView.loadUrl("javascript:hideMyLocation()");
                }
            });
        }
    }

    final void startLocationUpdates() {
        if (this.locationEnabled) {
            this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (this.locationManager != null) {
                Criteria criteria = new Criteria();
                // The initial phase asks for coarse accuracy and later refreshes ask for fine.
                if (this.initialLocationRequest) {
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                } else {
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                }
                // Only enabled providers are considered; with none, nothing starts and the page
                // gets no signal.
                String bestProvider = this.locationManager.getBestProvider(criteria, true);
                if (bestProvider != null) {
                    // A minimum time of 0 and a minimum distance of 0 deliver fixes as soon as
                    // they come, and onLocationChanged stops after handling one.
                    this.locationManager.requestLocationUpdates(bestProvider, 0, 0.0f, this);
                    // This seeds currentLocation so the next fix has something to be compared
                    // against. An earlier fix is kept when the provider has no cached location.
                    Location lastKnownLocation = this.locationManager.getLastKnownLocation(bestProvider);
                    if (lastKnownLocation != null) {
                        this.currentLocation = lastKnownLocation;
                    }
                }
            }
        }
    }

    public void onLocationChanged(Location location) {
        if (this.locationEnabled && location != null) {
            // In the initial phase the fix is stored for the bridge getters without redrawing the
            // marker, and the phase ends.
            if (this.initialLocationRequest) {
                this.currentLocation = location;
                stopLocationUpdates();
                this.initialLocationRequest = false;
            } else if (this.webView != null) {
                // With nothing stored yet, the fix is taken as is.
                if (this.currentLocation == null) {
                    this.currentLocation = location;
                    runOnUiThread(new Runnable() {
                        public final void run() {
                            Map34773.this.webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                        }
                    });
                } else if (!location.hasAccuracy() || !this.currentLocation.hasAccuracy()) {
                    this.currentLocation = location;
                    runOnUiThread(new Runnable() {
                        public final void run() {
                            Map34773.this.webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                        }
                    });
                } else {
                    // Accuracy is a radius in meters, so smaller is better, and the difference is
                    // cut to an int first. For example, 12.4 against 13.0 gives -0.6, which
                    // becomes 0 and is rejected, while 11.9 against 13.0 gives -1.1, which becomes
                    // -1 and is accepted.
                    if ((int) (location.getAccuracy() - this.currentLocation.getAccuracy()) < 0) {
                        this.currentLocation = location;
                        runOnUiThread(new Runnable() {
                            public final void run() {
                                Map34773.this.webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            public final void run() {
                                // false tells the page that no better fix came and the stored one
                                // stays.
                                Map34773.this.webView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                            }
                        });
                    }
                }
                // Each refresh yields at most one handled fix before updates stop.
                stopLocationUpdates();
            }
        }
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onProviderDisabled(String provider) {
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it; failing lookups or calls
     * are ignored, so a missing method does nothing.
     */
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                if (method != null) {
                    method.invoke(this.webView);
                }
            } catch (NoSuchMethodException | IllegalAccessException e) {
            } catch (InvocationTargetException e2) {
            }
        }
    }

    protected boolean isDetailActivity() {
        return false;
    }

    public boolean getHandleCustomWindowColor() {
        return false;
    }
}
