// Stand-in for the support library's ViewCompat.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

    /** Redraws the view on the next animation frame. */
    public static void postInvalidateOnAnimation(View view) {
        // No pre-API-16 fallback.
        view.postInvalidateOnAnimation();
    }
}
