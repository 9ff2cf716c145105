// Stand-in for the analytics service: it records each screen view it is handed in the log.
package analytics;

import android.util.Log;

public final class Analytics {

    public static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void logScreenView(String type, String title) {
        Log.i(TAG, "screen view: " + type + " / " + title);
    }

}
