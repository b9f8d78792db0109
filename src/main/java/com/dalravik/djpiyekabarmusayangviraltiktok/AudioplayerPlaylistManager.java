/*
 * Handles playlist requests one at a time on the IntentService worker thread. LOAD reads a
 * playlist file and checks its age, EXPAND builds a fuller playlist from four string-array
 * resources, and SAVE writes the current playlist to a file. Every status change is kept both in a
 * volatile field and in private SharedPreferences, so the static is...() helpers can report
 * progress without a reference to the service. The loaded or expanded playlist sits in a static
 * field that EXPAND and SAVE read, and results go out as local broadcasts. CANCEL is caught in
 * onStartCommand so it can stop a loader or expander that is already running.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends  android.app.IntentService {
	/**
	 * Extras use this shorter prefix, unlike actions and broadcasts, so senders and receivers must
	 * build extra keys from it and not from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.dalravik.djpiyekabarmusayangviraltiktok.PlaylistManager.";

	private static final String ACTION_PREFIX = "com.dalravik.djpiyekabarmusayangviraltiktok.Audioplayer_1598083982_4351f8487a.PlaylistManager.";

	/**
	 * Private preferences file that holds only the last status, under STATUS_KEY.
	 */
	private static final String PREFS_NAME = "com.dalravik.djpiyekabarmusayangviraltiktok.Audioplayer_1598083982_4351f8487a.PlaylistManager";

	private static final String LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String STATUS_KEY = "STATUS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so it outlives each service instance; LOAD and EXPAND set it, and EXPAND and SAVE
	 * read it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Held in fields so onDestroy and onStartCommand, which run on the main thread, can cancel
	 * work running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a CANCEL request on the main thread and checked by LOAD and EXPAND on the worker
	 * thread.
	 */
	private volatile boolean cancelled;
	
    public AudioplayerPlaylistManager() {
        // IntentService uses this name for its worker thread.
        super( "Audioplayer_1598083982_4351f8487a_PlaylistManager");
    }

    static Intent createLoadIntent( Context context, String filename) {
    	Intent result = new Intent( LOAD, null, context, AudioplayerPlaylistManager.class);
    	result.putExtra( EXTRA_FILENAME, filename);
    	// A max age of 0 makes loadPlaylist accept a file of any age; the one-day default in
    	// onHandleIntent applies only when this extra is absent.
    	result.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L);
    	return result;
    }
    
    private Playlist loadPlaylist( String filename, long maxAgeMillisecs) {
    	Playlist result = null;

    	playlistFile = new Playlist.PlaylistLoader();
    	
    	if (playlistFile != null) {
    		try {
    			long now = System.currentTimeMillis();
    			
    			// A missing file throws FileNotFoundException here and ends as NOT_FOUND.
    			playlistFile.load(this, filename);
    			
    			if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {
    				long age = (now - playlistFile.timestamp);

    				// Example: now 10000, file timestamp 4000, age 6000; with max age 5000 the
    				// file is STALE and not read, and a negative age, meaning a timestamp in the
    				// future, is also STALE.
    				if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
	        			result = playlistFile.readPlaylist(this);
	    				setStatus( PlaylistStatus.FRESH);
	        			AudioService.onPlaylistLoaded( result);
    				} else {
	    				setStatus( PlaylistStatus.STALE);
    				}
    			} else if (playlistFile.hasFailed()) {
    				// A cancelled loader sets no status here, so it stays LOADING and
    				// onHandleIntent reports the cancellation.
    				setStatus( PlaylistStatus.ERROR_LOADING);
    			}
    			
    		} catch (FileNotFoundException e) {
    			setStatus( PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus( PlaylistStatus.ERROR_LOADING);
    		}
    	}

		return result;
    }

    static PlaylistStatus readStatus( ContextWrapper context)
    {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE);
		
		if (pref != null) {
			// With no prefs or no stored key the result stays UNKNOWN.
			if (pref.contains( STATUS_KEY)) {
				result = PlaylistStatus.valueOf( pref.getString( STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
    }
    
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
    static void setCurrentPlaylist( Playlist value) {
    	currentPlaylist = value;
    }
    
    private void savePlaylist( Playlist playlist, String filename) {
    	boolean error = true;
    	
    	// A null playlist or a null or empty filename skips saving and falls through to
    	// ERROR_SAVING, and the error broadcast then carries whatever filename was given.
    	if ((playlist != null) && (filename != null) && !("".equals( filename))) {
    		setStatus( PlaylistStatus.SAVING);
        	playlistFile = new Playlist.PlaylistLoader( playlist);

        	if (playlistFile != null) {
        		try {
    				playlistFile.save(this, filename);
    				setStatus( PlaylistStatus.SAVED);
    				broadcastPlaylistSaved( filename);
    				error = false;
    			} catch (IOException e) {
    				e.printStackTrace();
    			}		
        	}
    	}
    
    	if (error) {
			setStatus( PlaylistStatus.ERROR_SAVING);
			broadcastError( filename, null);
    	}
    }
    
    private void setStatus( PlaylistStatus value) {
    	status = value;
    	// putStatus commits at once, so a later readStatus from any component sees this value.
    	putStatus( STATUS_KEY, value);
    }

    private void broadcastPlaylistSaved( String filename)
    {
		Intent intent = new Intent();
		
		intent.setAction( BROADCAST_PLAYLIST_SAVED);
		intent.addCategory( android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra( EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast( intent);
    }
    
    private void putStatus( String key, PlaylistStatus value)
    {
		SharedPreferences pref = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE);
		
		if (pref != null) {
			SharedPreferences.Editor prefEditor = pref.edit();
			
			if (prefEditor != null) {
				prefEditor.putString( key, value.name());
				prefEditor.commit();			
			}
		}
    }
    
    private void broadcastError( String filename, String playlistId)
    {
		Intent intent = new Intent();
		
		intent.setAction( BROADCAST_ERROR);
		intent.addCategory( android.content.Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell which failure or cancellation caused the error.
		intent.putExtra( EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra( EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast( intent);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isExpanding( ContextWrapper context) {
    	return (readStatus( context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding( ContextWrapper context) {
    	PlaylistStatus status = readStatus( context);
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding( ContextWrapper context) {
    	PlaylistStatus status = readStatus( context);
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
	@Override
	public void onCreate() {
		super.onCreate();

		// Get a reference to the application Context broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance( this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while any expansion is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			// If we're currently loading a playlist, cancel it
			if ((playlistFile != null) && (playlistFile.isLoading() || playlistFile.isSaving())) {
				playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
		}

		// If we're currently expanding a playlist, cancel it
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

    @Override
    protected void onHandleIntent( Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		
    		if (LOAD.equals( action)) {
    			setStatus( PlaylistStatus.LOADING);

    			String filename = intent.getStringExtra( EXTRA_FILENAME);
    			// Defaults to one day
    			long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

    			if ((filename != null) && !("".equals( filename))) {
    				Playlist playlist = loadPlaylist( filename, maxAgeMillisecs);
    			
	    			// If we cancelled loading, or the loader or the expander were 
	    			// cancelled, report the same as if it was cancelled
	    			if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || 
	    				((expander != null) && expander.isCancelled())) {
	        			setStatus( PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError( filename, null);
	        		} else if (playlist != null) {
	                	if (playlist != null) {
	            			Intent responseIntent = new Intent();
	            			
	            			responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	            			responseIntent.addCategory( android.content.Intent.CATEGORY_DEFAULT);
	            			// The current playlist is set before broadcasting, so receivers
	            			// calling getCurrentPlaylist see it.
	            			setCurrentPlaylist( playlist);
	            			responseIntent.putExtra( EXTRA_FILENAME, filename);
	            			responseIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id);

	            			broadcastManager.sendBroadcast( responseIntent);
	            		}
	        		} else {
	    				Intent responseIntent = new Intent();
	    				
	    				responseIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED);
	    				responseIntent.addCategory( android.content.Intent.CATEGORY_DEFAULT);
	    				// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so
	    				// receivers know why nothing loaded.
	    				responseIntent.putExtra( EXTRA_STATUS, status.name());
	    				responseIntent.putExtra( EXTRA_FILENAME, filename);
	    				
	    				broadcastManager.sendBroadcast( responseIntent);
	        		}
    			} else {
    				setStatus( PlaylistStatus.ERROR_LOADING);
    				broadcastError( filename, null);
    			}
    		} else if (EXPAND.equals( action)) {
    			setStatus( PlaylistStatus.EXPANDING);

    			Playlist playlist = getCurrentPlaylist();
    			
    			if (playlist != null) {
	    			String playlistId = playlist.id;
	    			int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0);
	    			int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0);
	    			int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0);
	    			String filename = intent.getStringExtra( EXTRA_FILENAME);
	    			// A null filename passes the empty check, so with the flag set savePlaylist
	    			// runs and reports ERROR_SAVING.
	    			boolean saveAfterExpanding = (!("".equals( filename)) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false));

	    			// Expand the playlist from the given resource arrays
	    			Playlist expandedPlaylist = null;
	        		
	    			// Returns before expanding and without saving when CANCEL arrived first.
	    			if (cancelled) {
	        			setStatus( PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError( null, playlist.id);
	        			return;
	    			} else if (playlist != null) {
	    				Resources resources = getResources();
	    				
	    				if (resources != null) {
	        				expander = new Playlist.PlaylistExpander( playlist.id, playlist.name);

	        				if (expander != null) {
		            			String[] files = resources.getStringArray( filesResId);
		            			String[] titles = resources.getStringArray( titlesResId);
		            			String[] descriptions = resources.getStringArray( descriptionsResId);
		            			String[] trackTypes = resources.getStringArray( trackTypesResId);
		            		
		            			expander.description = playlist.description;
		            			expander.imageUrl = playlist.imageUrl;
		            			expander.author = playlist.author;
		            			expander.category = playlist.category;
		            			// The expander takes the original playlist's metadata and the four
		            			// parallel resource arrays and builds a new playlist with the same
		            			// id and name.
		            			expandedPlaylist = expander.expand( files, titles, descriptions, trackTypes).build();
	        				}
	    				}
	    			}

	    			// Cancellation during expansion takes precedence over any result that was
	    			// built.
	    			if ((expander != null) && expander.isCancelled()) {
	        			setStatus( PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError( null, playlistId);
	    			} else if (expandedPlaylist != null) {
	    				setStatus( PlaylistStatus.EXPANDED);
	    				AudioService.onPlaylistExpanded( expandedPlaylist);
	
	    				if (expandedPlaylist != null) {
	    	    			Intent responseIntent = new Intent();
	    	    			
	    	    			responseIntent.setAction( BROADCAST_PLAYLIST_EXPANDED);
	    	    			responseIntent.addCategory( android.content.Intent.CATEGORY_DEFAULT);
	    	        		// The expanded playlist replaces the current one before the broadcast,
	    	        		// so later SAVE or EXPAND requests use it.
	    	        		setCurrentPlaylist( expandedPlaylist);
	    	        		responseIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	
	    	        		broadcastManager.sendBroadcast( responseIntent);
	    	        	}
	
	    				if (saveAfterExpanding) {
	    					savePlaylist( expandedPlaylist, filename);
	    				}
	    			} else {
	    				setStatus( PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError( null, playlistId);
	    			}
    			} else {
    				// With no current playlist there is neither a filename nor an id to report.
    				setStatus( PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError( null, null);
    			}
    		} else if (SAVE.equals( action)) {
    			// savePlaylist sets SAVING again once its inputs check out, or ERROR_SAVING if
    			// they do not.
    			setStatus( PlaylistStatus.SAVING);
    			savePlaylist( getCurrentPlaylist(), intent.getStringExtra( EXTRA_FILENAME));
    		} else if (CANCEL.equals( action)) {
    			// Already handled in onStartCommand()
    		}
    	}
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled at once instead of being queued
		if ((intent != null) && CANCEL.equals( intent.getAction())) {
			// onStartCommand runs on the main thread, so this takes effect while the worker is
			// still busy with an earlier request.
			cancelled = true;
			
			if (playlistFile != null) {
	            playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}

			if (expander != null) {
				expander.cancel();
			}
			
			// Stopping the service also runs onDestroy, which cancels any expansion still pending
			// or running.
			stopSelf();
		}
		// The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
