package us.belberen.canadamaps;

// When the action of a show request runs, as InterstitialHelperBase.getState() tells
public final class AdState {

    // The action runs before the ad is shown
    public static final int RUN_BEFORE_AD = 0;

    // The action runs right after the ad is asked for
    public static final int RUN_AFTER_SHOW_REQUEST = 1;

    // The action runs once the ad has finished
    public static final int RUN_AFTER_AD = 2;

    // The action runs once the ad has finished or failed to show
    public static final int RUN_AFTER_AD_OR_FAILURE = 3;

    private AdState() {
    }

}
