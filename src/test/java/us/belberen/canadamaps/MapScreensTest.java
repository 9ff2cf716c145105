/*
 * Runs every test once for each map screen name that screens() supplies. start() finds the
 * manifest launcher activity whose class name ends in that name, builds it through Robolectric and
 * keeps the activity, its map WebView and the shadow location manager in fields that the helpers
 * below rely on, so each test calls start() before using them. Tests reach the page's JavaScript
 * bridge by reflection, feed fixes through the shadow location manager and read the WebView's last
 * loaded URL to see which call the screen made into the page. Tests that expect location updates
 * call grant() before the page asks for them.
 */
package us.belberen.canadamaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

import analytics.Analytics;

// Each behaviour of the four map screens, on each screen as its launcher entry starts it
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MapScreensTest {

    /**
     * Order matters: the permission test compares the requested array with this list element by
     * element, and grant() grants both entries.
     */
    private static final String[] PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Labels each run with its screen name, so a failure reads, for example, "...[Map34772]".
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row is the single constructor argument, so four rows run every @Test four times.
        return Arrays.asList(new Object[][] { { "Map34771" }, { "Map34772" }, { "Map34773" }, { "Map34774" } });
    }

    /**
     * Simple class name of the screen, also used as its asset folder and as the prefix of its
     * title resource.
     */
    private final String screen;
    /**
     * Kept so tests can pause the screen or hand it a configuration change.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * Cast in start(), so a launcher class that is not an AndromoActivity fails there with a
     * ClassCastException.
     */
    private AndromoActivity activity;
    private WebView webView;
    /**
     * Listeners the screen registers for location updates show up here, which is how tests see
     * whether updates are running.
     */
    private ShadowLocationManager locations;

    public MapScreensTest(String screen) {
        this.screen = screen;
    }

    // Starts the screen the way the launcher does: from its launcher entry in the manifest
    private void start() {
        Context context = RuntimeEnvironment.getApplication();
        // Matches only launcher activities of this app's own package.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        Intent intent = null;
        // The leading dot makes the suffix match a whole simple name:
        // "us.belberen.canadamaps.Map34771" matches "Map34771", but a class named "XMap34771"
        // would not.
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(launcher, 0))
            if (info.activityInfo.name.endsWith("." + screen))
                intent = new Intent(launcher).setClassName(context, info.activityInfo.name);
        assertNotNull(screen + " has a launcher entry", intent);
        try {
            // The class is loaded from the resolved component, so the test runs whatever the
            // manifest names; setup() takes the screen through create, start and resume.
            controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            // Rethrown as an assertion failure so a missing class fails the test without each test
            // declaring the checked exception.
            throw new AssertionError(e);
        }
        // Runs work the screen posted to the main thread during setup before anything is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        activity = (AndromoActivity) controller.get();
        webView = activity.findViewById(R.id.webViewMap);
        locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    private Object bridge(String method, Object... args) throws Exception {
        // The object the screen registered on its WebView under the name "andromomap".
        Object bridge = shadowOf(webView).getJavascriptInterface("andromomap");
        // Matches by name only and invokes the first method found, so arguments must fit that
        // method; primitives come back boxed, as the casts in the tests expect.
        for (Method m : bridge.getClass().getMethods())
            if (m.getName().equals(method))
                return m.invoke(bridge, args);
        throw new AssertionError("no bridge method " + method);
    }

    private void pageLoaded() {
        // The screen's WebViewClient is told the page has finished; the tests call this themselves
        // at the point each scenario needs it.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, pageUrl());
    }

    private String pageUrl() {
        return "file:///android_asset/" + screen + "/map.html";
    }

    private String lastUrl() {
        // Includes "javascript:" URLs, so after the page has loaded this shows the most recent
        // call the screen made into the page.
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Static and never reset, so it keeps counting across tests and screens and every fix is later
     * than all earlier ones in the run.
     */
    private static long fixes = 0;

    /**
     * A null accuracy leaves the fix without any accuracy value set, which one test uses to check
     * that such fixes are accepted.
     */
    private static Location fix(String provider, double latitude, double longitude, Float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        if (accuracy != null)
            location.setAccuracy(accuracy);
        // Each fix is newer than the last, or the location manager drops it
        location.setElapsedRealtimeNanos(++fixes * 1000000000L);
        // Wall-clock time in milliseconds follows the same count: the third fix gets 3,000,000,000
        // ns of elapsed time and 3000 ms.
        location.setTime(fixes * 1000L);
        return location;
    }

    private void deliver(Location location) {
        // Hands the fix to the listeners registered for its provider, then idles the main looper
        // so the screen's handling has run before the test asserts.
        locations.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void provider(String name, int accuracy) {
        // The accuracy set here decides which provider can serve a coarse or a fine request in the
        // first location test.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(accuracy);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        locations.setProviderProperties(name, new ShadowLocationManager.ProviderProperties(criteria));
        locations.setProviderEnabled(name, true);
    }

    private void grant() {
        // Granted on the application, so the screen's permission checks pass from then on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    private MenuItem refreshItem() {
        // Looked up afresh on each call because invalidating the options menu builds new items.
        Toolbar toolbar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        return toolbar.getMenu().findItem(R.id.refresh);
    }

    private int titleId() {
        // Resource name is the screen name plus "_activity_title"; getIdentifier gives 0 when it
        // is missing, and getString then throws.
        return activity.getResources().getIdentifier(screen + "_activity_title", "string", activity.getPackageName());
    }

    @Test
    public void opensFromItsLauncherEntryWithTitlePageBridgeAndBanner() throws Exception {
        start();
        CharSequence title = activity.getSupportActionBar().getTitle();
        LinearLayout ads = activity.findViewById(R.id.contentAdLayout);
        // The first child of the ad layout is expected to be the TextView banner the ad loader
        // adds.
        TextView banner = (TextView) ads.getChildAt(0);

        assertEquals(activity.getString(titleId()), title.toString());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(pageUrl(), lastUrl());
        // Opening the asset throws if it does not exist, so this proves the loaded URL points at a
        // real page.
        activity.getAssets().open(screen + "/map.html").close();
        assertNotNull(shadowOf(webView).getJavascriptInterface("andromomap"));
        // Exactly one child: the loader empties the layout before adding the banner.
        assertEquals(1, ads.getChildCount());
        assertEquals("Ad", banner.getText().toString());
        // Prints a per-screen summary to standard output.
        System.out.println(screen + ": title \"" + title + "\", page " + lastUrl() + ", banner \"" + banner.getText() + "\"");
    }

    @Test
    public void firstFixIsStoredSilentlyThenThePageAsksForAFineFix() throws Exception {
        grant();
        start();
        // Two providers: network answers coarse requests, fused only fine ones
        provider(LocationManager.NETWORK_PROVIDER, Criteria.ACCURACY_COARSE);
        provider(LocationManager.FUSED_PROVIDER, Criteria.ACCURACY_FINE);
        // With gps and passive gone, only network can serve the coarse request and only fused the
        // fine one.
        locations.removeProvider(LocationManager.GPS_PROVIDER);
        locations.removeProvider(LocationManager.PASSIVE_PROVIDER);
        // Before any fix the bridge reports no location and a latitude of 0.0.
        assertFalse((Boolean) bridge("isLocationAvailable"));
        assertEquals(0.0, (Double) bridge("getLatitude"), 0);

        pageLoaded();
        // Finishing the page starts exactly one coarse request, which is served by network.
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        deliver(fix(LocationManager.NETWORK_PROVIDER, 45.42, -75.69, 500f));

        // The first fix is stored without any call into the page, so the page URL is still the
        // last one loaded.
        assertEquals(pageUrl(), lastUrl());
        // One fix ends the request: no listener remains.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        assertTrue((Boolean) bridge("isLocationAvailable"));
        assertEquals(45.42, (Double) bridge("getLatitude"), 0);
        assertEquals(-75.69, (Double) bridge("getLongitude"), 0);

        bridge("refreshCurrentLocation");
        // A refresh from the page asks for a fine fix, which only fused can serve.
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.FUSED_PROVIDER).size());
        deliver(fix(LocationManager.FUSED_PROVIDER, 45.5, -73.6, 20f));

        // The fine fix moves the marker, reported as refreshCurrentLocationMarker(true).
        assertEquals("javascript:refreshCurrentLocationMarker(true)", lastUrl());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        assertEquals(-73.6, (Double) bridge("getLongitude"), 0);
    }

    @Test
    public void aLaterFixMovesTheMarkerOnlyWhenAtLeastOneMetreTighterOrWithoutAccuracy() throws Exception {
        grant();
        start();
        pageLoaded();
        // Baseline fix with 10 m accuracy.
        deliver(fix(LocationManager.GPS_PROVIDER, 45.0, -75.0, 10f));

        bridge("refreshCurrentLocation");
        // 9.5 m is only 0.5 m tighter than 10 m, so the marker stays, "false" is reported and the
        // stored latitude remains 45.0.
        deliver(fix(LocationManager.GPS_PROVIDER, 45.1, -75.0, 9.5f));
        assertEquals("javascript:refreshCurrentLocationMarker(false)", lastUrl());
        assertEquals(45.0, (Double) bridge("getLatitude"), 0);

        bridge("refreshCurrentLocation");
        // Measured against the stored 10 m fix, 8.5 m is 1.5 m tighter, so this fix replaces it.
        deliver(fix(LocationManager.GPS_PROVIDER, 45.2, -75.0, 8.5f));
        assertEquals("javascript:refreshCurrentLocationMarker(true)", lastUrl());
        assertEquals(45.2, (Double) bridge("getLatitude"), 0);

        shadowOf(webView).getWebViewClient().onPageStarted(webView, pageUrl(), null);
        bridge("refreshCurrentLocation");
        // A fix with no accuracy value is accepted even after the 8.5 m fix.
        deliver(fix(LocationManager.GPS_PROVIDER, 45.3, -75.0, null));
        assertEquals("javascript:refreshCurrentLocationMarker(true)", lastUrl());
        assertEquals(45.3, (Double) bridge("getLatitude"), 0);
    }

    @Test
    public void stopLocationRequestAndLeavingTheScreenStopUpdates() throws Exception {
        grant();
        start();
        // A refresh registers a listener even before the page has finished loading.
        bridge("refreshCurrentLocation");
        assertFalse(locations.getLocationUpdateListeners().isEmpty());
        bridge("stopLocationRequest");
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        pageLoaded();
        // Finishing the page starts updates again, so the pause below has something to stop.
        assertFalse(locations.getLocationUpdateListeners().isEmpty());
        controller.pause();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withoutRationaleTheSystemRequestIsMadeAndOnlyAFullGrantStartsUpdates() {
        // No grant, so finishing the page makes the screen ask the system for permission.
        start();
        pageLoaded();
        // Request code 1, with both permissions in this order.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // A partial grant counts as a refusal, and the page is told to hide the location.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
        assertEquals("javascript:hideMyLocation()", lastUrl());

        // Loading the page again resets the last URL, so the next assertion sees a fresh
        // hideMyLocation() call.
        webView.loadUrl(pageUrl());
        // Empty result arrays, as when the request is interrupted, also hide the location.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals("javascript:hideMyLocation()", lastUrl());

        // Granted first so that the screen's own permission check agrees with the reported result.
        grant();
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        assertFalse(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withRationaleADialogExplainsThenOkRequestsAndCancelOrDismissHides() {
        start();
        // With a rationale due for fine location, finishing the page shows an explanatory dialog
        // instead of a system request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);

        pageLoaded();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.location_permission_request), message.getText().toString());
        // No system request is made while the dialog is up.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Each page load shows a new dialog; this time Cancel is pressed.
        pageLoaded();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:hideMyLocation()", lastUrl());

        // The page is reloaded again so that the hide call seen below comes from cancelling the
        // dialog, not from the earlier Cancel button.
        webView.loadUrl(pageUrl());
        pageLoaded();
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:hideMyLocation()", lastUrl());
    }

    @Test
    public void navigationNeedsAnAppForGoogleNavigationAndStartsIt() throws Exception {
        start();
        // No installed app handles the "google.navigation" scheme yet, so navigation is reported
        // as unavailable.
        assertFalse((Boolean) bridge("isNavigationAppAvailable", 45.5, -73.6));

        // A placeholder activity whose filter takes VIEW intents in the default category with that
        // scheme is enough to make navigation available.
        ComponentName navigator = new ComponentName("com.example.navigator", "com.example.navigator.Navigate");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("google.navigation");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(navigator);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(navigator, filter);

        assertTrue((Boolean) bridge("isNavigationAppAvailable", 45.5, -73.6));
        bridge("navigateToLocation", 45.5, -73.6);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The coordinates are written into the URI as given: 45.5 and -73.6 become
        // "google.navigation:q=45.5,-73.6".
        assertEquals("google.navigation:q=45.5,-73.6", started.getDataString());
    }

    @Test
    public void refreshReloadsAndSpinsWhileThePageLoads() {
        start();
        MenuItem item = refreshItem();
        // The refresh item's action view is a progress bar, collapsed while nothing is loading.
        assertTrue(item.getActionView() instanceof ProgressBar);
        assertFalse(item.isActionViewExpanded());

        shadowOf(webView).getWebViewClient().onPageStarted(webView, pageUrl(), null);
        // Starting a page load expands the spinner, and finishing it collapses it.
        assertTrue(item.isActionViewExpanded());
        pageLoaded();
        assertFalse(item.isActionViewExpanded());

        shadowOf(webView).getWebViewClient().onPageStarted(webView, pageUrl(), null);
        // Rebuilding the menu mid-load checks that the new item picks up the loading state.
        activity.supportInvalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("a menu made while loading spins", refreshItem().isActionViewExpanded());
        pageLoaded();
        assertFalse(refreshItem().isActionViewExpanded());

        // Choosing refresh is consumed by the screen and reloads the WebView exactly once.
        assertTrue(activity.onOptionsItemSelected(refreshItem()));
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void rotationClosesTheActiveInfoWindow() {
        start();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The controller delivers the landscape configuration, and the page is then expected to be
        // told to close its open info window.
        controller.configurationChange(landscape);
        assertEquals("javascript:closeActiveInfoWindow()", lastUrl());
    }

    @Test
    public void upGoesToTheParentScreenAndTheParentHasNone() {
        start();
        ActionBar actionBar = activity.getSupportActionBar();
        // Reads the home-as-up flag that AndromoActivity sets from isParentReachable().
        boolean up = (actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
        // Map34771 is the parent of the others and has no parent of its own, so Up is off there.
        if (screen.equals("Map34771")) {
            assertFalse(up);
            return;
        }
        assertTrue(up);
        // On the other screens Up starts Map34771 and finishes the current screen, the non-detail
        // path of AndromoActivity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent parent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Map34771.class.getName(), parent.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reportsItsScreenViewWhenItStarts() {
        start();
        List<ShadowLog.LogItem> views = ShadowLog.getLogsForTag(Analytics.TAG);
        // The most recent entry under the analytics tag is the one logged by this screen's
        // onStart, with type "Map" and the screen's title.
        assertEquals("screen view: Map / " + activity.getString(titleId()), views.get(views.size() - 1).msg);
    }

    @Test
    public void theAdControllerReloadsTheBannerOfTheScreenInFront() {
        start();
        LinearLayout ads = activity.findViewById(R.id.contentAdLayout);
        Object banner = ads.getChildAt(0);
        // AdLoader reaches the resumed screen through AdLoader.currentActivity; the screen is
        // expected to replace its banner rather than add a second one.
        AdLoader.start();
        assertEquals(1, ads.getChildCount());
        assertNotSame(banner, ads.getChildAt(0));
    }

}
