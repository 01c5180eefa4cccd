// Stand-in for the support library's PreferenceFragmentCompat under its shrunk member names: a_4
// is the PreferenceManager, b says a screen is set, c_3 that the list view exists, d_3 the
// preferences XML (the host activity's "android.support.PREFERENCES" meta-data), e the handler
// whose message 1 binds the screen to the list. a() runs at the end of onCreate.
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
    public PreferenceManager a_4;
    public boolean b;
    public boolean c_3;
    public int d_3;
    public final Handler e = new Handler(Looper.getMainLooper(), message -> {
        if (message.what == 1) {
            bindPreferences();
        }
        return true;
    });
    private ListView list;

    public abstract void a();

    /** Finds a preference of the shown screen by its key. */
    public Preference a(CharSequence key) {
        return (a_4 != null && a_4.c_3 != null) ? a_4.c_3.b(key) : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a_4 = new PreferenceManager(getActivity());
        try {
            ActivityInfo info = getActivity().getPackageManager().getActivityInfo(
                    getActivity().getComponentName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                d_3 = info.metaData.getInt("android.support.PREFERENCES");
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        a();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(getActivity());
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (b) {
            bindPreferences();
        }
        c_3 = true;
    }

    private void bindPreferences() {
        final PreferenceScreen screen = a_4.c_3;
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
        list.setOnItemClickListener((parent, view, position, id) -> preferences.get(position).onClick());
    }
}
