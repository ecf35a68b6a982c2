// Stand-in for the support library's PreferenceFragmentCompat under its minified member names,
// on the framework android.app.Fragment: the subclass's hook a() fills the screen on create, and
// message 1 of the handler e binds the screen's rows to the view.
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
    public PreferenceManager a;
    /** A screen is waiting to be bound. */
    public boolean b;
    /** The view is made. */
    public boolean c;
    /** The context the preferences are made in. */
    public Context d_3;
    /** Its message 1 binds the screen to the view. */
    public final Handler e = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 1) {
                bindPreferences();
            }
        }
    };
    private LinearLayout list;

    /** Fills the screen. */
    public abstract void a();

    /** The screen. */
    public PreferenceScreen b() {
        return a != null ? a.c : null;
    }

    /** Finds the preference under key. */
    public Preference a(String key) {
        PreferenceScreen screen = b();
        return screen != null ? screen.c(key) : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        d_3 = getActivity();
        a = new PreferenceManager(d_3);
        a();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new LinearLayout(d_3);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(d_3);
        scroll.addView(list);
        return scroll;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (b) {
            bindPreferences();
        }
        c = true;
    }

    @Override
    public void onDestroyView() {
        e.removeMessages(1);
        c = false;
        list = null;
        super.onDestroyView();
    }

    private void bindPreferences() {
        PreferenceScreen screen = b();
        if (list == null || screen == null) {
            return;
        }
        list.removeAllViews();
        for (Preference preference : screen.preferences) {
            list.addView(preference.createView(d_3));
        }
    }
}
