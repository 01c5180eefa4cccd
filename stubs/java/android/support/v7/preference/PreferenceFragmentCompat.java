// Stand-in for the support library's PreferenceFragmentCompat: havePrefs says a screen is set,
// initDone that the list view exists, preferencesResId is the preferences XML (the host
// activity's "android.support.PREFERENCES" meta-data), and the handler's MSG_BIND_PREFERENCES
// binds the screen to the list. onCreatePreferences runs at the end of onCreate.
package android.support.v7.preference;

import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public abstract class PreferenceFragmentCompat extends Fragment {
    public static final int MSG_BIND_PREFERENCES = 1;

    public PreferenceManager preferenceManager;
    public boolean havePrefs;
    public boolean initDone;
    public int preferencesResId;
    public final Handler handler = new Handler(Looper.getMainLooper(), message -> {
        if (message.what == MSG_BIND_PREFERENCES) {
            bindPreferences();
        }
        return true;
    });
    private ListView list;

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    /** Finds a preference of the shown screen by its key. */
    public Preference findPreference(CharSequence key) {
        return (preferenceManager != null && preferenceManager.preferenceScreen != null)
                ? preferenceManager.preferenceScreen.findPreference(key) : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager();
        try {
            ActivityInfo info = getActivity().getPackageManager().getActivityInfo(
                    getActivity().getComponentName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                preferencesResId = info.metaData.getInt("android.support.PREFERENCES");
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds a bare platform ListView as the whole view, whereas the library inflates a layout
        // holding a RecyclerView.
        list = new ListView(getActivity());
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (havePrefs) {
            bindPreferences();
        }
        initDone = true;
    }

    private void bindPreferences() {
        final PreferenceScreen screen = preferenceManager.preferenceScreen;
        if (list == null || screen == null) {
            return;
        }
        final List<Preference> preferences = screen.preferences;
        final BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return preferences.size();
            }

            @Override
            public Object getItem(int position) {
                return preferences.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView : LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_2, parent, false);
                Preference preference = preferences.get(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(preference.title);
                ((TextView) row.findViewById(android.R.id.text2)).setText(preference.summary);
                return row;
            }
        };
        screen.onChange = adapter::notifyDataSetChanged;
        list.setAdapter(adapter);
        // A click goes straight to onClick, skipping the click listeners and fragment callbacks
        // the library runs first.
        list.setOnItemClickListener((parent, view, position, id) -> preferences.get(position).onClick());
    }
}
