package com.vellerio.minchawiqisarsouar;

import android.content.Context;

/**
 * The titles of the app's top screens, in the order of R.array.activity_000_classes.
 */
public class ActivityNames {

    /** The title of the top screen at index, or "" when there is none. */
    public static String getParentTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return index >= 0 && index < titles.length ? titles[index] : "";
    }
}
