/*
 * Resolves colours and resource ids from Android themes. A theme can be built from a style id with
 * getThemeFor and then read for its primary text colour, and any colour can be blended halfway
 * toward that theme's background.
 */
package com.vellerio.minchawiqisarsouar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the app's themes: the toolbar's theme that the screen's theme names, and
 * the colours in it.
 */
public class ThemeUtils {

    /** The resource id the theme's attribute points at, 0 when it has none. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveAttribute returns false when the theme lacks attr, and 0 is returned then instead
        // of reading value.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour the theme's attribute holds. */
    public static int resolveColorAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    public static Resources.Theme getThemeFor(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        // force=true lets the style's attributes replace any already set in the new theme.
        theme.applyStyle(themeId, true);
        return theme;
    }

    /** The theme's primary text colour, what its icons and text are drawn in. */
    public static int readPrimaryColor(Resources.Theme theme) {
        TypedValue value = new TypedValue();
        theme.resolveAttribute(android.R.attr.textColorPrimary, value, true);
        // The attribute may point at a colour state list resource, whose default colour is taken;
        // when it holds a colour literal, resourceId is 0 and data is the colour itself.
        return value.resourceId != 0 ? theme.getResources().getColorStateList(value.resourceId, theme).getDefaultColor() : value.data;
    }

    /** color halfway to the theme's background: what an option that is off is drawn in. */
    public static int blendColor(Resources.Theme theme, int color) {
        TypedValue value = new TypedValue();
        theme.resolveAttribute(android.R.attr.colorBackground, value, true);
        int background = value.data;
        // Each channel is averaged with integer division: opaque black over an opaque white
        // background gives alpha 255 and red, green and blue of 127.
        return Color.argb((Color.alpha(color) + Color.alpha(background)) / 2, (Color.red(color) + Color.red(background)) / 2,
                (Color.green(color) + Color.green(background)) / 2, (Color.blue(color) + Color.blue(background)) / 2);
    }
}
