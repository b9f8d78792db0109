/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * loaded playlist with tracks from string-array resources, and saving it, reporting each outcome
 * as a local broadcast. A load stores its result in the static loadedPlaylist, and both expand and
 * save read that field, so they need a prior load or a call to setLoadedPlaylist. Every status
 * change goes through setStatus, which also writes it to SharedPreferences, so the static
 * readStatus helpers can answer without a service instance. Cancel requests are handled in
 * onStartCommand on the main thread; they set flags on the volatile loader and expander fields,
 * which the worker checks after each step.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Manages playlists. */
public class Audioplayer_1598083980_84bdf36e07_PlaylistManager extends IntentService
{
    /**
     * Besides building action names, this prefix gives PREFERENCES_NAME and is returned by
     * getActionPrefix, so changing it moves the stored status to a different preferences file.
     */
    private final static String ACTION_PREFIX = "com.dalravik.djpiyekabarmusayangviraltiktok.Audioplayer_1598083980_84bdf36e07.PlaylistManager.";

    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Result actions are sent through LocalBroadcastManager, so only receivers in this process
     * registered with that manager get them.
     */
    private final static String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    private final static String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private final static String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private final static String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private final static String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extras use their own prefix, separate from the actions; senders and receivers must use these
     * exact keys.
     */
    private final static String EXTRA_PREFIX = "com.dalravik.djpiyekabarmusayangviraltiktok.PlaylistManager.";

    private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * When this extra is absent the load uses one day; zero or a negative value turns the
     * freshness check off.
     */
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Each of these four IDs names a string array read during expansion; a missing extra reads as
     * 0, which getStringArray cannot resolve, so callers must supply all four.
     */
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Drops the trailing dot, so "...PlaylistManager." becomes "...PlaylistManager".
     */
    private static final String PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because the worker writes it while onDestroy on the main thread reads it; the
     * persisted copy is what other components see.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance and is shared with the static accessors;
     * expand and save both start from it.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Set on the main thread by a cancel request and read by the worker between steps.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load and each save, so cancellation acts on whichever loader ran last.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audioplayer_1598083980_84bdf36e07_PlaylistManager()
    {
        super("Audioplayer_1598083980_84bdf36e07_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast method sends through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    // Destroys the service and cleans up resources.
    @Override
    public void onDestroy()
    {
        // While status is SAVING the loader is left alone so a save in progress can finish;
        // otherwise an active load or save is told to cancel.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
        {
            playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the running job.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistFile != null)
                {
                    playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                // Stops the service; onDestroy then also signals any still-active loader or
                // expander.
                stopSelf();
            }
        }
        // The cancel intent still goes to super and so is queued; when it reaches onHandleIntent
        // the CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
            // A null or empty name fails before any loader is made; broadcastError leaves out a
            // null filename but includes an empty one.
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // loadPlaylist sets the outcome status itself (FRESH, STALE, NOT_FOUND or
            // ERROR_LOADING) and returns null for anything but a fresh file.
            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Checked after loading, so a cancel during the load discards the result; the expander
            // check covers an expander left from an earlier expand on this instance.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null)
            {
                if (playlist != null)
                {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Assigned before the broadcast is sent, so a receiver calling
                    // getLoadedPlaylist gets this playlist.
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else
            {
                // Carries the status name so a receiver can tell, for example, STALE from
                // NOT_FOUND.
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works only on a playlist already loaded or set; with none it reports
            // ERROR_EXPANDING without a filename or ID.
            Playlist playlistPreExpanded = Audioplayer_1598083980_84bdf36e07_PlaylistManager.loadedPlaylist;
            if (playlistPreExpanded == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistID = playlistPreExpanded.id;
            Playlist playlist = null;
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename is null, which passes this check; savePlaylist then rejects it
            // and reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled)
            {
                // cancelled before expanding started.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistPreExpanded.id);
                return;
            }
            else if (playlistPreExpanded != null)
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // build our expanded playlist.
                    playlistExpander =
                            new Playlist.PlaylistExpander(playlistPreExpanded.id, playlistPreExpanded.name);
                    if (playlistExpander != null)
                    {
                        final String[] playlistFiles = resources.getStringArray(filesResId);
                        final String[] playlistTitles = resources.getStringArray(titlesResId);
                        final String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
                        final String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);
                        // Descriptive fields carry over from the loaded playlist; only the track
                        // list comes from the resource arrays.
                        playlistExpander.description = playlistPreExpanded.description;
                        playlistExpander.imageUrl = playlistPreExpanded.imageUrl;
                        playlistExpander.author = playlistPreExpanded.author;
                        playlistExpander.category = playlistPreExpanded.category;
                        playlist =
                                playlistExpander.expand(
                                        playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
                    }
                }
            }

            // A cancel during expansion discards the built playlist, even if it completed.
            if ((playlistExpander != null && playlistExpander.isCancelled()))
            {
                // cancelled.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
                return;
            }

            if (playlist != null)
            {
                // Set before AudioService and receivers are told, so a readStatus call made from
                // them already sees EXPANDED.
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is given the expanded playlist. loadedPlaylist is replaced with it
                // after this call.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null)
                {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // The save runs on this same worker call, after the expanded broadcast; status
                // then moves on to SAVING and SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                {
                    savePlaylist(playlist, filename);
                }
            }
            else
            {
                // Reached when getResources returned null, so no expansion ran.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever loadedPlaylist holds now, which is the expanded version if an expand
            // has finished.
            final Playlist playlist = Audioplayer_1598083980_84bdf36e07_PlaylistManager.loadedPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // NOTE: this is handled above and doesn't need to be processed again.
        }
    }

    /**
     * Returns a playlist only if the file loaded without being cancelled or failing and is fresh
     * enough. In every other case it returns null. If the loader reports cancelled, no status is
     * set here; a reported failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist returnValue = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null)
        {
            try
            {
                // Taken before the load, so age is measured from the moment of the request and
                // load time is not counted.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
                {
                    // Example: with a one-day limit of 86,400,000 ms and a file stamped two days
                    // ago, age is 172,800,000, over the limit, so STALE; a timestamp in the future
                    // gives a negative age and is also STALE.
                    long age = now - playlistFile.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                    {
                        // file is too old.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // we have a fresh-enough version of the file.
                        returnValue = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before the caller checks for
                        // cancellation or broadcasts.
                        AudioService.onPlaylistLoaded(returnValue);
                    }
                }
                else if (playlistFile.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return returnValue;
    }

    /**
     * Success returns early after broadcasting; a null playlist, a null or empty name, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String saveFilename)
    {
        // Saves the playlist if there is one and a file name to save it to.
        if (playlistToSave != null && saveFilename != null && !"".equals(saveFilename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field so onDestroy sees the saving loader; it leaves it running
            // because status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlistToSave);
            if (playlistFile == null)
            {
                return;
            }
            try
            {
                playlistFile.save(this, saveFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(saveFilename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(saveFilename, null);
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        // The in-memory status and the persisted one change together; no other code assigns
        // status.
        status = newStatus;
        persistStatus(PREF_STATUS, newStatus);
    }

    private void persistStatus(String statusKey, PlaylistStatus value)
    {
        final SharedPreferences sharedPrefs =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            final SharedPreferences.Editor mutablePrefs = sharedPrefs.edit();
            if (mutablePrefs != null)
            {
                mutablePrefs.putString(statusKey, value.name());
                // commit writes synchronously on the worker thread, so once setStatus returns,
                // readStatus from elsewhere sees the new value.
                mutablePrefs.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Always includes the current status name; filename and playlist ID are added only when not
     * null.
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * A max age of 0 turns the freshness check off, so any file that loads counts as FRESH.
     */
    static Intent buildLoadIntent(final Context context, final String filename)
    {
        Intent returnValue = new Intent(ACTION_LOAD, null, context, Audioplayer_1598083980_84bdf36e07_PlaylistManager.class);
        returnValue.putExtra(EXTRA_FILENAME, filename);
        returnValue.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return returnValue;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Reads only the persisted value, so it works from any context without the service running and
     * reports the last status written, or UNKNOWN if none was stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        final PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
        PlaylistStatus returnValue = defaultValue;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS))
        {
            // Stored strings come from name() in persistStatus, so valueOf maps them back to the
            // same constant.
            returnValue =
                    PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, defaultValue.name()));
        }
        return returnValue;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Replacing the playlist here changes what a later EXPAND or SAVE will use.
     */
    static void setLoadedPlaylist(Playlist newLoadedPlaylist)
    {
        loadedPlaylist = newLoadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Based on the persisted status, so it reflects the last step that set a status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }
}
