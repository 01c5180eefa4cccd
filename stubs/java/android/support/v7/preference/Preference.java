// Stand-in for the support library's Preference: a keyed row with a title and a summary.
package android.support.v7.preference;

import android.content.Context;

public class Preference {
    final Context context;
    final String key;
    final CharSequence title;
    CharSequence summary;
    PreferenceScreen screen;

    Preference(Context context, String key, CharSequence title, CharSequence summary) {
        this.context = context;
        this.key = key;
        this.title = title;
        this.summary = summary;
    }

    public void setSummary(CharSequence summary) {
        this.summary = summary;
        if (screen != null) {
            screen.changed();
        }
    }

    void onClick() {
    }
}
