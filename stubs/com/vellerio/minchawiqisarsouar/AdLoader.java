// Stand-in for the ad service, which is not rebuilt here: it takes the calls the app makes and
// shows no ads.
package com.vellerio.minchawiqisarsouar;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdLoader {

    public static void loadInto(Activity activity, LinearLayout adLayout) {
    }

    public static void resume() {
    }

    public static void onActivityStopped(Activity activity) {
    }
}
