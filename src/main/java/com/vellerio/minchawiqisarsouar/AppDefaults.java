/*
 * Supplies the app-wide accent colour and the app's name, which screens fall back on when they
 * have no values of their own.
 */
package com.vellerio.minchawiqisarsouar;

import android.content.Context;

/**
 * The app's defaults where a screen has nothing of its own.
 */
public class AppDefaults {

    public static int getDefaultAccentColor(Context context) {
        return context.getColor(R.color.accent);
    }

    /** The app's name, what is shared when nothing is playing. */
    public static String getDefaultTitle(Context context, int accentColor) {
        return context.getString(R.string.app_name);
    }
}
