package us.belberen.canadamaps;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.WindowManager;

import analytics.Analytics;

// Base class of the app's screens
public abstract class AndromoActivity extends AppCompatActivity {

    // Tells whether a screen has a parent screen in this app that Up can go to
    public static class ParentChecker {

        public boolean isReachable(AndromoActivity activity, String style) {
            return getParentClassName(activity) != null;
        }

    }

    // The first class in getParentClassNamesArray() that is another activity of this app, or null
    static String getParentClassName(AndromoActivity activity) {

        for (String name : activity.getParentClassNamesArray()) {

            if (!name.equals(activity.getClass().getName())
                    && new Intent().setClassName(activity, name).resolveActivityInfo(activity.getPackageManager(), 0) != null)
                return name;

        }

        return null;

    }

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    // Sets the screen's layout
    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Screens that colour the system bars themselves draw their backgrounds; the others keep
        // the theme's colours.
        if (getHandleCustomWindowColor())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        setContentView();

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            if (!isToolbarEnabled())
                actionBar.hide();

            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());

        }

    }

    @Override
    protected void onStart() {

        super.onStart();

        Analytics.logScreenView(getActivityTypeForAnalytics(), getActivityTitleForAnalytics());

    }

    @Override
    protected void onResume() {

        super.onResume();

        // While in front, this screen is the one the ad controller reloads
        AdLoader.currentActivity = this;

    }

    @Override
    protected void onPause() {

        super.onPause();

        if (AdLoader.currentActivity == this)
            AdLoader.currentActivity = null;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if ((item.getItemId() == android.R.id.home) && isParentReachable()) {

            if (isDetailActivity()) {

                onBackPressed();

            } else {

                startActivity(new Intent().setClassName(this, getParentClassName(this)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();

            }

            return true;

        }

        return super.onOptionsItemSelected(item);

    }

    // Called by the ad controller when ads may load again; screens reload their banners here
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
            actionBar.setTitle(titleId);

    }

}
