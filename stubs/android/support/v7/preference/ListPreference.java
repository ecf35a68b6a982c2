// Stand-in for the support library's ListPreference: one value of a list, chosen in a dialog of
// its entries and stored under its key.
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

public class ListPreference extends Preference {
    CharSequence[] entries;
    CharSequence[] entryValues;
    String defaultValue;

    ListPreference(Context context, SharedPreferences preferences, String key, CharSequence title) {
        super(context, preferences, key, title);
    }

    private int valueIndex() {
        String value = preferences.getString(key, defaultValue);
        for (int i = 0; i < entryValues.length; i++) {
            if (entryValues[i].toString().equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /** The entry of the stored value. */
    public CharSequence getEntry() {
        int index = valueIndex();
        return index >= 0 && index < entries.length ? entries[index] : null;
    }

    @Override
    void onClick() {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(entries, valueIndex(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice is written straight to the stored preferences and no change
                        // listener is asked, unlike the support library, which calls the listener
                        // before it saves the value.
                        preferences.edit().putString(key, entryValues[which].toString()).apply();
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
