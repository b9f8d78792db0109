/*
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, so other components can poll progress through readStatus
 * and the static is... helpers even when no service instance exists. The loaded or expanded
 * playlist is kept in a static field: EXPAND reads it as its source, SAVE writes it to a file, and
 * the broadcast helpers replace it. Cancellation arrives through onStartCommand on the main thread
 * and flags the loader or expander that onHandleIntent is currently running.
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

public class Audioplayer_1598083978_8f9b56f740_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.dalravik.djpiyekabarmusayangviraltiktok.Audioplayer_1598083978_8f9b56f740.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";		
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";	
	public static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	private static final String EXTRA_PREFIX = "com.dalravik.djpiyekabarmusayangviraltiktok.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String SHARED_PREFS_NAME = "com.dalravik.djpiyekabarmusayangviraltiktok.Audioplayer_1598083978_8f9b56f740.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because these are written on the worker thread in onHandleIntent but read and
	 * changed on the main thread in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader; 
	private volatile Playlist.PlaylistExpander expander; 
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;	
	
	/**
	 * Held statically so the playlist outlives this service, which IntentService stops as soon as
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	public Audioplayer_1598083978_8f9b56f740_PlaylistManager() {
		super("Audioplayer_1598083978_8f9b56f740_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Passing zero works because loadPlaylist treats any non-positive max age as having no limit,
	 * so even an old file is read.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, c, Audioplayer_1598083978_8f9b56f740_PlaylistManager.class);		
		i.putExtra(EXTRA_FILENAME, filename);
		// Disable playlist age check
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return i;
	}	

	@Override
	public void onCreate() {
		super.onCreate();	
		
		// Obtain a reference to the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);		
	}

	@Override
	public void onDestroy() {
		// Cancel any loading or expanding tasks immediately
		// (except while saving)
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches the task
		// already inside onHandleIntent. The cancel intent is still handed to super below and
		// queued, where onHandleIntent does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		String action;
		
		if (intent != null) {			
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);				
				
				// Load the playlist				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default value set to max. 1 day (1000 ms/sec * 60 sec/min * 60 min/h * 24 h = 86400000 ms)
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				
				// A null or empty filename produces ERROR_LOADING and an error broadcast carrying
				// that status.
				if (filename == null || "".equals(filename)) {					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else { 
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading returns, so a cancel from any source is reported as
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {	
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// If playlist could not be loaded, broadcast an informational message
						if (playlist == null) {
							// The status set inside loadPlaylist, such as NOT_FOUND or STALE,
							// travels in the extra so receivers can tell why nothing was loaded.
							Intent bi = new Intent();
					        bi.setAction(BROADCAST_NOT_LOADED);
					        bi.addCategory(Intent.CATEGORY_DEFAULT);
					        bi.putExtra(EXTRA_STATUS, status.name());
					        bi.putExtra(EXTRA_FILENAME, filename);
					        broadcastManager.sendBroadcast(bi);
							return;
						} else {						
							// Broadcast a message containing the loaded playlist
					        broadcastPlaylistLoaded(playlist, filename);
						}
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// The source is the static current playlist, so a successful load broadcast, or a
				// setCurrentPlaylist call, must come before any EXPAND.
				Playlist source = getCurrentPlaylist();
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Not able to give back any information on what playlist that was to be expanded
					broadcastError(null, null);
				} else {
					// Expand the playlist					
					String playlistId = source.id;
					// Each of the four extras must name a string-array resource, since all four
					// are passed to getStringArray below and zero is their default.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel seen before any work starts ends the intent at once, with the
					// source id in the error broadcast.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						playlist = null;
						return;
					} else {
						if (source == null) {
							playlist = null;
						} else {
							Resources res = getResources();
							if (res == null) {
								playlist = null;
							} else {
								expander = new Playlist.PlaylistExpander(source.id, source.name);
								if (expander == null) {
									playlist = null;
								} else {
									// Get the names of the files to be expanded to
								    String[] audioFiles = res.getStringArray(filesResId);
								    String[] audioTitles = res.getStringArray(titlesResId);
								    String[] audioDescriptions = res.getStringArray(descriptionsResId);
								    String[] trackTypes = res.getStringArray(trackTypesResId);
								    
								    // Copy other playlist properties to the expander
								    expander.description = source.description;
								    expander.imageUrl = source.imageUrl;
								    expander.category = source.category;
								    expander.author = source.author;
								    
									// expand fills the expander from the four arrays and build
									// turns the result into the new playlist.
									playlist = expander.expand(audioFiles, audioTitles, audioDescriptions, trackTypes).build();
								}								
							}
						}
					}						
					// Tested before the null check so a cancelled expansion is reported as
					// CANCELLED_EXPANDING whatever build returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							// Order matters: the status becomes EXPANDED, AudioService is told,
							// the broadcast makes it the current playlist, and only then is it
							// saved, which moves the status on to SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService gets the expanded playlist here, before the broadcast
							// makes it the current playlist.
							AudioService.onPlaylistExpanded(playlist);
							
					        // Broadcast a message containing the expanded playlist
					        broadcastPlaylistExpanded(playlist);
					        
					        if (savePlaylist) {
					        	savePlaylist(playlist, filename);	
					        }
						}						
					}					
				}				
			} else if (ACTION_SAVE.equals(action)) {
				// Whatever playlist is current gets saved; when there is none, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				// Save the currently active playlist
				playlist = getCurrentPlaylist();				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. A stored name that matches no enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = c.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * The field feeds the status extra of broadcasts from this instance, while the preference copy
	 * serves the static readers in other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_KEY_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
		    if (editor != null) {
		    	editor.putString(key, status.name());	
		    	
		    	// Commit changes to SharedPreferences immediately
		    	editor.commit();
		    }
		}			
	}
	
    /**
     * These read the persisted status, not the field, so they answer without a running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
    	PlaylistStatus status = readStatus(c);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper c) {
    	PlaylistStatus status = readStatus(c);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper c) {
    	PlaylistStatus status = readStatus(c);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
	
    /**
     * Returns a playlist only when loading succeeds and the file is young enough. With the one-day
     * default, a file written two hours ago (age 7200000 ms) is FRESH, one written 25 hours ago
     * (90000000 ms) is STALE, and a timestamp in the future gives a negative age, which is also
     * STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
		try {
			// Taken before loading so that the time spent reading the file does not count toward
			// the playlist's age.
			long now = System.currentTimeMillis();

			// Set the loader as instance variable so that it can be accessed
			// without having to go through an intent and allowing for cancellation
			loader = new Playlist.PlaylistLoader();
					
			if (loader != null) {
				loader.load(this, filename);
				// A cancel leaves the status at LOADING here, and onHandleIntent then reports it
				// through isCancelled.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancelled: nothing to do here. A reported failure sets ERROR_LOADING.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Load succeeded
					long ageInMillis = now - loader.timestamp;
					// If not too old, create the playlist
					if (maxAgeMillis <= 0 || (ageInMillis >= 0 && ageInMillis <= maxAgeMillis)) {					
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
		    			AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// get its own NOT_FOUND status.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}    

	/**
	 * A null playlist, a null or empty filename, or an IOException from save all fall through to
	 * ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one that wraps the playlist, so onDestroy and a
			// cancel act on this save and not on an older load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Not able to give back any information on what playlist that was saved
		broadcastError(filename, null);		
	}
	
	/**
	 * Only the filename and the playlist id travel in the intent, so receivers fetch the playlist
	 * itself with getCurrentPlaylist.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		// Make the loaded playlist available application-wide (static to always be in memory)
        Intent bi = new Intent();	
        bi.setAction(BROADCAST_LOADED);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending so that a receiver reading the current playlist already gets this
        // one.
        setCurrentPlaylist(playlist);
        bi.putExtra(EXTRA_FILENAME, filename);
        bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);        	        
        broadcastManager.sendBroadcast(bi);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		// Make the expanded playlist available application-wide (static to always be in memory)
        Intent bi = new Intent();	
        bi.setAction(BROADCAST_EXPANDED);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        // Same as loading: the static field is updated before the broadcast goes out.
        setCurrentPlaylist(playlist);
        bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);        	        
        broadcastManager.sendBroadcast(bi);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		// Notify that the playlist has been saved	
        Intent bi = new Intent();	
        bi.setAction(BROADCAST_SAVED);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bi);
	}
	
	/**
	 * The status extra comes from the field, so it carries whichever status was set just before
	 * this call. The filename and id extras are left out when null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Notify what went wrong
        Intent bi = new Intent();	
        bi.setAction(BROADCAST_ERROR);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	bi.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bi);		
	}
}
