package com.mivorio.dev137436.app443479;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference modePreference;

    @Override
    public final void a()
    {
        // Before super.onCreate a_4 is still null, and this throws.
        if (this.a_4 != null)
        {
            PreferenceScreen prefScreen = this.a_4.a(d_3, this.a_4.c_3);
            PreferenceManager preferenceManager  = this.a_4;
            boolean newScreen = false;

            // The old screen gets l() only when a different screen replaces it, and message 1 is
            // posted only if none is queued, so repeated calls do not stack messages.
            if (prefScreen != preferenceManager.c_3)
            {
                if (preferenceManager.c_3 != null)
                {
                    preferenceManager.c_3.l();
                }

                preferenceManager.c_3 = prefScreen;

                newScreen = true;
            }

            if (newScreen && prefScreen != null)
            {
                this.b = true;
                if (this.c_3 && !this.e.hasMessages(1))
                {
                    this.e.obtainMessage(1).sendToTarget();
                }
            }
        }
        else
        {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        // onResume uses modePreference without a null check, so this lookup must have run by then.
        modePreference = (ListPreference) this.a_4.c_3.b("DEFAULT_PLAY_MODE");
    }
	
	@Override
	public void onResume() 
	{
	    super.onResume();
	    
	    // Changes made while paused are not heard by the listener, so the value is synced once on
	    // every resume.
	    modePreference.a((CharSequence) modePreference.f().toString());    
	    
	    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	
    	// Registered here and unregistered in onPause, so callbacks arrive only while the fragment
    	// is resumed.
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
		Preference connectionPref = a(prefKey);

	    // Keys with no preference on this screen, and non-list preferences, are ignored.
	    if(connectionPref instanceof ListPreference)
	    {
	    	ListPreference listPref = (ListPreference)connectionPref; 
	        listPref.a(listPref.f());
	    } 
	}
}
