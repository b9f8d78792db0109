/*
 * Drives each playlist manager service with intents and checks three results after every job: the
 * STATUS string in its shared preferences, the local broadcasts it sends, and which playlist ends
 * up current. use() must run before any check, because it sets the service class, the action and
 * broadcast prefix, and the getter and setter pair that every later helper reads. run() clears
 * events, starts the intent and calls Host.settle(), so each check sees only its own job's
 * broadcasts. The cancel checks work differently: they start the job, hold its worker thread at a
 * known method, send CANCEL, then release the worker and join it.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The five playlist managers' LOAD, EXPAND, SAVE and CANCEL jobs, each started by intent: fully on
 * AudioplayerPlaylistManager, then the same checks on each of the other four.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Ends with a dot so that class and key names can be appended directly.
     */
    private static final String PKG = "com.dalravik.djpiyekabarmusayangviraltiktok.";
    /**
     * Extra keys are the same for every manager, while actions and broadcasts use the per-manager
     * prefix set in use().
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";

    /**
     * One entry per broadcast received, built as the bare action followed by any STATUS, FILENAME
     * and PLAYLIST_ID extras, e.g. "PLAYLIST_LOADED list.json P1".
     */
    private final List<String> events = new ArrayList<>();
    private Context ctx;
    /**
     * These four fields are all set together by use(), and every helper reads them.
     */
    private Class<? extends Service> cls;
    private String prefix;
    private Supplier<Playlist> current;
    private Consumer<Playlist> setCurrent;

    @Before
    public void setUp() {
        Host.reset();
        ctx = RuntimeEnvironment.getApplication();
        // Clears AudioService's static playlist so that the assertSame checks on it see only what
        // this test's jobs installed.
        ReflectionHelpers.setStaticField(AudioService.class, "playlist", null);
        // The managers keep their playlists in static state, so all five are cleared, not just the
        // one in use. One of them names its accessors setLoadedPlaylist and getLoadedPlaylist.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1598083976_1db98091ea_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1598083978_8f9b56f740_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1598083980_84bdf36e07_PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1598083982_8d203c356d_PlaylistManager.setCurrentPlaylist(null);
        // AudioplayerPlaylistManager is the default manager; its actions and preferences use the
        // prefix built from "Audioplayer_1598083982_4351f8487a".
        use(AudioplayerPlaylistManager.class, "Audioplayer_1598083982_4351f8487a",
                AudioplayerPlaylistManager::getCurrentPlaylist, AudioplayerPlaylistManager::setCurrentPlaylist);
    }

    @Test
    public void savesCurrentPlaylistAndLoadsItBackFresh() {
        checkSaveAndFreshLoad();
    }

    @Test
    public void loadReportsStaleAndMissingFiles() throws Exception {
        checkStaleAndMissing();
    }

    @Test
    public void loadOfUnusableFileLeavesCurrentPlaylist() throws Exception {
        checkUnusableFile();
    }

    private void checkUnusableFile() throws Exception {
        Playlist playlist = sample("P1");
        setCurrent.accept(playlist);
        run(job("SAVE", "bad.json"));
        // Cut short: not a whole playlist. With the age check off, only the loader's failure keeps
        // this from FRESH.
        File file = new File(ctx.getFilesDir(), "bad.json");
        // Keeps only the first 40 bytes of the saved file.
        Files.write(file.toPath(), Arrays.copyOf(Files.readAllBytes(file.toPath()), 40));
        run(job("LOAD", "bad.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals("ERROR_LOADING", status());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING bad.json"), events);
        // A failed load leaves the previous playlist object in place rather than clearing it.
        assertSame(playlist, current.get());
    }

    @Test
    public void expandsFromResourcesAndSavesAfterExpanding() {
        checkExpandAndSave();
    }

    @Test
    public void expandAndSaveFailWithoutCurrentPlaylist() {
        // setUp left no current playlist. EXPAND reports only a status, while SAVE's error also
        // carries the filename.
        run(expandJob("list.json"));
        assertEquals("ERROR_EXPANDING", status());
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), events);
        run(job("SAVE", "list.json"));
        assertEquals(Arrays.asList("ERROR ERROR_SAVING list.json"), events);
        // The failed save must not leave a partly written file behind.
        assertFalse(new File(ctx.getFilesDir(), "list.json").exists());
    }

    @Test
    public void cancelStopsRunningLoad() throws Exception {
        checkCancelLoad();
    }

    @Test
    public void cancelStopsRunningExpansion() throws Exception {
        checkCancelExpand();
    }

    @Test
    public void everyOtherManagerRunsEachJob() throws Exception {
        // Each use() switches every helper to another manager. Receivers from earlier use() calls
        // stay registered but listen on other prefixes, so they add no events.
        use(Audioplayer_1598083976_1db98091ea_PlaylistManager.class, "Audioplayer_1598083976_1db98091ea",
                Audioplayer_1598083976_1db98091ea_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1598083976_1db98091ea_PlaylistManager::setCurrentPlaylist);
        checkAll();
        use(Audioplayer_1598083978_8f9b56f740_PlaylistManager.class, "Audioplayer_1598083978_8f9b56f740",
                Audioplayer_1598083978_8f9b56f740_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1598083978_8f9b56f740_PlaylistManager::setCurrentPlaylist);
        checkAll();
        use(Audioplayer_1598083980_84bdf36e07_PlaylistManager.class, "Audioplayer_1598083980_84bdf36e07",
                Audioplayer_1598083980_84bdf36e07_PlaylistManager::getLoadedPlaylist,
                Audioplayer_1598083980_84bdf36e07_PlaylistManager::setLoadedPlaylist);
        checkAll();
        use(Audioplayer_1598083982_8d203c356d_PlaylistManager.class, "Audioplayer_1598083982_8d203c356d",
                Audioplayer_1598083982_8d203c356d_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1598083982_8d203c356d_PlaylistManager::setCurrentPlaylist);
        checkAll();
    }

    /**
     * Every helper sets its own current playlist first, so the helpers do not depend on what the
     * previous manager left behind.
     */
    private void checkAll() throws Exception {
        checkSaveAndFreshLoad();
        checkStaleAndMissing();
        checkUnusableFile();
        checkExpandAndSave();
        checkCancelLoad();
        checkCancelExpand();
    }

    private void checkSaveAndFreshLoad() {
        Playlist saved = sample("P1");
        // A newline and embedded quotes check that text fields survive being written out and read
        // back unchanged.
        saved.tracks.add(new AudioItem("http://127.0.0.1/a.mp3", "A", "two\nlines", "stream"));
        saved.tracks.add(new AudioItem("http://127.0.0.1/b.mp3", "B", "\"quoted\"", "file"));
        setCurrent.accept(saved);
        run(job("SAVE", "list.json"));
        assertEquals("SAVED", status());
        assertEquals(Arrays.asList("PLAYLIST_SAVED list.json"), events);

        // Clearing the current playlist means only the LOAD can put one back.
        setCurrent.accept(null);
        // A 60000 ms limit makes the file just saved count as FRESH.
        run(job("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        assertEquals("FRESH", status());
        assertEquals(Arrays.asList("PLAYLIST_LOADED list.json P1"), events);
        Playlist loaded = current.get();
        assertEquals(describe(saved), describe(loaded));
        // sample() never sets category, and it must come back as null, not as some default.
        assertNull(loaded.category);
        // A successful load also installs the same playlist object into AudioService.
        assertSame(loaded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
    }

    private void checkStaleAndMissing() throws Exception {
        Playlist playlist = sample("P1");
        setCurrent.accept(playlist);
        run(job("SAVE", "list.json"));
        // Sleeping 5 ms makes the file older than the 1 ms limit, e.g. saved at t and loaded at
        // t+5, so the load reports STALE.
        Thread.sleep(5);
        run(job("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", status());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE list.json"), events);
        assertSame(playlist, current.get());

        // No MAX_AGE extra here; a missing file still gives NOT_FOUND and leaves the current
        // playlist untouched.
        run(job("LOAD", "missing.json"));
        assertEquals("NOT_FOUND", status());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND missing.json"), events);
        assertSame(playlist, current.get());
    }

    private void checkExpandAndSave() {
        Playlist source = sample("P1");
        setCurrent.accept(source);
        run(expandJob("expanded.json"));
        assertEquals("SAVED", status());
        // SAVE_AFTER_EXPANDING makes one job send two broadcasts, in this order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED P1", "PLAYLIST_SAVED expanded.json"), events);

        Resources res = ctx.getResources();
        String[] files = res.getStringArray(R.array.playlist_files);
        String[] titles = res.getStringArray(R.array.playlist_titles);
        String[] descriptions = res.getStringArray(R.array.playlist_descriptions);
        String[] types = res.getStringArray(R.array.playlist_track_types);
        // describe(source) still shows no tracks after the job. Both sides must match and the size
        // must be 4, so the four tracks come from the arrays alone and the source playlist is
        // unchanged.
        String expected = describe(source);
        for (int i = 0; i < files.length; i++) {
            expected += "|" + files[i] + "," + titles[i] + "," + descriptions[i] + "," + types[i];
        }
        Playlist expanded = current.get();
        assertEquals(expected, describe(expanded));
        assertSame(expanded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        assertEquals(4, expanded.tracks.size());

        setCurrent.accept(null);
        // Without a MAX_AGE extra, even an unchecked load reports FRESH.
        run(job("LOAD", "expanded.json"));
        assertEquals("FRESH", status());
        assertEquals(expected, describe(current.get()));
    }

    private void checkCancelLoad() throws Exception {
        Playlist playlist = sample("P1");
        playlist.tracks.add(new AudioItem("http://127.0.0.1/a.mp3", "A", "a", "file"));
        setCurrent.accept(playlist);
        run(job("SAVE", "list.json"));
        byte[] content = Files.readAllBytes(new File(ctx.getFilesDir(), "list.json").toPath());
        // Cleared after the save so the final assertNull shows that the cancelled load never
        // installed a playlist.
        ReflectionHelpers.setStaticField(AudioService.class, "playlist", null);
        // A named pipe holds the loader inside load() until the test writes the file's content.
        File pipe = new File(ctx.getFilesDir(), "pipe.json");
        // mkfifo fails if the path exists, and checkAll runs this check once per manager, so any
        // old pipe is removed first.
        pipe.delete();
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());

        events.clear();
        // run() is not used because the job cannot finish until the pipe is written; the pending
        // start is only delivered here.
        ctx.startService(job("LOAD", "pipe.json"));
        Host.startPending();
        Thread worker = workerOf(Host.get(cls));
        await(worker, "PlaylistLoader.load(");
        // Opening the writer end lets the loader's open complete. CANCEL is sent before any bytes
        // are written, and closing the stream at the end of the block gives the loader its end of
        // file.
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            cancel();
            out.write(content);
        }
        finish(worker);
        assertEquals("CANCELLED_LOADING", status());
        // Cancellation arrives as an ERROR broadcast with the filename but no playlist id.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING pipe.json"), events);
        assertSame(playlist, current.get());
        assertNull(ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
    }

    private void checkCancelExpand() throws Exception {
        // Uses id P2 so this check's event cannot be mistaken for one from the P1 checks.
        Playlist playlist = sample("P2");
        setCurrent.accept(playlist);
        events.clear();
        Thread worker;
        // Holding the resources' lock stops the worker once it has its expander and reads the
        // arrays.
        synchronized (ctx.getAssets()) {
            ctx.startService(expandJob("cancelled.json"));
            Host.startPending();
            worker = workerOf(Host.get(cls));
            // The worker is now blocked on the lock this thread holds, so CANCEL is delivered
            // before it can read any array.
            await(worker, "getResourceStringArray");
            cancel();
        }
        // Leaving the synchronized block releases the worker before it is joined.
        finish(worker);
        assertEquals("CANCELLED_EXPANDING", status());
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING P2"), events);
        assertSame(playlist, current.get());
        // The save that would follow the expansion never ran.
        assertFalse(new File(ctx.getFilesDir(), "cancelled.json").exists());
    }

    private void use(Class<? extends Service> manager, String name, Supplier<Playlist> get, Consumer<Playlist> set) {
        cls = manager;
        // For example "…Audioplayer_1598083976_1db98091ea.PlaylistManager."; actions append
        // "action." and broadcasts append "broadcast.".
        prefix = PKG + name + ".PlaylistManager.";
        current = get;
        setCurrent = set;
        final String broadcast = prefix + "broadcast.";
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(broadcast + action);
        }
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the manager's broadcast prefix so that events read the same for every
                // manager.
                String event = intent.getAction().substring(broadcast.length());
                // A fixed key order keeps the event strings comparable, e.g. "PLAYLIST_NOT_LOADED
                // STALE list.json".
                for (String key : new String[] {"STATUS", "FILENAME", "PLAYLIST_ID"}) {
                    if (intent.hasExtra(EXTRA + key)) {
                        event += " " + intent.getStringExtra(EXTRA + key);
                    }
                }
                events.add(event);
            }
        }, filter);
    }

    private Intent job(String action, String filename) {
        // An explicit component, so the intent reaches only the manager class selected by use().
        Intent intent = new Intent(prefix + "action." + action, null, ctx, cls);
        // A null filename adds no extra, which is how CANCEL is sent.
        return (filename == null) ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expandJob(String filename) {
        return job("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void run(Intent intent) {
        events.clear();
        ctx.startService(intent);
        Host.settle();
    }

    /** Delivers CANCEL to the running manager's onStartCommand, as Android would at once. */
    private void cancel() {
        ctx.startService(job("CANCEL", null));
        Host.startPending();
    }

    private String status() {
        // The preferences name is the prefix without its trailing dot.
        return ctx.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private static Thread workerOf(Service service) {
        // The worker is the thread behind the service's mServiceLooper field, which is read by
        // reflection.
        return ((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).getThread();
    }

    /** Waits until the worker's stack shows it inside the named method. */
    private static void await(Thread worker, String method) throws InterruptedException {
        // Polls up to 10000 times with at least a 1 ms sleep each time, so the wait lasts at least
        // about 10 s before failing. Matching "load(" with the parenthesis avoids other names that
        // begin the same way.
        for (int i = 0; i < 10000; i++) {
            for (StackTraceElement frame : worker.getStackTrace()) {
                if (frame.toString().contains(method)) {
                    return;
                }
            }
            Thread.sleep(1);
        }
        throw new AssertionError("worker never reached " + method);
    }

    /** Waits for the destroyed manager's worker to end, then delivers its broadcasts. */
    private static void finish(Thread worker) throws InterruptedException {
        // A bounded join, so a worker that never unblocks fails the check instead of hanging the
        // test.
        worker.join(30000);
        assertFalse(worker.isAlive());
        // Runs the work posted to the main looper before settling, so the manager's broadcasts
        // reach the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        Host.settle();
    }

    private static Playlist sample(String id) {
        // No tracks, and category left unset.
        Playlist playlist = new Playlist(id, "Hits");
        playlist.description = "Top tracks";
        playlist.imageUrl = "http://127.0.0.1/cover.png";
        playlist.author = "DJ";
        return playlist;
    }

    private static String describe(Playlist playlist) {
        String result = playlist.id + "|" + playlist.name + "|" + playlist.description + "|" + playlist.imageUrl
                + "|" + playlist.author + "|" + playlist.category;
        for (AudioItem track : playlist.tracks) {
            // Each track adds "|url,title,description,type".
            result += "|" + track.url + "," + track.title + "," + track.description + "," + track.type;
        }
        return result;
    }
}
