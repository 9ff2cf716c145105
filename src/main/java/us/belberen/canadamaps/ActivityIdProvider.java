package us.belberen.canadamaps;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

// Hands out an index for each screen, in the order the screens first ask
final class ActivityIdProvider {

    private static final List<String> screens = new ArrayList<String>();

    private ActivityIdProvider() {
    }

    static synchronized int getActivityId(Activity activity) {

        String name = activity.getClass().getName();

        if (!screens.contains(name))
            screens.add(name);

        return screens.indexOf(name);

    }

}
