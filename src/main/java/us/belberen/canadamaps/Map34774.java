/*
 * Shows a bundled HTML map in a WebView and feeds it the device location. The page calls back
 * through the andromomap JavaScript interface, and the activity drives the page by loading
 * javascript: URLs on the UI thread. After each page load, MapWebViewClient calls
 * requestLocationAccess, which starts updates, asks for permissions or shows an explanation dialog
 * whose listeners lead back here. onLocationChanged stores a fix in lastLocation and then normally
 * stops updates, and the page reads it through getLatitude and getLongitude. The needsFreshFix
 * flag, shared with the WebView client, chooses between a silent coarse fix after a load and a
 * fine fix that refreshes the page's marker.
 */
package us.belberen.canadamaps;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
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
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class Map34774 extends AndromoActivity implements LocationListener {

    /**
     * Both permissions are requested together under request code 1, and requestLocationAccess
     * starts updates only when both are already granted.
     */
    static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    int activityId = -1;
    MenuItem refreshMenuItem;
    private int lastRequestCode = -1;
    /**
     * Stays null if the layout lacks R.id.webViewMap, in which case no page is loaded.
     */
    WebView webView = null;
    /**
     * Most recent stored fix, read by the JavaScript interface; until it is set the page gets 0.0
     * coordinates.
     */
    private Location lastLocation = null;
    private LocationManager locationManager = null;
    /**
     * needsFreshFix true means the next fix is stored without telling the page and updates then
     * stop; pageLoading lets onCreateOptionsMenu show the loading state if the menu is built after
     * a load began. MapWebViewClient writes both.
     */
    boolean locationEnabled = true, needsFreshFix = true, pageLoading = false;

    private final static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Map";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Map34774_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.map_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 means not yet looked up, so the activity id is fetched only once per instance.
        if (activityId == -1)
            activityId = ActivityIdProvider.getActivityId(this);

        setToolbarTitle(R.string.Map34774_activity_title);

        // setup the WebView
        webView = findViewById(R.id.webViewMap);
        if (webView != null) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // Exposes JavaScriptInterface to the page as window.andromomap; enabling JavaScript
            // above is required for that and for the javascript: URLs used elsewhere.
            webView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");

            // The client starts the location request when the page finishes loading, so the page's
            // functions exist before any location result calls them.
            webView.setWebViewClient(new MapWebViewClient(this));
            
            webView.loadUrl("file:///android_asset/Map34774/map.html");
        }

        // setup the advertisements
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (webView != null)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Calls the page's closeActiveInfoWindow function after a configuration change
                    // such as rotation.
                    webView.loadUrl("javascript:closeActiveInfoWindow()");
                }
            });
    }

    /**
     * Expands the refresh item's action view while a page loads; MapWebViewClient collapses it in
     * onPageFinished. Does nothing before the menu has been created.
     */
    protected final void refreshMenuItem() {
        if (refreshMenuItem != null)
            MenuItemCompat.expandActionView(refreshMenuItem);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        // A load that started before the menu existed could not expand the item, so the state is
        // applied here.
        if (pageLoading) refreshMenuItem();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // Reloading fires onPageStarted and onPageFinished again, which resets
                // needsFreshFix and requests the location once more.
                webView.reload();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        // Updates are removed so no fixes arrive while paused; onResume does not restart them,
        // only the next page load or a page request does.
        stopLocationUpdates();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // setup the advertisements
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it; any lookup or call
     * exception is swallowed, and nothing happens when webView is null.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null)
            try {
                Method method = WebView.class.getMethod(name);
                if (method != null) method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
    }

    private void stopLocationUpdates() {
        // Removal is skipped when no manager has been obtained yet, that is before
        // startLocationUpdates has run.
        if (locationEnabled && locationManager != null)
            locationManager.removeUpdates(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, as when the request is interrupted, counts as denied.
                boolean allGranted = grantResults.length > 0;
                // One denied entry is enough to fail, since both permissions must be granted.
                if (allGranted) for (int result : grantResults)
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                if (allGranted) startLocationUpdates();
                else runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:hideMyLocation()");
                    }
                });
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    final void startLocationUpdates() {
        if (locationEnabled) {
            // Kept in the field so stopLocationUpdates can later remove this listener.
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                Criteria criteria = new Criteria();
                // After a page load needsFreshFix is true and a coarse provider suffices for the
                // silent fix; refreshCurrentLocation clears it first, so a fine provider is asked
                // for.
                if (needsFreshFix) criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                else criteria.setAccuracy(Criteria.ACCURACY_FINE);
                // Only enabled providers are considered; if none matches, null comes back, no
                // updates are requested and lastLocation stays as it was.
                String bestProvider = locationManager.getBestProvider(criteria, true);
                if (bestProvider != null) {
                    // Zero minimum time and distance ask for every fix, and onLocationChanged
                    // stops updates after the first one it uses.
                    locationManager.requestLocationUpdates(bestProvider, 0L, 0.0f, this);
                    // This may be null; the earlier fix is then kept.
                    Location lastKnown = locationManager.getLastKnownLocation(bestProvider);
                    if (lastKnown != null) lastLocation = lastKnown;
                }
            }
        }
    }

    // starts the location updates, or asks for the location permissions first if they are missing
    static void requestLocationAccess(Map34774 map) {
        // A first request needs no rationale and goes straight to the system prompt; after an
        // earlier denial the explanation dialog comes first, and its listeners then make the
        // request or hide the location.
        if (map.locationEnabled) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(map, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && android.support.v4.content.ContextCompat.checkSelfPermission(map, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                map.startLocationUpdates();

            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(map, Manifest.permission.ACCESS_FINE_LOCATION)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(map, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(map, locationPermissions, 1);

            } else {
                final String message = map.getString(R.string.location_permission_request);
                LocationPermissionClickListener clickListener = new LocationPermissionClickListener(map);
                LocationPermissionCancelListener cancelListener = new LocationPermissionCancelListener(map);

                // OK and Cancel share one click listener that branches on the button; back press
                // or an outside tap goes to the cancel listener.
                new AlertDialog.Builder(map)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create()
                        .show();
            }
        }
    }

    /**
     * The page calls these methods on a WebView background thread, not the UI thread; each one
     * does nothing or returns false or 0.0 when locationEnabled is false.
     */
    public class JavaScriptInterface {

        @JavascriptInterface
        public double getLatitude() {
            // Returns 0.0 with no fix; isLocationAvailable tells that case apart from a real
            // position at 0.0.
            if (locationEnabled && lastLocation != null) return lastLocation.getLatitude();
            else return 0.0;
        }

        @JavascriptInterface
        public double getLongitude() {
            if (locationEnabled && lastLocation != null) return lastLocation.getLongitude();
            else return 0.0;
        }

        @JavascriptInterface
        public void refreshCurrentLocation() {
            if (locationEnabled) {
                // Clearing needsFreshFix makes startLocationUpdates ask for a fine provider and
                // makes onLocationChanged report the next fix to the page's marker.
                needsFreshFix = false;
                requestLocationAccess(Map34774.this);
            }
        }

        @JavascriptInterface
        public void stopLocationRequest() {
            if (locationEnabled) stopLocationUpdates();
        }

        @JavascriptInterface
        public boolean isLocationAvailable() {
            return locationEnabled && lastLocation != null;
        }

        @JavascriptInterface
        public boolean isNavigationAppAvailable(double latitude, double longitude) {
            if (locationEnabled) {
                // Asks the package manager whether any activity handles a navigation URI for these
                // coordinates, e.g. latitude 45.42 and longitude -75.69 give q=45.42,-75.69.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude));
                List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                return list.size() > 0;
            } else return false;
        }

        @JavascriptInterface
        public void navigateToLocation(double latitude, double longitude) {
            if (locationEnabled) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude));
                // startActivity throws ActivityNotFoundException when no app handles the URI;
                // isNavigationAppAvailable checks for that case.
                startActivity(intent);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (locationEnabled) {
            if (location != null)
                if (needsFreshFix) {
                    lastLocation = location;
                    stopLocationUpdates();
                    needsFreshFix = false;
                    return;
                } else if (webView != null) {
                    // With no earlier fix, any fix is taken and the marker is refreshed with true.
                    if (lastLocation == null) {
                        lastLocation = location;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                            }
                        });
                    } else if (location.hasAccuracy() && lastLocation.hasAccuracy()) {
                        // The difference is truncated toward zero, so a fix counts as better only
                        // when its accuracy radius is at least one metre smaller: 8.0 against 10.0
                        // gives -2 and is taken, while 9.5 against 10.0 gives 0 and the old fix
                        // stays.
                        boolean betterAccuracy = (int) (location.getAccuracy() - lastLocation.getAccuracy()) < 0;
                        if (betterAccuracy) {
                            lastLocation = location;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                }
                            });
                        } else {
                            // A fix that is not better leaves lastLocation unchanged and refreshes
                            // the marker with false.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                                }
                            });
                        }
                    } else {
                        // If either fix lacks an accuracy value they cannot be compared, so the
                        // new one replaces the old.
                        lastLocation = location;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                            }
                        });
                    }
                    // Each fix that reaches the marker ends the request, so the page must call
                    // refreshCurrentLocation again to get another.
                    stopLocationUpdates();
                }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
