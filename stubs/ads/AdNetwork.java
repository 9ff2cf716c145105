// Stand-in for the ad network's SDK: it hands out a plain placeholder banner, labelled as an ad.
// The ad network itself is not rebuilt.
package ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public final class AdNetwork {

    private AdNetwork() {
    }

    public static View createBanner(Context context) {

        TextView banner = new TextView(context);
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.BLACK);
        banner.setBackgroundColor(Color.rgb(255, 213, 79));
        banner.setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
        return banner;

    }

}
