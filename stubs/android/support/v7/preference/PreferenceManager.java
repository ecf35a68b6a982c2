// Stand-in for the support library's PreferenceManager: it reads a preferences file of res/xml
// into a PreferenceScreen and stores values in the framework's default SharedPreferences.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import org.xmlpull.v1.XmlPullParser;

public class PreferenceManager {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final Context context;
    /** The screen shown. */
    public PreferenceScreen preferenceScreen;

    public PreferenceManager(Context context) {
        this.context = context;
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Inflates the preferences file xmlId into root, or into a new screen when root is null. */
    public PreferenceScreen inflateFromResource(Context context, int xmlId, PreferenceScreen root) {
        PreferenceScreen screen = root != null ? root : new PreferenceScreen();
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        try (XmlResourceParser parser = context.getResources().getXml(xmlId)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Only tags whose name ends in ListPreference become preferences; all other tags,
                // categories and other preference types included, are skipped, whereas the support
                // library inflates them all.
                if (event != XmlPullParser.START_TAG || !parser.getName().endsWith("ListPreference")) {
                    continue;
                }
                ListPreference preference = new ListPreference(context, preferences,
                        parser.getAttributeValue(ANDROID_NS, "key"), text(parser, "title"));
                preference.summary = text(parser, "summary");
                preference.entries = array(parser, "entries");
                preference.entryValues = array(parser, "entryValues");
                CharSequence defaultValue = text(parser, "defaultValue");
                preference.defaultValue = defaultValue != null ? defaultValue.toString() : null;
                screen.preferences.add(preference);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read preferences " + xmlId, e);
        }
        return screen;
    }

    private CharSequence text(XmlResourceParser parser, String name) {
        int id = parser.getAttributeResourceValue(ANDROID_NS, name, 0);
        return id != 0 ? context.getResources().getText(id) : parser.getAttributeValue(ANDROID_NS, name);
    }

    private CharSequence[] array(XmlResourceParser parser, String name) {
        int id = parser.getAttributeResourceValue(ANDROID_NS, name, 0);
        // A missing attribute gives an empty array here, where the support library leaves the
        // entries null.
        return id != 0 ? context.getResources().getTextArray(id) : new CharSequence[0];
    }
}
