package us.belberen.canadamaps;

import android.app.Activity;
import android.widget.LinearLayout;

import ads.AdNetwork;

// Loads the screens' banner ads
public final class AdLoader {

    // The screen in front, set by AndromoActivity while it is resumed
    static AndromoActivity currentActivity = null;

    private AdLoader() {
    }

    // Fills the screen's ad layout with a new banner
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {

        adLayout.removeAllViews();
        adLayout.addView(AdNetwork.createBanner(activity));

    }

    // Starts the ad controller: the screen in front reloads its ads
    public static void start() {

        if (currentActivity != null)
            currentActivity.onDelayedAdLoad();

    }

}
