// Stand-in for the support library's PreferenceScreen: the preferences of one screen.
package android.support.v7.preference;

import java.util.ArrayList;
import java.util.List;

public class PreferenceScreen {
    final List<Preference> preferences = new ArrayList<>();

    /** Finds the preference under key. */
    public Preference findPreference(String key) {
        // Searches only this flat list, unlike the support library, which also searches nested
        // groups.
        for (Preference preference : preferences) {
            if (preference.key != null && preference.key.equals(key)) {
                return preference;
            }
        }
        return null;
    }

    /** Detaches the screen from its views. */
    public void onDetached() {
        for (Preference preference : preferences) {
            preference.summaryView = null;
        }
    }
}
