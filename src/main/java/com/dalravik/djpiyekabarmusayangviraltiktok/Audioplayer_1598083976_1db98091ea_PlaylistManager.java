/*
 * Runs playlist load, expand, save and cancel requests as an IntentService, and reports each
 * outcome through local broadcasts and a persisted status. onHandleIntent takes one intent at a
 * time on the worker thread and dispatches on its action. Load reads a file through a
 * PlaylistLoader and checks its age; expand rebuilds the static current playlist from four
 * string-array resources with a PlaylistExpander and can then save it; save writes the current
 * playlist to a file. Each status change goes through setStatus, which keeps the field and
 * SharedPreferences in step so the static helpers can query progress from any context. Cancel
 * intents are caught in onStartCommand on the main thread, so they can reach a loader or expander
 * that a running request is still using.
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

public class Audioplayer_1598083976_1db98091ea_PlaylistManager extends IntentService
{
    // Actions.
    private static final String ACTION_LOAD_PLAYLIST = "com.dalravik.djpiyekabarmusayangviraltiktok.Audioplayer_1598083976_1db98091ea.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.dalravik.djpiyekabarmusayangviraltiktok.Audioplayer_1598083976_1db98091ea.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.dalravik.djpiyekabarmusayangviraltiktok.Audioplayer_1598083976_1db98091ea.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dalravik.djpiyekabarmusayangviraltiktok.Audioplayer_1598083976_1db98091ea.PlaylistManager.action.CANCEL";

    // Broadcasts.
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dalravik.djpiyekabarmusayangviraltiktok.Audioplayer_1598083976_1db98091ea.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalravik.djpiyekabarmusayangviraltiktok.Audioplayer_1598083976_1db98091ea.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalravik.djpiyekabarmusayangviraltiktok.Audioplayer_1598083976_1db98091ea.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dalravik.djpiyekabarmusayangviraltiktok.Audioplayer_1598083976_1db98091ea.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.dalravik.djpiyekabarmusayangviraltiktok.Audioplayer_1598083976_1db98091ea.PlaylistManager.broadcast.ERROR";

    // Extras.
    private static final String EXTRA_FILENAME = "com.dalravik.djpiyekabarmusayangviraltiktok.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalravik.djpiyekabarmusayangviraltiktok.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalravik.djpiyekabarmusayangviraltiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.dalravik.djpiyekabarmusayangviraltiktok.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dalravik.djpiyekabarmusayangviraltiktok.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalravik.djpiyekabarmusayangviraltiktok.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalravik.djpiyekabarmusayangviraltiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalravik.djpiyekabarmusayangviraltiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.dalravik.djpiyekabarmusayangviraltiktok.PlaylistManager.extra.STATUS";

    // SharedPreferences name and keys.
    private static final String PREFERENCES_NAME = "com.dalravik.djpiyekabarmusayangviraltiktok.Audioplayer_1598083976_1db98091ea.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Last status set by setStatus. The error and not-loaded broadcasts read it, so setStatus must
     * run before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by a cancel intent and read by the worker thread in
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled = false;
    /**
     * Static, so the playlist outlives one service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist. The expand and save actions work from it, and
     * successful loads and expansions replace it.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Kept in fields so onStartCommand and onDestroy can cancel the loader or expander from
     * another thread while a request is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1598083976_1db98091ea_PlaylistManager()
    {
        super("Audioplayer_1598083976_1db98091ea_PlaylistManager");
    }

    /**
     * Matches the start of every action and broadcast string above, and PREFERENCES_NAME followed
     * by a dot, but not the extra keys.
     */
    public static String getPrefix()
    {
        return "com.dalravik.djpiyekabarmusayangviraltiktok.Audioplayer_1598083976_1db98091ea.PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the persisted status rather than the field, so it works without a service instance
        // and reports the last stored state.
        PlaylistStatus status = getStoredStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStoredStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStoredStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; if this extra were absent,
     * onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1598083976_1db98091ea_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader, moving the status to SAVING and then to SAVED
     * or ERROR_SAVING, with a matching broadcast. A null playlist or a null or empty filename
     * fails at once without creating a loader.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
        {
            return;
        }
        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSavedBroadcast(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // The status must change before the broadcast, since sendErrorBroadcast sends the
            // current status name.
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Returns the playlist read from the file, or null when the load fails, is cancelled, finds no
     * file or finds it stale; the status records which case occurred. A cancelled load leaves the
     * status as the caller set it, and onHandleIntent then marks it cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
        {
            return playlist;
        }
        try
        {
            // Taken before loading, so the time spent reading does not count toward the file's
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.hasFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (loader.isCancelled() || loader.hasFailed())
            {
                return playlist;
            }

            // Example: now 10,000 and loader.timestamp 4,000 give an age of 6,000, which is stale
            // when maxAgeMillisecs is 5,000. A negative age, meaning a timestamp later than now,
            // is also stale. A max age of 0 or less skips the check.
            long age = (now - loader.timestamp);
            if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
            {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist here; the loaded broadcast is sent by onHandleIntent
            // after this method returns.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException fnfe)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void sendPlaylistSavedBroadcast(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status name so receivers can tell which step failed. The filename and
     * playlist id are added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains(PREFERENCE_STATUS)))
        {
            String name = preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(name);
        }
        return playlistStatus;
    }

    private void storeStatus(String key, PlaylistStatus value)
    {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences == null)
        {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null)
        {
            return;
        }
        editor.putString(key, value.name());
        // commit writes synchronously on the worker thread, so the stored status is in place
        // before the next step runs.
        editor.commit();
    }

    private void setStatus(PlaylistStatus value)
    {
        status = value;
        storeStatus(PREFERENCE_STATUS, status);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action))
        {
            // Load a playlist from the given file.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day when the extra is absent; createLoadIntent always sets it to 0.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
            if ((filename == null) || ("".equals(filename)))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // A cancel from any source wins over a result. Even a loaded playlist is then reported
            // as CANCELLED_LOADING and does not become current.
            if ((cancelled) || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
            }
            else if (playlist != null)
            {
                // Also makes the loaded playlist current.
                sendPlaylistLoadedBroadcast(playlist, filename);
            }
            else
            {
                // Receivers get the status set by loadPlaylist, such as NOT_FOUND, STALE or
                // ERROR_LOADING.
                sendPlaylistNotLoadedBroadcast(filename);
            }
        }
        else if (ACTION_EXPAND_PLAYLIST.equals(action))
        {
            // Expand the current playlist from the given resource arrays.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            // The id is taken before expansion so later error broadcasts can name the playlist
            // even after the local variable is replaced or cleared.
            String id = playlist.id;
            // A missing resource extra leaves its id at 0.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: a null filename makes the first test true, because "".equals(null) is
            // false, so the boolean extra decides; savePlaylist then rejects the null name with
            // ERROR_SAVING. An empty filename turns saving off.
            boolean saveAfterExpanding = (! "".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlist.id);
                playlist = null;
                return;
            }
            else if (playlist != null)
            {
                Resources res = getResources();
                if (res != null)
                {
                    // The expander starts from the old playlist's id and name and copies its
                    // description, image URL, author and category. expand then builds a new
                    // playlist from the four arrays.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null)
                    {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.description = playlist.description;
                        expander.imageUrl = playlist.imageUrl;
                        expander.author = playlist.author;
                        expander.category = playlist.category;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                    else
                    {
                        playlist = null;
                    }
                }
                else
                {
                    playlist = null;
                }
            }
            // Checked after expanding, since onStartCommand may cancel the expander while expand
            // runs.
            if ((expander != null) && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, id);
            }
            else if (playlist != null)
            {
                // EXPANDED is set before any save, so after a save the final stored status is
                // SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService, the broadcast and currentPlaylist get the expanded result.
                AudioService.onPlaylistExpanded(playlist);
                sendPlaylistExpandedBroadcast(playlist);
                if (saveAfterExpanding)
                {
                    savePlaylist(playlist, filename);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, id);
            }
        }
        else if (ACTION_SAVE_PLAYLIST.equals(action))
        {
            // Save the current playlist.
            setStatus(PlaylistStatus.SAVING);
            // Uses whatever playlist is current; savePlaylist reports ERROR_SAVING when there is
            // none.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread while onHandleIntent may be busy, so a cancel takes effect at once
     * instead of waiting in the queue. It sets the flag, tells the active loader and expander to
     * stop, and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void sendPlaylistLoadedBroadcast(Playlist playlist, String filename)
    {
        if (playlist == null)
        {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is set before broadcasting, so receivers can fetch it with
        // getCurrentPlaylist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistNotLoadedBroadcast(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistExpandedBroadcast(Playlist playlist)
    {
        if (playlist == null)
        {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with loading, the expanded playlist becomes current before receivers hear about it.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast method uses this manager, so it must be set before any intent is
        // handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING, the loader is left alone, so destroying the service does not
        // cancel a save in progress. Otherwise an active load or save, and any pending or running
        // expansion, are told to stop.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving()))
        {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }
}
