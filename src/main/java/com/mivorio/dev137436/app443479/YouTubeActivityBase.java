/*
 * Base activity that lists one feed's videos from the content provider and keeps them fresh
 * through YouTubeService. onCreate takes the feed URL from the subclass, sets up the list,
 * registers a receiver for feed-starting broadcasts, calls refreshFeed and then starts loader 1.
 * refreshFeed finds the channel row and decides whether a refresh is due. If so, it registers a
 * receiver for the processed feed and starts the service. responseReceiver doubles as the
 * in-progress flag, channelId links the channel row to the video query, and the refresh menu item
 * shows a spinner while a refresh runs. Subclasses supply the adapter, the feed URL, item clearing
 * and a done callback.
 */
package com.mivorio.dev137436.app443479;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends MivorioActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
    protected CursorRecyclerViewAdapter adapter;
    protected RecyclerView.LayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Stays -1 until refreshFeed finds the channel row. The loader query and the last_update stamp
     * both use it.
     */
    private long channelId = -1;
    private int visibleCount = 0;
    private int loadedCount = 0;
    private int pageOffset = 0;
    private int lastPosition = 0;

    /**
     * Each activity keeps its own feed's URL, set in onCreate, and its receivers compare incoming
     * URLs against it.
     */
    private String feedUrl;
    
    private YouTubeResponseReceiver responseReceiver;
    private YouTubeStartReceiver startReceiver;
    
    private MenuItem refreshItem;
    /**
     * Records a showRefreshing call made before the menu existed, so onCreateOptionsMenu can show
     * the spinner once the menu exists.
     */
    private boolean refreshPending;
    
	private void registerStartReceiver()
	{
		// The null check means calls from both onCreate and the first onResume register only once.
		if (startReceiver == null)
		{
			IntentFilter startFilter = new IntentFilter("com.mivorio.dev137436.app443479.intent.action.FEED_STARTING");
			startFilter.addCategory(Intent.CATEGORY_DEFAULT);

			startReceiver = new YouTubeStartReceiver();
			
			registerReceiver(startReceiver, startFilter);
		}
	}
	
    public class YouTubeResponseReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        	String url = intent.getStringExtra("URL");
        	boolean starting = intent.getBooleanExtra("STARTING", false);
        	
        	// A FEED_STARTING action shows progress whatever its URL. Otherwise only broadcasts
        	// carrying this feed's URL count: STARTING true shows progress, and false ends the
        	// refresh.
        	if (intent.getAction().equals("com.mivorio.dev137436.app443479.intent.action.FEED_STARTING"))
        	{
        		showRefreshing();
        	}
	        else if (url != null && url.equals(feedUrl))
	        {
		       	if (starting)
		       	{
		       		showRefreshing();
		       	}
		       	else
		       	{
			       	hideRefreshing();
		       	
		       		// Unregistering sets responseReceiver back to null, which lets the next
		       		// refreshFeed call start another refresh.
		       		unregisterResponseReceiver();
		        	
		       		String dateString = DateHelper.getCurrentDateString();
		        	
		       		ContentResolver cr = getContentResolver();
		        	
		        	// mark refresh done for this channel id
		    		ContentValues cv = new ContentValues();
		    		
		    		// The five-minute check in refreshFeed measures from this finish time.
		    		cv.put("last_update", dateString);

		    		cr.update(YouTubeContract.Channels.CONTENT_URI, cv, "_id=?", new String[] { channelId + "" });
		       	}
	        }
        }
    }
    
    public class YouTubeStartReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        	String url = intent.getStringExtra("URL");
        	
	        if (url != null && url.equals(feedUrl))
	        {
	       		showRefreshing();
	        }
        }
    }
    
    public final void refreshFeed(boolean force)
    {
    	// skip while a refresh is already running or no feed is set
    	if (responseReceiver == null && feedUrl != null && !feedUrl.equals(""))
    	{
	    	ContentResolver cr = this.getContentResolver();
	
	    	boolean updateNeeded = false;
	    	
	        ContentValues values = new ContentValues();   
	        values.put("title", feedUrl);
	        values.put("link", feedUrl);
	
	        // The channel row is written with the feed URL as title and link. The URI that insert
	        // returns is then queried, and its id becomes channelId.
	        Uri theChannel = cr.insert(YouTubeContract.Channels.CONTENT_URI, values);
	        
	        String dateString = DateHelper.getCurrentDateString();
	        
	        // only update every 5 minutes
	    	Cursor c = cr.query(theChannel, null, null, null, null);
	    	if (c != null)
	    	{
	    	    // With a null cursor or no row, updateNeeded stays false and no refresh starts.
	    	    if (c.moveToFirst())
	    	    {
	    	    	channelId = ContentUris.parseId(theChannel);
	    	    	
	    			if (force)
	    			{
	    				updateNeeded = true;
	    			}
	    			else
	    			{
	    				String lastUpdate = c.getString(c.getColumnIndexOrThrow("last_update"));
	    				
	    				// empty string explicitly set when queuing the refresh
	    				if (lastUpdate == null || lastUpdate.equals(""))
	    				{
	    					updateNeeded = true;
	    				}
	    				else
	    				{
		    				Date lastUpdateDate = DateHelper.parseDate(lastUpdate);
		    				if (lastUpdateDate != null)
		    				{
		    		            Calendar cal = Calendar.getInstance();
		    		            cal.setTime(lastUpdateDate);
		    		            // Example: a last update at 10:00 gives 10:05. At 10:04 compareTo
		    		            // is positive and nothing happens. At exactly 10:05 it is zero, so
		    		            // again no refresh. At 10:06 it is negative and a refresh starts.
		    		            cal.add(Calendar.MINUTE, 5);
		
		    		            Date datePlusMinutes = cal.getTime();
		    		            
		    		            Date currentTime = DateHelper.parseDate(dateString);
		    					
		    		            // if we are more than 5 minutes past last update, do refresh
		    		            if (datePlusMinutes == null || currentTime == null || datePlusMinutes.compareTo(currentTime) < 0)
		    		            {
		    		            	updateNeeded = true;
		    		            }
		    				}
		    				else
		    				{
		    					// A stored date that cannot be parsed counts as due.
		    					updateNeeded = true;
		    				}
	    				}
	    			}
	    	    }
	    		
	    	    c.close();
	    	}
	    	
	        // update if forced or more than 5 minutes have passed since last update
	    	if (updateNeeded)
	    	{
	    		// A forced refresh keeps the current items on screen, while an automatic one
	    		// clears them first.
	    		if (!force)
	    		{
	    			clearItems();
	    		}
	    			
	            // listen for the processed feed
	            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app443479.intent.action.FEED_PROCESSED");
	            filter.addCategory(Intent.CATEGORY_DEFAULT);
	
	            responseReceiver = new YouTubeResponseReceiver();
	            // The receiver is registered before the service starts, so the processed broadcast
	            // has a listener when it arrives.
	            registerReceiver(responseReceiver, filter);
	            
	    		// mark currently refreshing by blanking last update
	    		ContentValues cv = new ContentValues();
	    		
	    		cv.put("last_update", "");
	    		
	    		// The row stays blank until the response stamps it. If onPause drops the receiver
	    		// first, the next unforced call therefore finds the refresh due.
	    		cr.update(YouTubeContract.Channels.CONTENT_URI, cv, "_id=?", new String[] { channelId + "" });
	
	        	Intent i = new Intent(this, YouTubeService.class);
	
	        	// The service gets the feed URL, the channel row id and a flag to drop items that
	        	// are no longer in the feed.
	        	i.putExtra("URL", feedUrl);
	        	i.putExtra("CHANNEL_ID", channelId);
	        	i.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
	
	        	this.startService(i);
	    	}
	    	else
	    	{
	    		unregisterResponseReceiver();
	    	}
    	}
    }
    
    protected final void unregisterResponseReceiver()
    {
    	if (responseReceiver != null)
    	{
			unregisterReceiver(responseReceiver);
			responseReceiver = null;
    	}
    }
    
    protected abstract CursorRecyclerViewAdapter createAdapter();
    
    protected abstract String getFeedUrl();
    
    protected abstract void clearItems();
    
    protected abstract void onRefreshDone();
    
    /**
     * Once the menu exists, this swaps the refresh item for a progress bar. Before that, it only
     * sets refreshPending.
     */
    protected final void showRefreshing()
    {
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
			refreshPending = false;
		}
		else
		{
			refreshPending = true;
		}
    }
    
    /**
     * onRefreshDone runs on every call, including the one from onPause, whether or not a refresh
     * was running.
     */
    protected final void hideRefreshing()
    {
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, null);
		}
		
		onRefreshDone();

		refreshPending = false;
    }
    
    int adSlot = -1;
    
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState); 

    	feedUrl = getFeedUrl();

        // The ad slot is looked up once per instance.
        if (adSlot == -1)
        {
            adSlot = com.mivorio.dev137436.app443479.AdConfig.getAdSlot(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = createAdapter();
        
        if (adapter != null)
        {
        	recyclerView.setAdapter(adapter);
        }
        
        // register intent filter for the feed starting broadcast
        registerStartReceiver();
        
        // This must run before initLoader, because onCreateLoader builds its query from channelId.
        // When it starts a refresh it also registers responseReceiver, so the refreshFeed in the
        // first onResume returns at once.
        refreshFeed(false);

        // With no feed URL, no loader starts and the list shows nothing.
        if (feedUrl != null && !feedUrl.equals(""))
        {
            getSupportLoaderManager().initLoader(1, null, this);
        }

        // add standard ad banner
        LinearLayout mainLayout = findViewById(R.id.contentAdLayout);
        AdBanner.load(this, mainLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        getMenuInflater().inflate(R.menu.youtube_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);
        
    	if (refreshPending)
    	{
    		showRefreshing();
    	}
    	
		return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    public Loader<Cursor> onCreateLoader(final int id, final Bundle bundle)
    {
        String[] projection;
        String selection;
        String[] selectionArgs;

        // Query all items
        projection = new String[]
        {
            "_id", "title", "video_id", "description", "pubdate", "thumb"
        };

        selection = "channel_id = ?";

        // channelId is read when the loader is created, so if no channel row was found by then,
        // the query uses -1.
        String channelIdString = Long.toString(channelId);

        selectionArgs = new String[]
        {
            channelIdString
        };

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app443479.YouTubeRefreshDates", MODE_PRIVATE);

        String date = null;

        if (prefs != null)
        {
            // A date stored under the channel id in these preferences limits the list to videos
            // whose last_update is at or after it.
            date = prefs.getString(channelIdString, null);
        }

        if (date != null)
        {
            selection += " AND last_update >= ?";
            selectionArgs = new String[]
            {
                channelIdString, date
            };
        }
       
        return new CursorLoader(this, YouTubeContract.Videos.CONTENT_URI, projection, selection, selectionArgs, null);
    }

    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor)
    {
        switch (loader.getId())
        {
            // Only loader 1 is started. Its cursor replaces the adapter's current one.
            case 1:
                adapter.swapCursor(cursor);
                break;
        }
    }

    public void onLoaderReset(final Loader<Cursor> arg0)
    {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.refresh:
            {
            	// A forced refresh skips the five-minute check but, like any call, does nothing
            	// while a refresh is already running.
            	refreshFeed(true);
            	
                return true;
            }

        	default:
        		return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    protected void onPause()
    {
        // Pausing drops both receivers, hides the spinner and stops the service, so no broadcast
        // reaches a paused activity.
        super.onPause();
        
        // unregister intent filter for the feed starting broadcast
        if (startReceiver != null)
        {
			unregisterReceiver(startReceiver);
			startReceiver = null;
        }
        
        unregisterResponseReceiver();
        
        hideRefreshing();
        
    	stopService(new Intent(this, YouTubeService.class));
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        registerStartReceiver();
        
        // Retries any refresh that onPause cut short, and starts one if five minutes have passed.
        refreshFeed(false);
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
    }
}
