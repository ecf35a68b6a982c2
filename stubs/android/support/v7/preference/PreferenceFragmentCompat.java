// Stand-in for the support library's PreferenceFragmentCompat, on the framework
// android.app.Fragment: the subclass's onCreatePreferences fills the screen on create, and
// message 1 of the handler binds the screen's rows to the view.
package android.support.v7.preference;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public abstract class PreferenceFragmentCompat extends Fragment {
    /** The manager, set on create. */
    public PreferenceManager preferenceManager;
    /** A screen is waiting to be bound. */
    public boolean havePrefs;
    /** The view is made. */
    public boolean initDone;
    /** The context the preferences are made in. */
    public Context styledContext;
    /** Its message 1 binds the screen to the view. */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 1) {
                bindPreferences();
            }
        }
    };
    private LinearLayout list;

    /** Fills the screen. */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    /** The screen. */
    public PreferenceScreen getPreferenceScreen() {
        return preferenceManager != null ? preferenceManager.preferenceScreen : null;
    }

    /** Finds the preference under key. */
    public Preference findPreference(String key) {
        PreferenceScreen screen = getPreferenceScreen();
        return screen != null ? screen.findPreference(key) : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is used as it is; the support library wraps it in the theme's
        // preferenceTheme and throws when the theme has none.
        styledContext = getActivity();
        preferenceManager = new PreferenceManager(styledContext);
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new LinearLayout(styledContext);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(styledContext);
        scroll.addView(list);
        return scroll;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (havePrefs) {
            bindPreferences();
        }
        initDone = true;
    }

    @Override
    public void onDestroyView() {
        // The screen is not detached here, unlike the support library, which calls onDetached on a
        // bound screen when its view is destroyed.
        handler.removeMessages(1);
        initDone = false;
        list = null;
        super.onDestroyView();
    }

    private void bindPreferences() {
        PreferenceScreen screen = getPreferenceScreen();
        if (list == null || screen == null) {
            return;
        }
        list.removeAllViews();
        for (Preference preference : screen.preferences) {
            list.addView(preference.createView(styledContext));
        }
    }
}
