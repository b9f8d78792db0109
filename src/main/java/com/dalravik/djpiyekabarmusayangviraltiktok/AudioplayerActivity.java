/*
 * The playlist arrives by local broadcast from AudioplayerPlaylistManager: LOADED or EXPANDED
 * shows the manager's current playlist, and NOT_LOADED builds one from resources and asks the
 * manager to expand and save it. The cache service is both started and bound. Once connected, its
 * controller decides each row's button label and action, and its status callbacks redraw the list.
 * Tapping a row opens a progress dialog and reads track info on another thread, whose result
 * handleTrackResult posts back to the UI thread. Playback is started and stopped only through
 * intents to AudioService, which gets the same cache file name as the controller.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen, the app's launcher activity. It loads the playlist through
 * AudioplayerPlaylistManager (on a first run it expands it from the string arrays and saves it),
 * lists its tracks, shows a tapped track's info and plays it through AudioService, and offers each
 * downloadable track's download through the bound AudioCacheService.
 */
public class AudioplayerActivity extends Activity
{
    private static final String EXTRA_PREFIX = "com.dalravik.djpiyekabarmusayangviraltiktok.PlaylistManager.extra.";

    /**
     * The shown track. This class only gives them their starting values; resetPlayer,
     * updateTrackInfo and the info dialog's text read them.
     */
    String trackUrl;
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    boolean trackInfoLoaded;
    String errorMessage;

    /**
     * The adapter's rows, a copy that only showPlaylist replaces.
     */
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * Null until the cache service connects and after it disconnects; the adapter checks it before
     * calling getCacheAction.
     */
    private CacheController cacheController;
    private ImageView playlistImage;
    private TextView playlistName;
    private TextView playlistDescription;
    private TextView titleView;
    private TextView artistView;

    /**
     * LocalBroadcastManager delivers on the main thread, so this may touch views directly.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // NOT_LOADED: no saved playlist (first run) or an unreadable one, so it is built anew.
            if ((AudioplayerPlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist(AudioplayerPlaylistManager.getCurrentPlaylist());
            }
        }
    };

    /**
     * Status changes come from the service's map; each one redraws the rows' buttons.
     */
    private final CacheController.StatusListener statusListener = new CacheController.StatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status)
        {
            // The map may call this off the main thread and while holding its lock, so it only
            // posts a redraw.
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder must be a CacheBinder. The current file is cache_filename, the same name
            // resetPlayer hands to AudioService, so buttons and playback use one map; the redraw
            // replaces the disabled Download labels with real actions.
            cacheController = ((CacheBinder<?>) binder).getController();
            cacheController.setStatusListener(statusListener);
            cacheController.setCurrentFile(getString(R.string.cache_filename));
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Redrawing with a null controller disables every download button.
            cacheController = null;
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        this.playlistImage = (ImageView) findViewById(R.id.playlist_image);
        this.playlistName = (TextView) findViewById(R.id.playlist_name);
        this.playlistDescription = (TextView) findViewById(R.id.playlist_description);
        this.titleView = (TextView) findViewById(R.id.track_title);
        this.artistView = (TextView) findViewById(R.id.track_artist);

        RecyclerView list = (RecyclerView) findViewById(R.id.playlist_tracks);
        // The column count comes from a resource, so it can differ by screen configuration.
        list.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.playlist_columns)));
        list.setAdapter(this.adapter);

        // The receiver is registered before LOAD is started, so the manager's reply cannot arrive
        // while nothing listens.
        String prefix = AudioplayerPlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);
        startService(AudioplayerPlaylistManager.createLoadIntent(this, getString(R.string.playlist_filename)));

        // Started as well as bound, so the cache service keeps running after this activity
        // unbinds.
        startService(new Intent("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
        // Clearing the listener keeps the service from posting redraws to a destroyed activity.
        if (this.cacheController != null) {
            this.cacheController.setStatusListener(null);
        }
        unbindService(this.cacheConnection);
        super.onDestroy();
    }

    /**
     * Makes the playlist from the resources the current one and has the manager fill its tracks
     * from the four string arrays, then save it under the file that the next LOAD reads.
     */
    private void expandPlaylist()
    {
        // Every field comes from string resources, so this playlist is fixed by the app's
        // resources.
        Playlist playlist = new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name));
        playlist.description = getString(R.string.playlist_description);
        playlist.imageUrl = getString(R.string.playlist_image_url);
        playlist.author = getString(R.string.playlist_author);
        playlist.category = getString(R.string.playlist_category);
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);

        Intent intent = new Intent(AudioplayerPlaylistManager.getActionPrefix() + "action.EXPAND", null, this, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", getString(R.string.playlist_filename));
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist)
    {
        this.playlistName.setText(playlist.name);
        this.playlistDescription.setText(playlist.description);
        // Glide loads the image in the background and sets it when ready; name and description
        // show at once.
        Glide.with(this).load(playlist.imageUrl).into(this.playlistImage);
        this.tracks.clear();
        this.tracks.addAll(playlist.tracks);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Opens the progress dialog and reads the track's info off the main thread. The outcome comes
     * back through AudioItemTrackCallback to handleTrackResult. The last track's dialog 2 goes, so
     * that showDialog(2) creates it anew with this track's info.
     */
    private void loadTrackInfo(AudioItem item)
    {
        removeDialog(2);
        // Dialog 3 is the indeterminate progress dialog, created once and reused by later taps.
        showDialog(3);
        new TrackInfoLoader(item.url, new AudioItemTrackCallback(this, item)).start();
    }

    /**
     * Called on the loader's thread. A failure shows the toast, a track with nothing to read shows
     * its title alone, and otherwise the info found is shown; each runs on the UI thread.
     */
    final void handleTrackResult(AudioItem item, TrackResult result)
    {
        if (result.failed) {
            runOnUiThread(new TrackInfoErrorRunnable(this));
        } else if (result.info == null) {
            runOnUiThread(new AudioItemRunnable(this, item));
        } else {
            // Both are final locals so the posted Runnable can capture them.
            final TrackInfoCallback callback = new AudioItemTrackInfoCallback(this, item);
            final TrackInfo info = result.info;
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    callback.onTrackInfo(info);
                }
            });
        }
    }

    final void release()
    {
        // Stopping AudioService runs its onDestroy, which releases the player.
        stopService(new Intent(this, AudioService.class));
    }

    final void resetPlayer()
    {
        // A null trackUrl makes AudioService stop itself, so this also works before any track is
        // known.
        startService(AudioService.createPlayIntent(this, this.trackUrl, getString(R.string.cache_filename)));
    }

    final void updateTrackInfo()
    {
        this.titleView.setText(this.trackTitle);
        this.artistView.setText(this.trackArtist);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2's message is read from the track fields only here, when the dialog is first
        // created.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(getTrackInfoText())
                .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    private String getTrackInfoText()
    {
        // The format string takes title, artist, album, genre and comment in that order.
        return getString(R.string.track_info_text, this.trackTitle, this.trackArtist, this.trackAlbum, this.trackGenre, this.trackComment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.audioplayer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the more-apps item is handled and consumed here; others get the default handling.
        if (item.getItemId() == R.id.menu_more_apps) {
            new Googleplay_1598429630_2e994d06b7().runIntent(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The cache action a row's button offers, as its label: delete a cached track, cancel a queued
     * or downloading one, otherwise download it.
     */
    private int getCacheAction(String url)
    {
        // The caller must have a controller. A cached file wins over any status.
        if (this.cacheController.isCached(url)) {
            return R.string.delete_download;
        }
        // An unknown URL gets the empty item, so it offers Download unless that item's status is
        // QUEUED or DOWNLOADING.
        CacheItem.Status status = this.cacheController.getItem(url).status;
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            return R.string.cancel_download;
        }
        return R.string.download;
    }

    private void onCacheButton(String url)
    {
        // The action is worked out again at click time, so a label gone stale since the last bind
        // still triggers the current action.
        int action = getCacheAction(url);
        if (action == R.string.delete_download) {
            this.cacheController.deleteCachedFile(url);
        } else if (action == R.string.cancel_download) {
            this.cacheController.cancelDownload(url);
        } else {
            this.cacheController.downloadFile(url);
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;
        final Button cache;

        TrackHolder(View view)
        {
            super(view);
            this.title = (TextView) view.findViewById(R.id.row_title);
            this.description = (TextView) view.findViewById(R.id.row_description);
            this.cache = (Button) view.findViewById(R.id.row_cache);
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder>
    {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Rows come from track_row, inflated with attachToRoot false, as RecyclerView attaches
            // them itself.
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position)
        {
            final AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            holder.description.setText(item.description);
            // Listeners are set on every bind because holders are recycled for other tracks.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    loadTrackInfo(item);
                }
            });
            // A live stream can only be played, so it offers no download.
            if ("stream".equals(item.type)) {
                holder.cache.setVisibility(View.GONE);
                return;
            }
            // Made visible again because a recycled holder may have been hidden for a stream.
            holder.cache.setVisibility(View.VISIBLE);
            // Until the service connects, the button shows Download and cannot be pressed.
            holder.cache.setEnabled(cacheController != null);
            holder.cache.setText(cacheController != null ? getCacheAction(item.url) : R.string.download);
            holder.cache.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    onCacheButton(item.url);
                }
            });
        }

        @Override
        public int getItemCount()
        {
            return tracks.size();
        }
    }
}
