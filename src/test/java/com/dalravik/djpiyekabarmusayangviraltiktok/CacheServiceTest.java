/*
 * Drives the cache service end to end under Robolectric. Each test gets the service and its
 * controller from bind(), then issues requests either through the controller or as start intents,
 * and calls Host.settle so the downloader, saver, loader, worker threads and main looper all
 * finish before anything is asserted. Broadcasts and status changes collect in two lists. useFile
 * empties both after a file switch, so each check sees only what followed it. setUp clears the
 * static state that would otherwise carry over between tests: Host's registry, the broadcast
 * manager singleton and the service's static caches field.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

import static com.dalravik.djpiyekabarmusayangviraltiktok.FileDownloaderTest.AUDIO;
import static com.dalravik.djpiyekabarmusayangviraltiktok.FileDownloaderTest.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService through its intents and the controller its binder gives, with the downloader,
 * saver, loader and updater it starts, against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {

    /**
     * Prefix for both actions and broadcasts: names are built as CACHE + "action." + name or CACHE
     * + "broadcast." + name.
     */
    private static final String CACHE = "com.dalravik.djpiyekabarmusayangviraltiktok.AudioCache.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every matching broadcast, in arrival order; last() scans this list, and clearing it scopes a
     * check to what came after.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Only the status names are kept, so a whole sequence can be compared as one string such as
     * "[QUEUED, DOWNLOADING, DOWNLOADED]".
     */
    private final List<String> statuses = new ArrayList<>();
    private HttpServer server;
    private AudioCacheService service;
    private CacheController controller;
    private String song;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Its singleton would keep the last test's receivers and main looper.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // With no static maps, the service starts as in a fresh process, and no map registered by
        // an earlier test is visible.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        // FileDeleter's work then runs at once; its answer still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // serve() makes new reached/release latches each time, so a latch counted down by an
        // earlier test cannot unblock this test's slow download.
        this.server = FileDownloaderTest.serve();
        this.song = FileDownloaderTest.url(this.server, "/song.mp3");
        this.bind();
    }

    @After
    public void tearDown() {
        // Releases any /slow.mp3 handler still waiting, so its server thread isn't left blocked
        // for up to 30 seconds after the server stops.
        FileDownloaderTest.release.countDown();
        this.server.stop(0);
    }

    /** Binds the service and listens to its broadcasts, on the broadcast manager that Host.reset leaves. */
    private void bind() {
        IntentFilter filter = new IntentFilter();
        // A filter must list every category an intent carries, so this lets broadcasts that carry
        // the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "CANCELLED", "DELETED", "SAVED", "LOADED" }) {
            filter.addAction(CACHE + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(this.context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                CacheServiceTest.this.received.add(intent);
            }
        }, filter);
        // Host.bind creates the service if needed; calling onBind directly below gives the test
        // the same binder without going through bindService.
        this.service = Host.bind(AudioCacheService.class);
        this.controller = ((CacheBinder<?>) this.service.onBind(new Intent(this.context, AudioCacheService.class))).getController();
        this.controller.setStatusListener((key, status) -> this.statuses.add(status.name()));
    }

    /** Sets the cache file, waits for its (missing) file's answer and forgets the broadcasts. */
    private void useFile(String name) {
        // Switching file makes the service answer for the new file, even when that file does not
        // exist yet; settling first keeps that answer out of the test's assertions.
        this.controller.setCurrentFile(name);
        Host.settle();
        this.received.clear();
        this.statuses.clear();
    }

    private void download(String url) {
        // downloadFile reports only whether the request was accepted; the settle that follows runs
        // the whole download and its broadcasts.
        assertTrue(this.controller.downloadFile(url));
        Host.settle();
    }

    private void start(String action, String fileName) {
        Intent intent = new Intent(CACHE + "action." + action, null, this.context, AudioCacheService.class);
        intent.putExtra(EXTRA + "FILENAME", fileName);
        this.context.startService(intent);
        Host.settle();
    }

    /**
     * Returns the latest broadcast with that action, or null if none came, which the tests use to
     * assert that an action never happened.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : this.received) {
            if (intent.getAction().equals(CACHE + "broadcast." + action)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void downloadShowsProgressAndEndsDownloadedThenAnswersAlreadyInCache() throws Exception {
        this.useFile("songs");
        List<Integer> progress = new ArrayList<>();
        IntentFilter progressFilter = new IntentFilter("com.dalravik.djpiyekabarmusayangviraltiktok.FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the service's receiver, so the notification is already updated.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                NotificationManager manager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
                progress.add(notification.extras.getInt(Notification.EXTRA_PROGRESS));
                assertEquals(AUDIO.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, progressFilter);
        this.download(this.song);

        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", this.statuses.toString());
        // AUDIO is 3 MB + 100 bytes, so the downloader reports once at the first 2 MB step
        // (2097152) and once at the full length, and the notification showed both.
        assertEquals("[2097152, " + AUDIO.length + "]", progress.toString());
        String path = this.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertTrue(path.startsWith(this.service.getCacheDirectory() + File.separator));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(this.controller.isCached(this.song));

        // Asking again for a cached URL answers ALREADY_IN_CACHE with the same path and leaves the
        // item READY, instead of fetching again.
        this.download(this.song);
        assertEquals(path, this.last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.Status.READY, this.controller.getItem(this.song).status);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // Neither that answer nor a refused request leaves the notification up, so the next
        // completed download, OVERWRITE's fresh fetch, is saved.
        assertFalse(this.controller.downloadFile(""));
        NotificationManager manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
        // Corrupting the cached file to a single byte means a full AUDIO afterwards can only come
        // from a fresh fetch.
        Files.write(new File(path).toPath(), new byte[] { 1 });
        this.received.clear();
        Intent overwrite = new Intent(CACHE + "action.DOWNLOAD", null, this.context, AudioCacheService.class);
        // OVERWRITE asks for the download even though the URL is cached; the finished fetch then
        // makes the service save the current file, "songs".
        this.context.startService(overwrite.putExtra(EXTRA + "FROM_URI", this.song).putExtra(EXTRA + "OVERWRITE", true));
        Host.settle();
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals("songs", this.last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void refusedTypeOrFailedRequestEndsInErrorWithoutFile() {
        this.useFile("songs");
        // A content type with parameters is refused by its MIME type alone.
        for (String[] refusal : new String[][] { { "/page.mp3", "text/html" }, { "/gone.mp3", "404" } }) {
            String url = FileDownloaderTest.url(this.server, refusal[0]);
            this.download(url);
            assertTrue(this.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains(refusal[1]));
            assertEquals(url, this.last("ERROR").getStringExtra(EXTRA + "FILE"));
            assertEquals(CacheItem.Status.ERROR, this.controller.getItem(url).status);
            assertFalse(this.controller.isCached(url));
            // No file is left at the path the service would have used for that URL.
            assertFalse(new File(this.service.getFilePath(url)).exists());
        }
    }

    @Test
    public void cancelEndsInCancelledAndTheDownloadQueuedBehindStillRuns() throws Exception {
        this.useFile("songs");
        String slow = FileDownloaderTest.url(this.server, "/slow.mp3");
        // startPending, not settle: settle would wait on the downloader's worker, which stays
        // blocked until release is counted down.
        assertTrue(this.controller.downloadFile(slow));
        Host.startPending();
        // Confirms the slow download is actually running before the second request queues behind
        // it and the cancel is sent.
        assertTrue(FileDownloaderTest.reached.await(10, TimeUnit.SECONDS));
        assertTrue(this.controller.downloadFile(this.song));

        this.controller.cancelDownload(slow);
        // Delivers the cancel intent while the slow download is still blocked, then lets the
        // download go on.
        Host.startPending();
        FileDownloaderTest.release.countDown();
        Host.settle();

        assertEquals(CacheItem.Status.CANCELLED, this.controller.getItem(slow).status);
        assertFalse(this.controller.isCached(slow));
        assertFalse(new File(this.service.getFilePath(slow)).exists());
        assertTrue(this.controller.isCached(this.song));
        assertNull(this.last("ERROR"));
    }

    @Test
    public void deleteRemovesTheCachedFileOrReportsError() throws Exception {
        this.useFile("songs");
        this.download(this.song);
        File file = new File(this.service.getFilePath(this.song));
        // A non-empty directory in the file's place cannot be deleted.
        assertTrue(file.delete() && file.mkdir() && new File(file, "x").createNewFile());
        // The delete request is accepted; the failure shows up only in the broadcast once the work
        // has run.
        assertTrue(this.controller.deleteCachedFile(this.song));
        Host.settle();
        assertEquals("Unable to delete " + file.getPath(), this.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(this.controller.isCached(this.song));

        // Restores a plain empty file so that the second delete can succeed.
        assertTrue(new File(file, "x").delete() && file.delete() && file.createNewFile());
        assertTrue(this.controller.deleteCachedFile(this.song));
        Host.settle();
        assertEquals(file.getPath(), this.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(this.controller.isCached(this.song));
        // A deleted file leaves its item in the map as READY but no longer cached.
        assertEquals(CacheItem.Status.READY, this.controller.getItem(this.song).status);
    }

    @Test
    public void saveCacheAndLoadCacheRoundTripTheMap() {
        this.useFile("songs");
        this.download(this.song);
        String path = this.service.getFilePath(this.song);
        // SAVE_CACHE with a FILENAME writes the current map to that name, here "copy", rather than
        // to the current file.
        this.start("SAVE_CACHE", "copy");
        assertEquals("copy", this.last("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // A new process: no service, no registered maps.
        this.service.onDestroy();
        Host.reset();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        this.bind();
        this.start("LOAD_CACHE", "copy");
        AudioCacheMap loaded = AudioCacheService.getCache("copy");
        assertTrue(loaded.isCached(this.song));
        assertEquals(path, loaded.getFilePath(this.song));
        // This is checked without settling, so the controller answers from the map that LOAD_CACHE
        // already registered under "copy".
        this.controller.setCurrentFile("copy");
        assertTrue(this.controller.isCached(this.song));
        // The first load's reply ended it, so a second LOAD_CACHE is answered too.
        this.received.clear();
        this.start("LOAD_CACHE", "copy");
        assertEquals("copy", this.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void switchingFileSavesTheOldOneAndTheUpdaterRecordsItsLateDownload() {
        this.useFile("a");
        // The request is accepted while "a" is current; its work has not run yet when the file is
        // switched.
        assertTrue(this.controller.downloadFile(this.song));
        // The download, tagged "a", finishes after the switch.
        this.controller.setCurrentFile("b");
        Host.settle();

        // The saver's and the downloader's workers run side by side, so their broadcasts come in either order.
        assertTrue(this.received.stream().anyMatch(intent -> intent.getAction().equals(CACHE + "broadcast.SAVED")
                && "a".equals(intent.getStringExtra(EXTRA + "FILENAME"))));
        assertEquals(this.song, this.last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The late download lands in "a"'s registered map, not in "b"'s, which is now current.
        assertFalse(this.controller.isCached(this.song));
        assertTrue(AudioCacheService.getCache("a").isCached(this.song));

        // From the file alone.
        AudioCacheService.registerCache("a", null);
        this.controller.setCurrentFile("a");
        Host.settle();
        assertEquals("a", this.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(this.controller.isCached(this.song));
    }

    @Test
    public void entriesBeforeTheFirstFileAndChangesWhileTheOldFileSavesAreKept() {
        // Downloaded before any file is current; switching to "a" keeps that entry in "a".
        this.download(this.song);
        this.useFile("a");
        assertTrue(this.controller.isCached(this.song));

        // A change in "b" made before the reply to "a"'s save is still saved when asked only if changed.
        this.controller.setCurrentFile("b");
        // Changes "b" before the main looper delivers the reply to "a"'s save.
        this.service.setStatus(this.song, CacheItem.Status.READY);
        Host.settle();
        assertEquals("a", this.last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        Intent save = new Intent(CACHE + "action.SAVE_CACHE", null, this.context, AudioCacheService.class);
        // ONLY_IF_CHANGED still writes "b", so the change made while "a" was saving counted as
        // unsaved.
        this.context.startService(save.putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        Host.settle();
        assertEquals("b", this.last("SAVED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void mergeCacheFoldsAnotherFileInAndDeletesIt() {
        this.useFile("other");
        this.download(this.song);
        // Switching away from "other" writes it to its file, which the next assertion checks
        // exists.
        this.useFile("main");
        assertFalse(this.controller.isCached(this.song));
        assertTrue(this.context.getFileStreamPath("other").exists());

        // Merging loads "other", folds its entries into the current map "main", then deletes the
        // file and unregisters "other".
        this.controller.mergeCache("other");
        Host.settle();
        assertEquals("other", this.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(this.controller.isCached(this.song));
        assertFalse(this.context.getFileStreamPath("other").exists());
        assertNull(AudioCacheService.getCache("other"));
    }

    @Test
    public void mapPastItsSizeDropsTheOldestEntryAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The listener records the key and success of each file deletion the map makes when it
        // drops an entry.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        // The map's directory must exist before createNewFile can make the entry files.
        assertTrue(new File(map.getDirectory()).mkdirs());
        String[] keys = { "http://h/1.mp3", "http://h/2.mp3", "http://h/3.mp3" };
        for (String key : keys) {
            map.setFileName(key, map.generateFileName(key));
            assertTrue(new File(map.getFilePath(key)).createNewFile());
            // Flagging an entry is what makes isCached true; with a size of 2, the third flagged
            // entry pushes out the first.
            map.setFlag(key, true);
        }
        // The deletion result reaches the listener only through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[http://h/1.mp3 true]", deleted.toString());
        assertFalse(map.hasEntry(keys[0]));
        assertFalse(new File(map.getDirectory(), map.generateFileName(keys[0])).exists());
        assertTrue(map.isCached(keys[1]) && map.isCached(keys[2]));
    }
}
