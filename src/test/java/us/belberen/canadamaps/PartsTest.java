/*
 * Tests InterstitialHelperBase through a local subclass whose hooks record into a shared events
 * list, then the audio broadcast receiver, DetachingRecyclerView and the Glide setup. Before each
 * test a Map34771 screen is set up and resumed, which makes it AdLoader.currentActivity, and a
 * listener on its ad layout logs "banner" each time a view is added, so a banner reload by the ad
 * controller appears in the same ordered list as the action and the ad request. assertEvents
 * checks the list in exact order and then empties it.
 */
package us.belberen.canadamaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The parts made for other code: the interstitial flow, the audio receiver, the list and Glide
@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    /**
     * Every AdState value, used to check that the no-ad case behaves the same in each mode.
     */
    private static final int[] MODES = { AdState.RUN_BEFORE_AD, AdState.RUN_AFTER_SHOW_REQUEST, AdState.RUN_AFTER_AD, AdState.RUN_AFTER_AD_OR_FAILURE };

    // What happened, in order: "action", "ad" (an ad was asked for) and "banner" (the screen in
    // front reloaded its banner, as it does when the ad controller starts)
    private final List<String> events = new ArrayList<String>();

    /**
     * An inner class, so its hooks can write to the test's events list.
     */
    private class Interstitial extends InterstitialHelperBase {

        final int state;
        /**
         * Drives isAdAvailable, hasAd and isShowing together, so a test has either an ad that
         * shows or none at all.
         */
        final boolean adShows;

        Interstitial(int state, boolean adShows) {
            this.state = state;
            this.adShows = adShows;
        }

        protected boolean isAdAvailable() { return adShows; }
        protected void load() {}
        protected boolean canShowOn(Activity activity) { return true; }
        protected int getState() { return state; }
        /**
         * Logs "ad" at the moment the helper asks whether an ad is there, which places the ad
         * request in the event order.
         */
        protected boolean hasAd() { events.add("ad"); return adShows; }
        protected boolean isShowing() { return adShows; }

        boolean show() {
            // The tests expect true when the ad shows and false when it does not.
            return showAd(new Runnable() {
                public void run() { events.add("action"); }
            });
        }
    }

    @Before
    public void startAScreen() {
        // setup() resumes the screen, so AndromoActivity.onResume makes it the screen
        // AdLoader.start() reaches.
        Activity screen = Robolectric.buildActivity(Map34771.class).setup().get();
        ((LinearLayout) screen.findViewById(R.id.contentAdLayout)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) { events.add("banner"); }
            public void onChildViewRemoved(View parent, View child) {}
        });
    }

    private void assertEvents(String... expected) {
        // Order matters: ["ad", "action"] does not equal ["action", "ad"].
        assertEquals(Arrays.asList(expected), events);
        events.clear();
    }

    @Test
    public void withAnAdShownEachModeRunsTheActionAtItsTime() {
        Interstitial before = new Interstitial(AdState.RUN_BEFORE_AD, true);
        assertTrue(before.show());
        // Run-before-ad runs the action, reloads the banner and only then asks for the ad.
        assertEvents("action", "banner", "ad");

        assertTrue(new Interstitial(AdState.RUN_AFTER_SHOW_REQUEST, true).show());
        // Run-after-show-request asks for the ad first, then runs the action and reloads the
        // banner.
        assertEvents("ad", "action", "banner");

        for (int mode : new int[] { AdState.RUN_AFTER_AD, AdState.RUN_AFTER_AD_OR_FAILURE }) {
            Interstitial after = new Interstitial(mode, true);
            assertTrue(after.show());
            assertEvents("ad");
            // Finishing the flow runs the waiting action once and reloads the banner.
            after.finishAdFlow();
            assertEvents("action", "banner");
            // A second finish only reloads the banner; the action does not run again.
            after.finishAdFlow();
            assertEvents("banner");
        }

        // The run-before-ad action already ran in show(), so finishing its flow only reloads the
        // banner.
        before.finishAdFlow();
        assertEvents("banner");
    }

    @Test
    public void withNoAdShownTheActionRunsAtOnceInEveryMode() {
        for (int mode : MODES) {
            assertFalse(new Interstitial(mode, false).show());
            // Without an ad, run-before-ad reloads the banner twice: once after the action and
            // again after the failed ad request.
            if (mode == AdState.RUN_BEFORE_AD)
                assertEvents("action", "banner", "ad", "banner");
            else
                assertEvents("ad", "action", "banner");
        }
    }

    @Test
    public void completeWithoutAdRunsTheActionOnlyInRunAfterAdOrFailure() {
        Interstitial orFailure = new Interstitial(AdState.RUN_AFTER_AD_OR_FAILURE, true);
        orFailure.show();
        events.clear();
        // In run-after-ad-or-failure mode, ending without an ad runs the waiting action.
        orFailure.completeWithoutAd();
        assertEvents("action", "banner");

        Interstitial afterAd = new Interstitial(AdState.RUN_AFTER_AD, true);
        afterAd.show();
        events.clear();
        // In run-after-ad mode, ending without an ad only reloads the banner; the action stays
        // pending until finishAdFlow.
        afterAd.completeWithoutAd();
        assertEvents("banner");
        afterAd.finishAdFlow();
        assertEvents("action", "banner");
    }

    private void sendAudioState(String state) {
        // Sent synchronously, so the receiver has finished before this returns and its effect can
        // be asserted at once; the state travels as its name.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcastSync(new Intent("").putExtra("", state));
    }

    @Test
    public void audioReceiverClearsThePendingFlagOnlyOnPause() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .registerReceiver(new InterstitialHelperBase.AudioServiceReceiver(), new IntentFilter(""));

        // Set by hand so the test can see which states clear it.
        InterstitialHelperBase.audioPending = true;
        for (String state : new String[] { "Preparing", "Playing", "Stopped" }) {
            sendAudioState(state);
            assertTrue(state, InterstitialHelperBase.audioPending);
        }
        sendAudioState("Paused");
        assertFalse(InterstitialHelperBase.audioPending);

        try {
            // The synchronous send runs the receiver on this thread, so an unrecognised state name
            // surfaces here as an IllegalArgumentException.
            sendAudioState("Rewinding");
            fail("an unknown state name is refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new DetachingRecyclerView(activity);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) { return new RecyclerView.ViewHolder(new View(parent.getContext())) {}; }
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}
            public int getItemCount() { return 3; }
        });
        activity.setContentView(list);
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideFindsGlideConfigurationInTheManifestAndDecodesArgb8888() throws Exception {
        // Reads Glide's decode format through its private getter, which reflection has to open
        // first.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        // Glide.get builds Glide with its configuration, which must set the format to
        // PREFER_ARGB_8888.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }

}
