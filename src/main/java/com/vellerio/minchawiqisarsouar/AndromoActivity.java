/*
 * Base of the app's screens, tying together the layout, the toolbar and up navigation. onCreate
 * has the subclass set its layout and takes the toolbar as action bar only when the subclass
 * enables it. It shows the up arrow only when a parent screen resolves, and after the first layout
 * pass it reports the toolbar's colour and asks for a delayed ad load. getParentClassName serves
 * both the arrow and onOptionsItemSelected, which starts the parent by class name and finishes
 * this screen.
 */
package com.vellerio.minchawiqisarsouar;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The app's screens: each lays out its content, gets its toolbar as action bar, and an up arrow
 * to its parent screen. A top screen's parent is the first of the app's top screens
 * (R.array.activity_000_classes); a detail screen's is the top screen its name starts with.
 */
public abstract class AndromoActivity extends AppCompatActivity implements ToolbarCallbacks.OnSwatchReadyListener, ToolbarCallbacks.OnAdLoadListener {

    /** Tells whether a screen's theme is of a kind, by the theme's name. */
    public static class ThemeChecker {
        /**
         * Uses the activity's own manifest theme when it has a non-zero one, else the
         * application's, and a theme of 0 never matches. The match is a case-insensitive substring
         * of the theme's resource entry name, so "dark" matches an entry named
         * "AppTheme.Dark.NoActionBar".
         */
        public boolean usesTheme(Context context, String name) {
            int theme = context.getApplicationInfo().theme;
            if (context instanceof Activity) {
                try {
                    Activity activity = (Activity) context;
                    int own = context.getPackageManager().getActivityInfo(new ComponentName(activity, activity.getClass()), 0).getThemeResource();
                    theme = own != 0 ? own : theme;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not declared: the application's theme applies.
                }
            }
            return theme != 0 && context.getResources().getResourceEntryName(theme).toLowerCase().contains(name.toLowerCase());
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Off by default: without an override no toolbar is looked up, so onSwatchReady gets -1 for
     * the colour.
     */
    protected boolean isToolbarEnabled() {
        return false;
    }

    /**
     * Off by default, which makes getParentClassName return null: no up arrow, and home is left to
     * the superclass.
     */
    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before findViewById can find the toolbar.
        setContentView();
        final Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getActionBar().setDisplayHomeAsUpEnabled(getParentClassName() != null);
        }
        // Posted to the decor view so it runs after the view is attached and laid out. No toolbar,
        // or a background that is not a plain ColorDrawable, reports -1, and the text colour is
        // always -1.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                Drawable background = toolbar != null ? toolbar.getBackground() : null;
                onSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
                onDelayedAdLoad();
            }
        });
    }

    /** The simple class name of the screen up leads to, or null. */
    private String getParentClassName() {
        if (!isParentReachable()) {
            return null;
        }
        String self = getClass().getSimpleName();
        String[] parents = getParentClassNamesArray();
        // A detail screen's parent is the first listed name that is a proper prefix of its own, so
        // order matters: with parents {"Main", "MainNews"}, "MainNewsDetail" goes up to "Main". A
        // top screen goes up to the first listed one, unless it is that one itself, in which case
        // there is none.
        if (isDetailActivity()) {
            for (String parent : parents) {
                if (self.startsWith(parent) && !self.equals(parent)) {
                    return parent;
                }
            }
            return null;
        }
        return parents.length > 0 && !parents[0].equals(self) ? parents[0] : null;
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    @Override
    public void onSwatchReady(int color, int textColor) {
        onToolbarSwatchReady(color, textColor);
    }

    /** The toolbar's colours, -1 when there is none. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    @Override
    public void onDelayedAdLoad() {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String parent = item.getItemId() == android.R.id.home ? getParentClassName() : null;
        if (parent == null) {
            return super.onOptionsItemSelected(item);
        }
        // The class must be named by getPackageName(), a dot and the simple name. CLEAR_TOP with
        // SINGLE_TOP returns to an instance already in the back stack instead of stacking a new
        // one.
        Intent up = new Intent().setClassName(this, getPackageName() + "." + parent);
        up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(up);
        finish();
        return true;
    }
}
