/*
 * Shows the podcast preferences screen by placing PodcastPreferencesFragment in
 * podcast_pref_content, with the layout's toolbar as action bar and an up button that closes the
 * activity. getDefaultPlayMode reads the DEFAULT_PLAY_MODE key, the same key the fragment's list
 * preference edits, from the default shared preferences.
 */
package com.mivorio.dev137436.app443479;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity 
{

	protected Toolbar toolbar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        
        setContentView(R.layout.podcast_preferences_layout);
        
        PodcastPreferencesFragment prefsFragment = new PodcastPreferencesFragment();
        // replace rather than add, so running onCreate again swaps in a fresh fragment instead of
        // stacking a second one in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, prefsFragment).commit();
        
        toolbar = this.findViewById(R.id.toolbar);
        if (toolbar != null)
            this.setSupportActionBar(toolbar);

        // When the layout has no toolbar, the action bar comes from the theme and may be null,
        // hence the check.
        ActionBar actionBar = this.getSupportActionBar();

        // configure the action bar and set the preferences title
        if (actionBar != null)
        {
            actionBar.show();

            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            actionBar.setTitle(R.string.options_menu_preferences);
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		if(menuItem.getItemId() == android.R.id.home)
		{
			// The activity finishes, and the item is still passed to the superclass for its return
			// value.
			this.finish();
		}
		
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		// AdBanner.release is called each time the activity stops, not only when it is destroyed.
		AdBanner.release(this);
	}
	
	public static PlayMode getDefaultPlayMode(Context context)
	{
		PlayMode playMode = PlayMode.STREAM;
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		if (sharedPreferences != null)
	    {
			// The stored string must be an exact PlayMode constant name or valueOf throws; a
			// missing key falls back to STREAM, so nothing saved yet gives PlayMode.STREAM.
			playMode = PlayMode.valueOf(sharedPreferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
	    }
		
		return playMode;
	}
}
