// Stand-in for the support library's PreferenceManager: preferenceScreen is the shown screen,
// inflateFromResource builds a screen from preferences XML, and the values live in the default
// shared preferences.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

public class PreferenceManager {
    private static final String NS = "http://schemas.android.com/apk/res/android";

    public PreferenceScreen preferenceScreen;

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Inflates the preferences XML resource into root, or into a new screen without one. */
    public PreferenceScreen inflateFromResource(Context context, int xmlResId, PreferenceScreen root) {
        PreferenceScreen screen = root != null ? root : new PreferenceScreen(context);
        try (XmlResourceParser parser = context.getResources().getXml(xmlResId)) {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                // Nested PreferenceScreen tags are skipped and their children land flat in the one
                // screen, where the library builds nested screens.
                if (type != XmlPullParser.START_TAG || parser.getName().equals("PreferenceScreen")) {
                    continue;
                }
                String key = String.valueOf(text(context, attrs, "key"));
                CharSequence title = text(context, attrs, "title");
                CharSequence summary = text(context, attrs, "summary");
                if (parser.getName().equals("ListPreference")) {
                    CharSequence defaultValue = text(context, attrs, "defaultValue");
                    screen.add(new ListPreference(context, key, title, summary, array(context, attrs, "entries"),
                            array(context, attrs, "entryValues"), defaultValue != null ? defaultValue.toString() : null));
                } else {
                    // Every tag except ListPreference, checkboxes and switches included, becomes a
                    // plain Preference with no widget or stored value, unlike the library, which
                    // creates the named class.
                    screen.add(new Preference(context, key, title, summary));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Unable to inflate preferences " + xmlResId, e);
        }
        return screen;
    }

    private static CharSequence text(Context context, AttributeSet attrs, String name) {
        int resId = attrs.getAttributeResourceValue(NS, name, 0);
        return resId != 0 ? context.getText(resId) : attrs.getAttributeValue(NS, name);
    }

    private static CharSequence[] array(Context context, AttributeSet attrs, String name) {
        int resId = attrs.getAttributeResourceValue(NS, name, 0);
        return resId != 0 ? context.getResources().getTextArray(resId) : null;
    }
}
