// Stand-in for the support library's MenuItemCompat: the refresh item's progress is its action
// view, shown while expanded.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {

    /** Stops the item's progress. */
    public static void collapseActionView(MenuItem item) {
        item.collapseActionView();
    }

    /** Starts the item's progress. */
    public static void expandActionView(MenuItem item) {
        item.expandActionView();
    }
}
