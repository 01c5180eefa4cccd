// Stand-in for the support library's PreferenceScreen: the preferences of one screen.
package android.support.v7.preference;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PreferenceScreen extends Preference {
    final List<Preference> preferences = new ArrayList<>();
    Runnable onChange;

    PreferenceScreen(Context context) {
        super(context, null, null, null);
    }

    void add(Preference preference) {
        preference.screen = this;
        preferences.add(preference);
    }

    void changed() {
        if (onChange != null) {
            onChange.run();
        }
    }

    /** Finds a preference by its key. */
    public Preference findPreference(CharSequence key) {
        for (Preference preference : preferences) {
            if (preference.key != null && preference.key.contentEquals(key)) {
                return preference;
            }
        }
        return null;
    }

    /** Detaches the screen when another one replaces it. */
    public void onDetached() {
        onChange = null;
    }
}
