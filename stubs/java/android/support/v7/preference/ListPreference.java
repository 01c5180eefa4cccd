// Stand-in for the support library's ListPreference: a tap offers the entries, and the chosen
// entry's value is saved under the key in the default shared preferences.
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

public class ListPreference extends Preference {
    final CharSequence[] entries;
    final CharSequence[] entryValues;
    final String defaultValue;

    ListPreference(Context context, String key, CharSequence title, CharSequence summary,
                   CharSequence[] entries, CharSequence[] entryValues, String defaultValue) {
        super(context, key, title, summary);
        this.entries = entries;
        this.entryValues = entryValues;
        this.defaultValue = defaultValue;
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private int valueIndex() {
        String value = preferences().getString(key, defaultValue);
        for (int i = 0; entryValues != null && i < entryValues.length; i++) {
            if (entryValues[i].toString().equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /** The entry shown for the current value, or null when the value has none. */
    public CharSequence getEntry() {
        int index = valueIndex();
        return index >= 0 ? entries[index] : null;
    }

    @Override
    void onClick() {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(entries, valueIndex(), (dialog, which) -> {
                    preferences().edit().putString(key, entryValues[which].toString()).commit();
                    dialog.dismiss();
                })
                .show();
    }
}
