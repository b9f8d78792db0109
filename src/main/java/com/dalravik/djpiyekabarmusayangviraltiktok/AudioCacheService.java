/*
 * Runs a local audio download cache as an Android service. One AudioCacheMap is current at a time
 * and is tied to a cache file name, while maps for cache files are also kept in a static registry
 * keyed by that name. Requests arrive through bound calls or start intents and are handed to
 * separate FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services. Their
 * replies come back as local broadcasts to four inner receivers, which update the current map and
 * announce the outcome again as AudioCache broadcasts. Queued downloads are tracked in pendingUrls
 * and activeCount, which keep the service in the foreground until the count reaches zero; status
 * changes stamp lastChangeTime, and a save happens when that is newer than the last confirmed
 * save. onCreate must run before any broadcast or notification, since it creates the broadcast
 * manager, the channel and the receivers.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each public method reads the current map, forwards to it or starts a helper service. Helper
 * results are handled later by the receivers at the end of the class, so most public calls return
 * before the work they start has finished.
 */
public class AudioCacheService extends Service implements CacheController
{
    /**
     * Private and static, so it is shared by all instances, and onDestroy does not clear it: a map
     * registered here stays reachable by name after the service that used it is gone. It is
     * created lazily by registerCache.
     */
    private static Map<String,AudioCacheMap> caches;

    /**
     * Name of the cache file the current map belongs to. Empty means none has been chosen yet,
     * which makes the next setCurrentFile merge the existing entries instead of saving them first.
     */
    private String currentFileName = "";
    /**
     * Name whose load is in flight, used to ignore duplicate loadFile calls and to match loader
     * replies. It is null until onCreate registers the loader receiver and sets it to empty;
     * equals against null is simply false.
     */
    private String loadingFileName;
    /**
     * Name whose save is in flight. startSaving refuses the same name again until a SAVED,
     * CANCELLED or ERROR reply for it clears this back to empty.
     */
    private String savingFileName;
    /**
     * A file to load once the running save ends: each of the three saver replies loads it and
     * clears it. loadFile also clears it when it starts that very load.
     */
    private String pendingFileName = "";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Obtained in onCreate. Every broadcast method and the status callback dereference it, so none
     * of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcast;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional outside listener, told of each status change after the local STATUS_CHANGE
     * broadcast has gone out.
     */
    private CacheController.StatusListener statusListener;

    /**
     * URLs with a download this service has queued or seen running. Created on first add and set
     * back to null once emptied, so every reader checks for null first, as isPending does.
     */
    private Set<String> pendingUrls;
    /**
     * Number of startForeground calls not yet balanced by a finished download. Each queued
     * download adds one and each counted DOWNLOADED, CANCELLED or ERROR takes one away; reaching
     * zero saves if needed and leaves the foreground. For example two queued downloads give 2, the
     * first reply leaves 1 and the notification stays, and the second gives 0 and
     * stopForeground(true) removes it. Values below zero are reset to zero.
     */
    private int activeCount;
    /**
     * Time in milliseconds of the last status change, load or merge; isChanged compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver confirms a save of the current file. It starts at zero, so any
     * change counts as unsaved.
     */
    private long lastSaveTime;

    /**
     * The size given to every AudioCacheMap this class creates, so all of them get the same value
     * of 1024.
     */
    static int getMaxSize()
    {
        return 1024;
    }
    /**
     * Installed on each map this service makes current, so results of deletions done inside a map
     * reach local listeners as DELETED or ERROR broadcasts keyed by the entry.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleted(final String key, final String path, final boolean success)
        {
            if (success)
            {
                AudioCacheService.this.broadcastDeleted(key, path);
            }
            else
            {
                // The error text names the path that could not be removed.
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The map that all delegating methods act on. It is replaced by switchToFile and by the merge
     * branch of the loader receiver, and set to null in onDestroy, which is why those methods test
     * it for null and fall back to empty results.
     */
    private AudioCacheMap cache;
    /**
     * One callback object reused for every map that becomes current, so status changes from any of
     * them are stamped and broadcast the same way.
     */
    private StatusListener statusCallback;

    public AudioCacheService()
    {
        // The first map is made here with the delete listener but without the status callback,
        // which onCreate attaches.
        this.cache = new AudioCacheMap(getMaxSize(), this.deleteListener);
        this.statusCallback = new CacheController.StatusListener() {
            @Override
            public final void onStatusChanged(final String key, final CacheItem.Status status)
            {
                // Stamping the time makes isChanged true, so the next saveIfChanged writes the map
                // out. For example a change at 5000 after a save confirmed at 4000 gives 5000 >
                // 4000, so a save starts.
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                final Intent localIntent = new Intent();
                localIntent.setAction("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCache.broadcast.STATUS_CHANGE");
                localIntent.addCategory("android.intent.category.DEFAULT");
                localIntent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.STATUS", status.name());
                localIntent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FILE", key);
                // The local broadcast goes out before the outside listener is called, and it would
                // throw a NullPointerException if onCreate had not set localBroadcast yet.
                AudioCacheService.this.localBroadcast.sendBroadcast(localIntent);
                if (AudioCacheService.this.statusListener != null)
                    AudioCacheService.this.statusListener.onStatusChanged(key, status);
            }
        };
    }

    /**
     * Each call counts one more active download. Repeated calls reuse the same notification id, so
     * they update a single foreground notification rather than adding new ones.
     */
    private void startForeground(final Notification notification)
    {
        ++this.activeCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored. A null map removes the name, since ConcurrentHashMap
     * accepts no null values; otherwise the map replaces any earlier one under that name.
     */
    public static void registerCache(final String s, final AudioCacheMap value)
    {
        if (s != null)
        {
            if (s.length() > 0)
            {
                if (AudioCacheService.caches == null)
                    AudioCacheService.caches = new ConcurrentHashMap<String,AudioCacheMap>();
                if (AudioCacheService.caches != null)
                {
                    if (value != null)
                        AudioCacheService.caches.put(s, value);
                    else AudioCacheService.caches.remove(s);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(final String s)
    {
        AudioCacheMap audioCacheMap = null;
        if (s != null)
            if (s.length() > 0)
                if (AudioCacheService.caches != null)
                    audioCacheMap = AudioCacheService.caches.get(s);
        return audioCacheMap;
    }

    /**
     * Records in the private preferences file that this cache file was not found or has already
     * been merged, under the key notfound_ plus the name. mergeCache reads the same key and skips
     * such names. apply commits in memory at once and writes to disk in the background.
     */
    private static void markNotFound(final Context context, final String str)
    {
        if (str != null)
            if (str.length() > 0)
            {
                final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null)
                {
                    final SharedPreferences.Editor edit = sharedPreferences.edit();
                    if (edit != null)
                    {
                        edit.putBoolean("notfound_" + str, true);
                        edit.apply();
                    }
                }
            }
    }

    /**
     * Saves, under the given name, whatever map is current at the time of the call.
     */
    private void saveFile(final String s)
    {
        startSaving(s, this.cache);
    }

    /**
     * Does nothing for a null or empty name, a null map, or a name already being saved. The map is
     * registered under the name first, so getCache finds it under the same name the saver is
     * given.
     */
    private void startSaving(final String str, final AudioCacheMap audioCacheMap)
    {
        if (str != null && str.length() > 0 && audioCacheMap != null && !str.equals(this.savingFileName))
        {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(str, audioCacheMap);
            intent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FILENAME", str);
            this.savingFileName = str;
            // Started as a foreground service, which on API 26 and up must itself call
            // startForeground soon after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Does nothing for a null or empty name, or when that name is already loading.
     * AudioCacheLoaderReceiver handles the replies, and its replies for this name clear
     * loadingFileName again.
     */
    final void loadFile(final String str)
    {
        if (str != null && str.length() > 0 && !str.equals(this.loadingFileName))
        {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FILENAME", str);
            this.loadingFileName = str;
            this.startService(intent);
            if (str.equals(this.pendingFileName))
                this.pendingFileName = "";
        }
    }

    /**
     * Makes the map registered under s the current one. With none registered, a new map is
     * registered and loading from storage starts. With one registered, it takes over the
     * listeners. When b is true, it also absorbs the entries of the map in use.
     */
    private void switchToFile(final String s, final boolean b)
    {
        AudioCacheMap cache = getCache(s);
        if (cache == null)
        {
            final AudioCacheMap previous = this.cache;
            // Like every map made current, the new map gets the delete listener through its
            // constructor and the status callback on the next line.
            this.cache = new AudioCacheMap(getMaxSize(), this.deleteListener);
            this.cache.statusListener = this.statusCallback;
            // The entries of the map in use are absorbed into the new map before it is registered,
            // so nothing gathered before the switch is lost.
            if (b && previous != null)
                this.cache.merge(previous);
            registerCache(s, this.cache);
            // Registration comes before the load, so the loader's LOADED reply, which calls
            // switchToFile again for the current name, finds a registered map and takes the second
            // branch.
            this.loadFile(s);
        }
        else
        {
            cache.deleteListener = this.deleteListener;
            cache.statusListener = this.statusCallback;
            // The identity check keeps a map from being merged into itself when the registered map
            // is already the one in use.
            if (b && this.cache != null && cache != this.cache)
                cache.merge(this.cache);
            this.cache = cache;
        }
        // Set in both branches, even while a load started above is still running.
        this.currentFileName = s;
    }

    /**
     * Announces a finished download with its URL and target path. It is used both for downloads of
     * the current file and for replies from the updater.
     */
    final void broadcastDownloaded(final String s, final String s2)
    {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FROM_URI", s);
        localIntent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.TO_PATH", s2);
        this.localBroadcast.sendBroadcast(localIntent);
    }

    final void broadcastDeleted(final String s, final String s2)
    {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCache.broadcast.DELETED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FROM_URI", s);
        localIntent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.TO_PATH", s2);
        this.localBroadcast.sendBroadcast(localIntent);
    }

    /**
     * Sends ERROR with an empty FILE and no message, so listeners learn that something failed but
     * not which item.
     */
    final void broadcastError()
    {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCache.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FILE", "");
        this.localBroadcast.sendBroadcast(localIntent);
    }

    /**
     * Carries the cache file name under FILENAME, not a URL; it is used for cancelled saves and
     * cancelled loads.
     */
    final void broadcastCancelled(final String s)
    {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FILENAME", s);
        this.localBroadcast.sendBroadcast(localIntent);
    }

    /**
     * Announces a loaded or merged cache file by name.
     */
    final void broadcastLoaded(final String s)
    {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCache.broadcast.LOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FILENAME", s);
        this.localBroadcast.sendBroadcast(localIntent);
    }

    /**
     * Sends ERROR with the item key as FILE and a readable message.
     */
    final void broadcastErrorMessage(final String s, final String s2)
    {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCache.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.ERROR_MESSAGE", s2);
        localIntent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FILE", s);
        this.localBroadcast.sendBroadcast(localIntent);
    }

    /**
     * True while the last change is newer than the last confirmed save of the current file. For
     * example a change at 7000 with lastSaveTime 6000 is unsaved; a SAVED reply at 7500 makes it
     * count as saved until the next change.
     */
    private boolean isChanged()
    {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * With no current file, startSaving ignores the empty name and nothing is saved; a save
     * already running for the current file also blocks a second one.
     */
    private void saveIfChanged()
    {
        if (this.isChanged()) {
            this.startSaving(this.currentFileName, this.cache);
        }
    }

    /**
     * Built once and reused: later calls set content text and progress on the same builder, so
     * each build keeps the values set last. The channel id must match the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (this.notificationBuilder == null)
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        return this.notificationBuilder;
    }

    /**
     * A set, so adding a URL twice keeps one entry.
     */
    private void addPending(final String s)
    {
        if (this.pendingUrls == null)
            this.pendingUrls = new ArraySet<String>();
        this.pendingUrls.add(s);
    }

    /**
     * Tells listeners that no download was needed because the file is already on disk at the given
     * path.
     */
    private void broadcastAlreadyInCache(final String s, final String s2)
    {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FROM_URI", s);
        localIntent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.TO_PATH", s2);
        this.localBroadcast.sendBroadcast(localIntent);
    }

    /**
     * False for a null URL, or when nothing is pending because pendingUrls is null.
     */
    final boolean isPending(final String o)
    {
        return this.pendingUrls != null && o != null && this.pendingUrls.contains(o);
    }

    /**
     * This setter and the three after it forward to the current map and do nothing once onDestroy
     * has cleared it.
     */
    public final void setStatus(final String s, final CacheItem.Status status)
    {
        if (this.cache != null)
            this.cache.setStatus(s, status);
    }

    public final void updateItem(final String s, final int n, final CacheItem.Status status)
    {
        if (this.cache != null)
            this.cache.updateItem(s, n, status);
    }

    public final void setProgress(final String s, final int n)
    {
        if (this.cache != null)
            this.cache.setProgress(s, n);
    }

    public final void setFlag(final String s, final boolean b)
    {
        if (this.cache != null)
            this.cache.setFlag(s, b);
    }

    /**
     * Replaces any earlier listener; null removes it.
     */
    public final void setStatusListener(final StatusListener listener)
    {
        this.statusListener = listener;
    }

    /**
     * The name must not be null, since length() is called on it at once, and an empty name is
     * ignored. The same name changes nothing. With no current file, the map in use is kept by
     * merging it into the new file's map. Otherwise the old file's map is registered and saved
     * under its own name, and the switch happens without a merge. For example going from empty to
     * "a" merges, while going from "a" to "b" saves "a" and then switches.
     */
    public final void setCurrentFile(final String s)
    {
        if (s.length() > 0)
        {
            if (this.cache != null)
            {
                if (s.equals(this.currentFileName))
                    return;
                if (this.currentFileName == null || this.currentFileName.length() <= 0)
                {
                    this.switchToFile(s, true);
                    return;
                }
                registerCache(this.currentFileName, this.cache);
                this.saveFile(this.currentFileName);
            }
            // Also reached when there is no current map, in which case nothing is saved before the
            // switch.
            this.switchToFile(s, false);
        }
    }

    /**
     * Empty string when there is no current map.
     */
    public final String getCacheDirectory()
    {
        String s;
        if (this.cache != null)
            s = this.cache.getDirectory();
        else s = "";
        return s;
    }

    public final boolean isCached(final String s)
    {
        return this.cache != null && this.cache.isCached(s);
    }

    public final boolean hasEntry(final String s)
    {
        return this.cache != null && this.cache.hasEntry(s);
    }

    /**
     * Empty string when there is no current map; otherwise the map's path for the URL.
     */
    public final String getFilePath(final String s)
    {
        String s2;
        if (this.cache != null)
            s2 = this.cache.getFilePath(s);
        else s2 = "";
        return s2;
    }

    public final String getTempPath(final String s)
    {
        String s2;
        if (this.cache != null)
            s2 = this.cache.getTempPath(s);
        else s2 = "";
        return s2;
    }

    /**
     * CacheItem.empty() is returned when there is no current map.
     */
    public final CacheItem getItem(final String s)
    {
        CacheItem a;
        if (this.cache != null)
            a = this.cache.getItem(s);
        else a = CacheItem.empty();
        return a;
    }

    /**
     * Returns true when the URL is already pending, when a file already on disk can be reused, or
     * when a download was started. It returns false with no current map, a null or empty URL, or
     * no network. b forces a new download even if the URL is cached, b2 asks for autoplay when the
     * download is done, and the PendingIntent is what autoplay sends.
     */
    public final boolean enqueueDownload(final String str, final boolean b, final boolean b2, final PendingIntent parcelable)
    {
        // Checked before anything else, so a second request for a URL already in flight starts
        // nothing and does not add to activeCount.
        if (this.isPending(str))
            return true;
        if (this.cache != null && str != null && str.length() > 0)
        {
            // A cached entry whose file has gone missing falls through to a new download instead
            // of being reported as cached.
            if (!b && this.cache.isCached(str))
            {
                final String e = this.cache.getFilePath(str);
                if (new File(e).exists())
                {
                    this.cache.setStatus(str, CacheItem.Status.READY);
                    this.broadcastAlreadyInCache(str, e);
                    return true;
                }
            }
            // Without network the status is left as it was and false is returned.
            if (NetworkUtils.isAvailable())
            {
                // The status becomes QUEUED before the downloader is started.
                this.cache.setStatus(str, CacheItem.Status.QUEUED);
                // The cache directory is created if missing, so the downloader can write into it;
                // the result of mkdirs is not checked.
                new File(this.cache.getDirectory()).mkdirs();
                // A fresh file name is stored before the path is read below, so TO_PATH points at
                // the new name.
                this.cache.setFileName(str, this.cache.generateFileName(str));
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FROM_URI", str);
                intent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.TO_PATH", this.cache.getFilePath(str));
                intent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.AUTOPLAY", b2);
                // Tags the download with the cache file current now. When replies come back, the
                // receiver compares this tag with the file current at that time to decide which
                // map to update.
                intent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                intent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.TIMESTAMP", System.currentTimeMillis());
                if (parcelable != null)
                    intent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.AUTOPLAY_INTENT", parcelable);
                intent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.OVERWRITE", b);
                final ArrayList<String> list = new ArrayList<String>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.UNACCEPTABLE_MIME_TYPES", list);
                // Counted only where a download is queued, so a request that starts none leaves
                // the count and the notification as they were.
                this.startForeground(this.getNotificationBuilder().setContentText("").build());
                this.startService(intent);
                // The URL is marked pending only after the downloader is started; whichever
                // receiver handles the end of the download removes it again.
                this.addPending(str);
                return true;
            }
        }
        return false;
    }

    /**
     * A plain download: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean downloadFile(final String s)
    {
        return this.enqueueDownload(s, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING entries get a cancel request; in any other state nothing is sent.
     * A CANCELLED reply from the downloader is handled by FileDownloaderReceiver, which updates
     * the status and the active count.
     */
    public final void cancelDownload(final String s)
    {
        if (this.cache != null && s != null && s.length() > 0)
        {
            final CacheItem.Status d = this.cache.getStatus(s);
            if (d == CacheItem.Status.QUEUED || d == CacheItem.Status.DOWNLOADING)
            {
                final Intent intent = new Intent("com.dalravik.djpiyekabarmusayangviraltiktok.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FROM_URI", s);
                intent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                this.startService(intent);
            }
        }
    }

    /**
     * Returns false with no current map, a null or empty URL, or a URL that is not cached. Returns
     * true once deletion has started, before it finishes. The outcome is broadcast as DELETED or
     * as ERROR.
     */
    public final boolean deleteCachedFile(final String s)
    {
        if (this.cache == null || s == null || s.length() <= 0 || !this.cache.isCached(s))
            return false;
        final String e = this.cache.getFilePath(s);
        // An entry without a path still returns true, though nothing is deleted and no broadcast
        // is sent.
        if (e != null && e.length() > 0)
        {
            // The delete runs in a FileDeleter task whose callback reports later; a file already
            // missing is handled at once below, without any broadcast.
            if (new File(e).exists())
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public final void onDeleted(final boolean b)
                    {
                        if (b)
                        {
                            // On success the entry is unflagged and set READY in the map that is
                            // current when the callback runs.
                            AudioCacheService.this.cache.setFlag(s, false);
                            AudioCacheService.this.cache.setStatus(s, CacheItem.Status.READY);
                            AudioCacheService.this.broadcastDeleted(s, e);
                        }
                        else
                        {
                            AudioCacheService.this.broadcastErrorMessage(s, AudioCacheService.this.getString(R.string.unable_to_delete_file, e));
                        }
                    }
                }).execute(new String[] { e });
            else
            {
                // The file is already gone, so the entry is reset directly.
                this.cache.setFlag(s, false);
                this.cache.setStatus(s, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * The name must not be null. Names marked not found and the current file are skipped;
     * otherwise the loader is started with MERGE_AND_DELETE, and AudioCacheLoaderReceiver does the
     * merge when LOADED comes back.
     */
    public final void mergeCache(final String str)
    {
        if (str.length() > 0)
        {
            boolean notFound = false;
            if (str.length() > 0)
            {
                // Reads the flag written by markNotFound; a missing key counts as not marked.
                final SharedPreferences sharedPreferences = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null)
                    notFound = sharedPreferences.getBoolean("notfound_" + str, false);
            }
            if (!notFound && !str.equals(this.currentFileName))
            {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FILENAME", str);
                intent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        // Each bind gets a new CacheBinder wrapping this service.
        return new CacheBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        // "notification" is the value of Context.NOTIFICATION_SERVICE.
        this.notificationManager = (NotificationManager)this.getSystemService("notification");
        // Channels exist from API 26.
        // The id must match the builder's "audio_cache".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance means no sound; the settings below also hide the notification on the
            // lock screen and turn off the badge, lights and vibration.
            final NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a missing map or the shared EMPTY one, then attaches the status callback that
        // the constructor left out.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY)
            this.cache = new AudioCacheMap(getMaxSize(), this.deleteListener);
        this.cache.statusListener = this.statusCallback;
        // Each receiver is registered only if its field is null. onDestroy unregisters and nulls
        // them, so a later onCreate registers fresh ones.
        if (this.downloaderReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.dalravik.djpiyekabarmusayangviraltiktok.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dalravik.djpiyekabarmusayangviraltiktok.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dalravik.djpiyekabarmusayangviraltiktok.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dalravik.djpiyekabarmusayangviraltiktok.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalravik.djpiyekabarmusayangviraltiktok.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null)
                this.localBroadcast.registerReceiver(this.downloaderReceiver, intentFilter);
        }
        if (this.saverReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null)
            {
                this.localBroadcast.registerReceiver(this.saverReceiver, intentFilter);
                // The saving name starts empty once the saver receiver can hear replies; the
                // loading name below is treated the same way.
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null)
            {
                this.localBroadcast.registerReceiver(this.loaderReceiver, intentFilter);
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null)
                this.localBroadcast.registerReceiver(this.updaterReceiver, intentFilter);
        }
    }

    /**
     * The intent and its action must be non-null, since getAction().equals is called directly.
     * START only makes sure the service runs, and SET_ITEM and unknown actions are ignored.
     * START_NOT_STICKY keeps the system from recreating the service with a null intent after it is
     * killed.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        final String action = intent.getAction();
        if (!action.equals("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCache.action.START"))
        {
            if (action.equals("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCache.action.SAVE_CACHE"))
            {
                String fileName = intent.getStringExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FILENAME");
                // A missing or empty FILENAME falls back to the current file. If both are empty,
                // saveFile gets an empty or null name and does nothing.
                if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0)
                    fileName = this.currentFileName;
                // With ONLY_IF_CHANGED set, the save happens only when isChanged is true; without
                // it, the save always starts unless that name is already being saved.
                if (!intent.getBooleanExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.ONLY_IF_CHANGED", false) || this.isChanged())
                    this.saveFile(fileName);
            }
            else if (action.equals("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCache.action.LOAD_CACHE"))
            {
                String fileName = intent.getStringExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FILENAME");
                // Same fallback as for saving; loadFile ignores an empty or null result.
                if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0)
                    fileName = this.currentFileName;
                this.loadFile(fileName);
            }
            else if (!action.equals("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCache.action.SET_ITEM"))
            {
                if (action.equals("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCache.action.DOWNLOAD"))
                {
                    // OVERWRITE and AUTOPLAY default to false, and a missing AUTOPLAY_INTENT gives
                    // null, which enqueueDownload accepts.
                    this.enqueueDownload(intent.getStringExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FROM_URI"), intent.getBooleanExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.OVERWRITE", false), intent.getBooleanExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.AUTOPLAY", false), intent.getParcelableExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.AUTOPLAY_INTENT"));
                }
                else if (action.equals("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCache.action.DELETE"))
                    this.deleteCachedFile(intent.getStringExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FROM_URI"));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(final Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again; the inherited
        // onRebind does nothing.
        return true;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // The receivers go first, so no helper reply reaches this instance once teardown has
        // begun.
        if (this.downloaderReceiver != null)
        {
            this.localBroadcast.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null)
        {
            this.localBroadcast.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing the saving name means the final save below cannot be blocked by an earlier
            // unanswered save of the same file.
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null)
        {
            this.localBroadcast.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null)
        {
            this.localBroadcast.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // The final save starts after the saver receiver is gone, so its reply is not handled
        // here. When a save does start, startSaving has registered the map, so it stays reachable
        // by name after the field is cleared.
        this.saveIfChanged();
        if (this.cache != null)
        {
            // The listeners are detached so that a map still held in the registry no longer calls
            // back into this destroyed service.
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    /**
     * Replies are taken for a URL when the download was tagged with the current file or the
     * current map has an entry for the URL; other replies are ignored, except DOWNLOADED for
     * another file, which is passed on to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver()
        {
        }

        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            final String cacheFileName = intent.getStringExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.AUDIO_CACHE_FILENAME");
            // A null tag, or a tag naming an earlier file after a switch, makes this false.
            final boolean forCurrentFile = cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFileName);
            if ("com.dalravik.djpiyekabarmusayangviraltiktok.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String url = intent.getStringExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FROM_URI");
                if (url != null && url.length() > 0 && (forCurrentFile || AudioCacheService.this.cache.hasEntry(url)))
                {
                    final String toPath = intent.getStringExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(url, CacheItem.Status.DOWNLOADING);
                    // Marks the URL pending, so a repeated enqueueDownload for it returns true at
                    // once without a second download.
                    AudioCacheService.this.addPending(url);
                    final Intent localIntent = new Intent();
                    localIntent.setAction("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCache.broadcast.DOWNLOADING");
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    localIntent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FROM_URI", url);
                    localIntent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.TO_PATH", toPath);
                    AudioCacheService.this.localBroadcast.sendBroadcast(localIntent);
                }
            }
            else
            {
                if ("com.dalravik.djpiyekabarmusayangviraltiktok.FileDownloader.broadcast.DOWNLOADED".equals(action))
                {
                    final String url = intent.getStringExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FROM_URI");
                    if (url != null && url.length() > 0)
                    {
                        if (forCurrentFile || AudioCacheService.this.cache.hasEntry(url))
                        {
                            final String toPath = intent.getStringExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.TO_PATH");
                            AudioCacheService.this.cache.setFlag(url, true);
                            AudioCacheService.this.cache.setStatus(url, CacheItem.Status.DOWNLOADED);
                            // Autoplay fires only when the download asked for it and carried a
                            // PendingIntent; a cancelled PendingIntent is ignored.
                            if (intent.getBooleanExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.AUTOPLAY", false))
                            {
                                final PendingIntent pendingIntent = intent.getParcelableExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.AUTOPLAY_INTENT");
                                if (pendingIntent != null)
                                    try
                                    {
                                        pendingIntent.send();
                                    }
                                    catch (PendingIntent.CanceledException ex) {}
                            }
                            // Decided before the URL is removed from pendingUrls, since the
                            // removal would make isPending false and the download would then never
                            // be counted down.
                            final boolean counted = forCurrentFile || AudioCacheService.this.isPending(url);
                            if (AudioCacheService.this.pendingUrls != null)
                            {
                                AudioCacheService.this.pendingUrls.remove(url);
                                if (AudioCacheService.this.pendingUrls.isEmpty())
                                    AudioCacheService.this.pendingUrls = null;
                            }
                            AudioCacheService.this.broadcastDownloaded(url, toPath);
                            // For example with activeCount 1, a counted reply brings it to 0, the
                            // map is saved if changed and the foreground notification is removed;
                            // with activeCount 3 it only drops to 2.
                            if (counted)
                            {
                                --AudioCacheService.this.activeCount;
                                if (AudioCacheService.this.activeCount <= 0)
                                {
                                    AudioCacheService.this.activeCount = 0;
                                    AudioCacheService.this.saveIfChanged();
                                    AudioCacheService.this.stopForeground(true);
                                }
                            }
                        }
                        // Runs whether or not the current map matched above, so a download tagged
                        // with another file can update both the current map and that file's map.
                        if (!forCurrentFile)
                        {
                            // The download belongs to another cache file: let the updater record it there
                            final String toPath = intent.getStringExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.TO_PATH");
                            if (cacheFileName != null && !cacheFileName.isEmpty() && url != null && !url.isEmpty() && toPath != null && !toPath.isEmpty())
                            {
                                // The updater gets every extra of the downloader's broadcast, then
                                // the file name, KEY and PATH it needs; AudioCacheUpdaterReceiver
                                // handles its reply.
                                final Intent intent2 = new Intent("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null)
                                    intent2.putExtras(intent.getExtras());
                                intent2.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                                intent2.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.KEY", url);
                                intent2.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.PATH", toPath);
                                ContextCompat.startForegroundService(AudioCacheService.this, intent2);
                            }
                        }
                    }
                }
                else if ("com.dalravik.djpiyekabarmusayangviraltiktok.FileDownloader.broadcast.PROGRESS".equals(action))
                {
                    final String url = intent.getStringExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FROM_URI");
                    if (url != null && url.length() > 0 && (forCurrentFile || AudioCacheService.this.cache.hasEntry(url)))
                    {
                        // Missing byte counts read as 0. The int casts keep only the low 32 bits,
                        // so counts above Integer.MAX_VALUE do not show as the real byte numbers.
                        final long progressBytes = intent.getLongExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.PROGRESS_BYTES", 0L);
                        final long totalBytes = intent.getLongExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.TOTAL_BYTES", 0L);
                        final String toPath = intent.getStringExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.TO_PATH");
                        // File name part of the target path, shown in the notification
                        String substring = "";
                        if (toPath != null)
                        {
                            // For "/cache/song.mp3" the last slash gives "song.mp3". Backslashes
                            // are tried only when there is no slash at all, so dir\track.mp3 gives
                            // "track.mp3", and a path with neither separator is shown whole.
                            int index = toPath.lastIndexOf('/');
                            if (index < 0)
                                index = toPath.lastIndexOf('\\');
                            substring = toPath;
                            if (index >= 0)
                                substring = toPath.substring(index + 1);
                        }
                        // Uses the foreground notification's id, so progress updates that one
                        // notification, with a determinate bar whose maximum is totalBytes.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, AudioCacheService.this.getNotificationBuilder().setContentText(substring).setProgress((int)totalBytes, (int)progressBytes, false).build());
                    }
                }
                else if ("com.dalravik.djpiyekabarmusayangviraltiktok.FileDownloader.broadcast.CANCELLED".equals(action))
                {
                    final String url = intent.getStringExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FROM_URI");
                    if (url != null && url.length() > 0 && (forCurrentFile || AudioCacheService.this.cache.hasEntry(url)))
                    {
                        // The status is set for any matching URL, but the active count drops only
                        // for downloads tagged with the current file or still pending.
                        AudioCacheService.this.cache.setStatus(url, CacheItem.Status.CANCELLED);
                        if (forCurrentFile || AudioCacheService.this.isPending(url))
                        {
                            if (AudioCacheService.this.pendingUrls != null)
                            {
                                AudioCacheService.this.pendingUrls.remove(url);
                                if (AudioCacheService.this.pendingUrls.isEmpty())
                                    AudioCacheService.this.pendingUrls = null;
                            }
                            --AudioCacheService.this.activeCount;
                            if (AudioCacheService.this.activeCount <= 0)
                            {
                                AudioCacheService.this.activeCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                } else if ("com.dalravik.djpiyekabarmusayangviraltiktok.FileDownloader.broadcast.ERROR".equals(action))
                {
                    final String url = intent.getStringExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FROM_URI");
                    if (url != null && url.length() > 0 && (forCurrentFile || AudioCacheService.this.cache.hasEntry(url)))
                    {
                        AudioCacheService.this.cache.setStatus(url, CacheItem.Status.ERROR);
                        final String errorMessage = intent.getStringExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.ERROR_MESSAGE");
                        // With a message, the ERROR broadcast carries it and the URL as FILE.
                        // Without one, broadcastError sends an empty FILE.
                        if (errorMessage != null && errorMessage.length() > 0)
                            AudioCacheService.this.broadcastErrorMessage(url, errorMessage);
                        else AudioCacheService.this.broadcastError();
                        // Same counting rule as for CANCELLED: the URL must belong to the current
                        // file or still be pending.
                        if (forCurrentFile || AudioCacheService.this.isPending(url))
                        {
                            if (AudioCacheService.this.pendingUrls != null)
                            {
                                AudioCacheService.this.pendingUrls.remove(url);
                                if (AudioCacheService.this.pendingUrls.isEmpty())
                                    AudioCacheService.this.pendingUrls = null;
                            }
                            --AudioCacheService.this.activeCount;
                            if (AudioCacheService.this.activeCount <= 0)
                            {
                                AudioCacheService.this.activeCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A reply counts only when its FILENAME equals the name being saved; replies for any other
     * name are ignored. Each matching outcome clears savingFileName and then loads pendingFileName
     * if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName))
                {
                    // Only a successful save of the current file moves lastSaveTime. After
                    // CANCELLED or ERROR, isChanged stays true and the next saveIfChanged tries again.
                    if (fileName.equals(AudioCacheService.this.currentFileName))
                        AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    final Intent localIntent = new Intent();
                    localIntent.setAction("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCache.broadcast.SAVED");
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    localIntent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FILENAME", fileName);
                    AudioCacheService.this.localBroadcast.sendBroadcast(localIntent);
                    // Cleared after the broadcast, so the same name can be saved again.
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0)
                    {
                        // loadFile clears pendingFileName itself when it starts that load; the
                        // explicit clear after it still drops the name when loadFile skipped it
                        // because that name was already loading.
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
            else if ("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName))
                {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0)
                    {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
            else if ("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String fileName = intent.getStringExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName))
                {
                    // This ERROR broadcast carries no file name.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0)
                    {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Replies from normal loads and from MERGE_AND_DELETE loads started by mergeCache come here.
     * The merge branches of LOADED, FILE_NOT_FOUND and ERROR leave loadingFileName alone.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FILENAME");
                if (fileName != null && fileName.length() > 0)
                {
                    // For a merge, the map registered under the loaded name absorbs the current
                    // map, becomes current and is registered under the current file name; the
                    // loaded file is then deleted, marked not found and dropped from the registry
                    // under its own name. For example with current "a" and loaded "b", map b takes
                    // in a's entries and is stored as "a", file b is deleted and notfound_b is
                    // set.
                    if (intent.getBooleanExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.MERGE_AND_DELETE", false))
                    {
                        boolean merged = false;
                        if (fileName.length() > 0 && !fileName.equals(AudioCacheService.this.currentFileName))
                        {
                            // With no map registered under the loaded name, nothing is merged and
                            // no LOADED is broadcast.
                            final AudioCacheMap cache = getCache(fileName);
                            if (cache != null)
                            {
                                if (cache != null)
                                {
                                    cache.deleteListener = AudioCacheService.this.deleteListener;
                                    cache.statusListener = AudioCacheService.this.statusCallback;
                                    if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null)
                                        cache.merge(AudioCacheService.this.cache);
                                    AudioCacheService.this.cache = cache;
                                    registerCache(AudioCacheService.this.currentFileName, AudioCacheService.this.cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                final File fileStreamPath = AudioCacheService.this.getFileStreamPath(fileName);
                                final String absolutePath = fileStreamPath.getAbsolutePath();
                                // The merged cache file is removed; the result is not used
                                if (fileStreamPath.exists())
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean b) {
                                        }
                                    }).execute(new String[] { absolutePath });
                                // Marked so mergeCache will not start another merge of the same
                                // name.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && AudioCacheService.caches != null)
                                    AudioCacheService.caches.remove(fileName);
                                merged = true;
                            }
                        }
                        if (merged)
                        {
                            // Stamping the time makes the merged map count as unsaved, so the next
                            // saveIfChanged writes it out.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(AudioCacheService.this.currentFileName))
                    {
                        // switchToFile finds the map registered under this name and makes it
                        // current, merging in the map in use if the two differ.
                        AudioCacheService.this.switchToFile(fileName, true);
                        if (fileName.equals(AudioCacheService.this.pendingFileName))
                            AudioCacheService.this.pendingFileName = "";
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFileName = "";
                    }
                    // The reply for a file that is not the current one ends its load too.
                    else if (fileName.equals(AudioCacheService.this.loadingFileName))
                        AudioCacheService.this.loadingFileName = "";
                }
            }
            else if ("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // Only the load in flight can be cancelled; replies for other names are ignored.
                final String fileName = intent.getStringExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName))
                {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            }
            else if ("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String fileName = intent.getStringExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FILENAME");
                // During a merge a missing file is only marked, so later mergeCache calls skip it.
                // For a normal load it is reported as an error only when it is the load in flight.
                if (intent.getBooleanExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName))
                {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
            else if ("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String fileName = intent.getStringExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FILENAME");
                // Errors of merge loads are not reported; only an error of the load in flight is.
                if (!intent.getBooleanExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(AudioCacheService.this.loadingFileName))
                {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles replies from the AudioCacheUpdater runs that FileDownloaderReceiver starts for
     * downloads of other cache files. The active count drops only for keys still pending, so a
     * download already counted down in FileDownloaderReceiver is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String key = intent.getStringExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    final String path = intent.getStringExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.PATH");
                    // The AUTOPLAY and AUTOPLAY_INTENT extras of this reply decide autoplay here,
                    // as in the downloader receiver.
                    if (intent.getBooleanExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.AUTOPLAY", false))
                    {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                            try
                            {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {}
                    }
                    // Example: a pending URL tagged for another file and with no entry in the
                    // current map skips the DOWNLOADED counting, stays pending and is counted down
                    // here. Had the current map had an entry, it would already have been removed,
                    // and only the broadcast in the other branch runs.
                    if (AudioCacheService.this.isPending(key))
                    {
                        if (AudioCacheService.this.pendingUrls != null)
                        {
                            AudioCacheService.this.pendingUrls.remove(key);
                            if (AudioCacheService.this.pendingUrls.isEmpty())
                                AudioCacheService.this.pendingUrls = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        --AudioCacheService.this.activeCount;
                        if (AudioCacheService.this.activeCount <= 0)
                        {
                            AudioCacheService.this.activeCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else
                    {
                        // The DOWNLOADED broadcast goes out either way, even if one was already
                        // sent when the downloader finished.
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String key = intent.getStringExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.KEY");
                // Only pending keys matter, and cancellation of the update itself is not
                // broadcast.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key))
                {
                    if (AudioCacheService.this.pendingUrls != null)
                    {
                        AudioCacheService.this.pendingUrls.remove(key);
                        if (AudioCacheService.this.pendingUrls.isEmpty())
                            AudioCacheService.this.pendingUrls = null;
                    }
                    --AudioCacheService.this.activeCount;
                    if (AudioCacheService.this.activeCount <= 0)
                    {
                        AudioCacheService.this.activeCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
            else if ("com.dalravik.djpiyekabarmusayangviraltiktok.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String key = intent.getStringExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.KEY");
                // As for CANCELLED, a pending key is dropped and counted down, and no ERROR is
                // broadcast.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key))
                {
                    if (AudioCacheService.this.pendingUrls != null)
                    {
                        AudioCacheService.this.pendingUrls.remove(key);
                        if (AudioCacheService.this.pendingUrls.isEmpty())
                            AudioCacheService.this.pendingUrls = null;
                    }
                    --AudioCacheService.this.activeCount;
                    if (AudioCacheService.this.activeCount <= 0)
                    {
                        AudioCacheService.this.activeCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }
}
