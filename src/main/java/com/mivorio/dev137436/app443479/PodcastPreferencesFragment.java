/*
 * Shows the podcast options and keeps each list preference's summary on its chosen entry.
 * onCreatePreferences inflates the preference resource into the fragment's preferenceManager by
 * hand and finds the DEFAULT_PLAY_MODE list. onResume sets that list's summary and registers for
 * changes to the default shared preferences, and onPause unregisters, so summaries refresh only
 * while the fragment is resumed.
 */
package com.mivorio.dev137436.app443479;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference modePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        // Before super.onCreate preferenceManager is still null, and this throws.
        if (this.preferenceManager != null)
        {
            // The current screen is passed as the root, so the inflated resource is merged into
            // it.
            PreferenceScreen prefScreen = this.preferenceManager.inflateFromResource(getActivity(), preferencesResId,
                    this.preferenceManager.preferenceScreen);
            boolean newScreen = false;

            // The old screen gets onDetached() only when a different screen replaces it, and the
            // bind message is posted only if none is queued, so repeated calls do not stack
            // messages.
            if (prefScreen != preferenceManager.preferenceScreen)
            {
                if (preferenceManager.preferenceScreen != null)
                {
                    preferenceManager.preferenceScreen.onDetached();
                }

                preferenceManager.preferenceScreen = prefScreen;

                newScreen = true;
            }

            if (newScreen && prefScreen != null)
            {
                this.havePrefs = true;
                // Until initDone is set, no bind is posted here; havePrefs alone records that a
                // screen is present.
                if (this.initDone && !this.handler.hasMessages(MSG_BIND_PREFERENCES))
                {
                    this.handler.obtainMessage(MSG_BIND_PREFERENCES).sendToTarget();
                }
            }
        }
        else
        {
            // Reached whenever preferenceManager is null.
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        // The DEFAULT_PLAY_MODE key must name a ListPreference in the resource; onResume relies on
        // this field being set.
        modePreference = (ListPreference) this.preferenceManager.preferenceScreen.findPreference("DEFAULT_PLAY_MODE");
    }
	
	@Override
	public void onResume() 
	{
	    super.onResume();
	    
	    // getEntry returns null when the stored value matches no entry, so this needs a value
	    // already selected.
	    modePreference.setSummary(modePreference.getEntry().toString());    
	    
	    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	
    	if(sharedPreferences != null)
    		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() 
	{
	    super.onPause();
	    
	    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	
    	if(sharedPreferences != null)
    		sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String prefKey) 
	{
		// Keys not on this screen give null, and null fails instanceof, so such changes are
		// ignored.
		Preference connectionPref = findPreference(prefKey);

	    if(connectionPref instanceof ListPreference)
	    {
	    	ListPreference listPref = (ListPreference)connectionPref; 
	        // Choosing a new value shows that value's display label, not its stored string, as the
	        // summary.
	        listPref.setSummary(listPref.getEntry());
	    } 
	}
}
