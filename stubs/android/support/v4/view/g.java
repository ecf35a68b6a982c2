// Stand-in for the support library's MenuItemCompat (minified "g"): the refresh item's progress
// is its action view, shown while expanded.
package android.support.v4.view;

import android.view.MenuItem;

public class g {

    /** Stops the item's progress. */
    public static void a(MenuItem item) {
        item.collapseActionView();
    }

    /** Starts the item's progress. */
    public static void b(MenuItem item) {
        item.expandActionView();
    }
}
