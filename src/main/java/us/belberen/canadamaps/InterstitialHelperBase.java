package us.belberen.canadamaps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Base class for displaying interstitial ads
public abstract class InterstitialHelperBase {

    static Context appContext = null;

    boolean enabled = true;

    // Action to carry out for the current show request
    private Runnable pendingAction = null;

    // Default constructor
    public InterstitialHelperBase() {
    }

    // Internal flags associated with audio playback
    static boolean audioPending = false;

    /**
     * Set only by the receiver, and only while audioPending is true, so it holds the item from the
     * first pause after a request.
     */
    static AudioItem currentAudioItem = null;

    static AudioServiceReceiver audioReceiver = null;

    static android.support.v4.content.LocalBroadcastManager broadcastManager = null;

    // Audio playback broadcast receiver class
    public static class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        /**
         * The extra must name a PlaybackState constant: Enum.valueOf throws NullPointerException
         * when it is missing and IllegalArgumentException when it names no constant.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Check for valid incoming intent
            if ((intent != null) && ("".equals(intent.getAction()))) {

                // Determine the current state of the audio playback service
                AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(intent.getStringExtra(""));

                switch (audioState) {

                    // Paused is the only state that changes anything. Clearing audioPending means
                    // later pauses leave currentAudioItem alone.
                    case Paused: {

                        // If we were waiting for audio to pause, here it is
                        if (audioPending) {

                            currentAudioItem = intent.getParcelableExtra("");

                            audioPending = false;

                        }

                        break;

                    }
                    case Preparing: {

                        break;

                    }
                    case Stopped: {

                        break;

                    }
                    case Playing: {

                        break;

                    }

                }

            }

        }

    }

    // Override in derived class to test if ad unit is ready to show
    protected abstract boolean isAdAvailable();

    // Override in derived class to load an ad
    protected abstract void load();

    // Override in derived class to carry out ad dismissal
    protected void onAdDismissed() {}

    // Override in derived class to react on entering an activity
    protected void onEnterActivity(Activity activity) {}

    // Override in derived class to decide whether the ad unit may be shown on the given screen
    protected abstract boolean canShowOn(Activity activity);

    // Override in derived class to react on leaving an activity
    protected void onLeaveActivity(Activity activity) {}

    // Override in derived class to tell when the pending action runs (one of the AdState values)
    protected abstract int getState();

    // Override in derived class to show the ad unit, reporting whether it is shown
    protected abstract boolean hasAd();

    // Override in derived class to determine if the ad unit is visible
    protected abstract boolean isShowing();

    // Attempt to show the ad unit
    public final boolean showAd(Runnable action) {

        // Set the received action to be carried out
        pendingAction = action;

        // In this mode the pending action runs before the ad
        if (getState() == AdState.RUN_BEFORE_AD) {

            // runPendingAction clears the action, so the later call in this method cannot run it a
            // second time.
            runPendingAction();

            // Start the ad controller
            AdLoader.start();

        }

        // Attempt to show the ad, and report whether it is visible
        boolean available = hasAd();

        // When no ad could be shown, the action runs now in every mode. Otherwise a caller waiting
        // for the ad would never continue.
        if ((!available) || (getState() == AdState.RUN_AFTER_SHOW_REQUEST)) {

            runPendingAction();

            // Start the ad controller
            AdLoader.start();

        }

        // True only when hasAd reported a shown ad. In the after-ad modes, the action then waits
        // for finishAdFlow or completeWithoutAd.
        return available;

    }

    // Private method to call the action registered with the current show request (if any)
    private void runPendingAction() {

        // Each action runs at most once. If run() throws, the field is not cleared and the action
        // stays pending.
        if (pendingAction != null) {

            pendingAction.run();
            pendingAction = null;

        }

    }

    // Internal method to carry out the registered action and restart the ad flow
    protected final void finishAdFlow() {

        // Run the action now in the modes that wait for the ad
        if ((getState() == AdState.RUN_AFTER_AD) || (getState() == AdState.RUN_AFTER_AD_OR_FAILURE)) {

            // In the other modes the action already ran in showAd, and runPendingAction would find
            // it null.
            runPendingAction();

        }

        // Start the ad controller
        AdLoader.start();

    }

    /**
     * Runs the action only in RUN_AFTER_AD_OR_FAILURE. In RUN_AFTER_AD, a flow that ends without
     * an ad leaves the action pending until a later showAd replaces it.
     */
    protected final void completeWithoutAd() {

        if (getState() == AdState.RUN_AFTER_AD_OR_FAILURE)
            runPendingAction();

        // Start the ad controller
        AdLoader.start();

    }

}
