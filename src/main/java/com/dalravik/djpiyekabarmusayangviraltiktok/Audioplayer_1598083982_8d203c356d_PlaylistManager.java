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

public class Audioplayer_1598083982_8d203c356d_PlaylistManager extends IntentService
{
	private static Playlist currentPlaylist;

	/**
	 * Action and extra strings are matched exactly, so any caller building these intents must use
	 * the same strings.
	 */
	private static final String ACTION_LOAD = "com.dalravik.djpiyekabarmusayangviraltiktok.Audioplayer_1598083982_8d203c356d.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dalravik.djpiyekabarmusayangviraltiktok.Audioplayer_1598083982_8d203c356d.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dalravik.djpiyekabarmusayangviraltiktok.Audioplayer_1598083982_8d203c356d.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dalravik.djpiyekabarmusayangviraltiktok.Audioplayer_1598083982_8d203c356d.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.dalravik.djpiyekabarmusayangviraltiktok.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalravik.djpiyekabarmusayangviraltiktok.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.dalravik.djpiyekabarmusayangviraltiktok.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalravik.djpiyekabarmusayangviraltiktok.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalravik.djpiyekabarmusayangviraltiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalravik.djpiyekabarmusayangviraltiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalravik.djpiyekabarmusayangviraltiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = "com.dalravik.djpiyekabarmusayangviraltiktok.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dalravik.djpiyekabarmusayangviraltiktok.PlaylistManager.extra.PLAYLIST_ID";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.dalravik.djpiyekabarmusayangviraltiktok.Audioplayer_1598083982_8d203c356d.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalravik.djpiyekabarmusayangviraltiktok.Audioplayer_1598083982_8d203c356d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dalravik.djpiyekabarmusayangviraltiktok.Audioplayer_1598083982_8d203c356d.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalravik.djpiyekabarmusayangviraltiktok.Audioplayer_1598083982_8d203c356d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.dalravik.djpiyekabarmusayangviraltiktok.Audioplayer_1598083982_8d203c356d.PlaylistManager.broadcast.ERROR";
	private static final String STATE_PREFERENCES_NAME = "com.dalravik.djpiyekabarmusayangviraltiktok.Audioplayer_1598083982_8d203c356d.PlaylistManager";
	private static final String PREFERENCE_KEY_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	public Audioplayer_1598083982_8d203c356d_PlaylistManager()
	{
		super("Audioplayer_1598083982_8d203c356d_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598083982_8d203c356d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. The 86400000 ms (24 h)
		// default in onHandleIntent applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on a stale, missing, unreadable or cancelled load, after setting the matching
	 * status. The not-loaded broadcast reports that status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist loadedPlaylist = null;

		storage = new Playlist.PlaylistLoader();
		if (storage != null)
		{
			try
			{
				long startTime = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					long elapsedSinceLastSavedInMilliSecs = startTime - storage.timestamp;
					// A negative elapsed time means the save time lies in the future, and that
					// counts as stale too. Example: with a max age of 86400000 ms, a file saved
					// 90000000 ms ago is STALE. The method then returns null, so callers see a
					// not-loaded broadcast.
					if ((maxAgeMilliSecs > 0) && ((elapsedSinceLastSavedInMilliSecs < 0) || (elapsedSinceLastSavedInMilliSecs > maxAgeMilliSecs))) {
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						loadedPlaylist = storage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						//After the playlist has been loaded, hand it to the audio service.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				} else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fileNotFoundException) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * Reads the status of the playlist manager.
	 *
	 * @param context the context from which to access the SharedPreferences.
	 * @return a PlaylistStatus object indicating the status of the playlist manager.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATE_PREFERENCES_NAME, Context.MODE_PRIVATE);

		if ((prefs != null) && (prefs.contains(PREFERENCE_KEY_STATUS))) {
			String statusString = prefs.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}

		return status;
	}

	/**
	 * Gets the prefix of this service's action and broadcast names.
	 *
	 * @return the prefix, ending in a dot.
	 */
	public static String getActionPrefix() {
		return "com.dalravik.djpiyekabarmusayangviraltiktok.Audioplayer_1598083982_8d203c356d.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Saves a Playlist to the given filename.
	 *
	 * @param playlist the Playlist to save.
	 * @param filename the name of the file under which the Playlist will be saved.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// Check for illegal arguments
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			// SAVING must be set before the storage starts, because onDestroy leaves the storage
			// alone in this state so the save can finish.
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				//After the playlist has been saved, inform any others.
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached for a null playlist, a null or empty filename, or an IOException. The filename
		// in the error may be null.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Creates and issues a broadcast message indicate that a playlist
	 * has been successfully saved.
	 *
	 * @param filename the filename that the playlist was saved to.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Creates a broadcast message indicating an error occured trying to load, save or expand a playlist.
	 *
	 * @param filename the filename that was being loaded from or saved to (or null if not applicable).
	 * @param playlistId the playlist ID of the playlist that was being expanded (or null if not applicable).
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the current status, so callers must call setStatus before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		//Inform any others of the error.
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sets the status of this service.
	 *
	 * @param status the new status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFERENCE_KEY_STATUS, status);
	}

	/**
	 * Saves the status to SharedPreferences.
	 *
	 * @param key the key by which to indicate the status.
	 * @param status the status to be saved.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(STATE_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is current before the next
				// step runs.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading and, below, as saving, because an expand may save
		// afterwards.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		//If the storage is still in use while not saving, mark it as cancelled.
		if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isLoading() || storage.isSaving())) {
			storage.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}

		//If the expander is still in use, cancel it.
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
					if (cancelled || ((storage != null) && (storage.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent intentLoaded = new Intent();
								intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
								intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);

								// currentPlaylist is set before the broadcast so receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = loadedPlaylist;

								intentLoaded.putExtra(EXTRA_FILENAME, filename);
								intentLoaded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

								//After the playlist has been loaded, inform any others.
								broadcastManager.sendBroadcast(intentLoaded);
							}
						} else {
							Intent intentNotLoaded = new Intent();
							intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
							intentNotLoaded.putExtra(EXTRA_FILENAME, filename);

							//Inform any others that the playlist could not be loaded.
							broadcastManager.sendBroadcast(intentNotLoaded);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				//First, set the status.
				setStatus(PlaylistStatus.EXPANDING);

				//Load the relevant info from the intent.
				String filename = null;
				int filesHandle = 0;
				int titlesHandle = 0;
				int descriptionsHandle = 0;
				int typesHandle = 0;
				Playlist updatedPlaylist = null;
				boolean saveAfterExpanding = false;
				// Expanding always starts from the last loaded or expanded playlist. Without one
				// it fails at once.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlistToExpand.id;

				// All four resource IDs must be supplied. The default 0 is not a valid resource,
				// and getStringArray throws Resources.NotFoundException for it.
				filesHandle = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesHandle = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsHandle = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				typesHandle = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Only an empty filename turns saving off here. A null filename still reaches
				// savePlaylist, which reports ERROR_SAVING.
				if ("".equals(filename)) {
					saveAfterExpanding = false;
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else {
					if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {

							//Get a fresh expander.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);

							//Add the files, titles, descriptions, and types.
							if (expander != null) {
								String[] files = resources.getStringArray(filesHandle);
								String[] titles = resources.getStringArray(titlesHandle);
								String[] descriptions = resources.getStringArray(descriptionsHandle);
								String[] types = resources.getStringArray(typesHandle);

								//Expand the playlist.
								expander.description = playlistToExpand.description;
								expander.imageUrl = playlistToExpand.imageUrl;
								expander.author = playlistToExpand.author;
								expander.category = playlistToExpand.category;

								updatedPlaylist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
				}

				//If the expander has been cancelled, be sure to indicate this.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					//If the updated playlist is good, make it the current playlist; if not, inform of the error.
					if (updatedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						//After the playlist has been expanded, hand it to the audio service.
						AudioService.onPlaylistExpanded(updatedPlaylist);

						if (updatedPlaylist != null) {
							Intent intentExpanded = new Intent();
							intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before the broadcast, so receivers read the expanded
							// playlist.
							currentPlaylist = updatedPlaylist;

							intentExpanded.putExtra(EXTRA_PLAYLIST_ID, updatedPlaylist.id);

							//After the playlist has been expanded, inform any others.
							broadcastManager.sendBroadcast(intentExpanded);
						}

						//If the playlist was told to be saved after expanding, save it now.
						if (saveAfterExpanding) {
							savePlaylist(updatedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// With no current playlist, savePlaylist fails with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				//Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * onStartCommand runs on the main thread before the intent is queued, so a cancel reaches the
	 * storage and expander while onHandleIntent is still busy on the worker thread. That is why
	 * those fields are volatile.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			//Flag that the service has been told to shut down, so additional actions should be cancelled.
			cancelled = true;

			//Set the storage activity to cancel so that
			//it can terminate if it is currently running.
			if (storage != null) {
				storage.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}

			//Set the expander activity to cancel so that
			//it can terminate if it is currently running.
			if (expander != null) {
				expander.cancel();
			}

			//Stop servicing requests.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
