/*
 * Robolectric tests that drive AudioplayerActivity end to end. They cover expanding, saving and
 * reloading the playlist, and tapping rows to read track info and start AudioService. They also
 * advance the main looper through playback, download through a local HTTP server, and check the
 * layout and menu. Static state shared across tests is reset in setUp, and launched activities are
 * torn down in tearDown. Background work is waited on either through Host or by polling with
 * await, which idles the main looper so that work posted from worker threads runs.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

    private Application app;
    private AudioCacheService cache;
    private HttpServer server;
    /**
     * Each launched controller is kept so that tearDown can pause, stop and destroy it, including
     * both screens of a test that launches twice.
     */
    private final List<ActivityController<AudioplayerActivity>> launched = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // These statics outlive a single test in the same JVM, so each is cleared. There is no
        // current playlist, none in AudioService, and audio_cache is registered with a null map,
        // which theCachedFilePlaysWhereTheCacheHoldsOne replaces with its own.
        Host.reset();
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        AudioCacheService.registerCache("audio_cache", null);
        cache = Host.bind(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        for (ActivityController<AudioplayerActivity> controller : launched) {
            controller.pause().stop().destroy();
        }
        if (server != null) {
            // A delay of 0 seconds closes the port at once.
            server.stop(0);
        }
    }

    private AudioplayerActivity launch() {
        // setup() runs create, start, post-create, resume and visible, so the list is laid out
        // before the test reads rows.
        ActivityController<AudioplayerActivity> controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        launched.add(controller);
        Host.settle();
        return controller.get();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 2000 rounds of 5 ms, about 10 seconds, before the final assertion fails. Idling
        // the main looper each round lets posted onPostExecute and callback work run.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static RecyclerView list(AudioplayerActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.playlist_tracks);
    }

    private static View row(AudioplayerActivity activity, int position) {
        // Scrolling first makes the RecyclerView bind the row; findViewHolderForAdapterPosition
        // gives null for a position with no bound holder.
        list(activity).scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static Button cacheButton(AudioplayerActivity activity, int position) {
        return (Button) row(activity, position).findViewById(R.id.row_cache);
    }

    /** Each row as "title / description [button label]", with no label where the row has no button. */
    private static List<String> rows(AudioplayerActivity activity) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < list(activity).getAdapter().getItemCount(); i++) {
            View row = row(activity, i);
            Button button = (Button) row.findViewById(R.id.row_cache);
            result.add(((TextView) row.findViewById(R.id.row_title)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.row_description)).getText()
                    + (button.getVisibility() == View.VISIBLE ? " [" + button.getText() + "]" : ""));
        }
        return result;
    }

    private static String text(AudioplayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firstRunExpandsAndSavesThePlaylistAndTheNextRunLoadsIt() {
        // The fourth entry has no label because that row's cache button is not visible.
        List<String> expected = Arrays.asList(
                "DJ Piye Kabar Musa / Full version [Download]",
                "DJ Musa Remix / Remix [Download]",
                "DJ Viral TikTok / Viral mix [Download]",
                "DJ Radio / Live stream");

        AudioplayerActivity first = launch();
        assertEquals(expected, rows(first));
        assertEquals("DJ Piye Kabar Musa Yang Viral TikTok", text(first, R.id.playlist_name));
        // SAVED means the first run saved what it expanded, and the playlist file now exists in
        // the files dir.
        assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath("playlist").exists());
        // The image goes through Glide, which the manifest's GlideConfiguration sets up.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(Glide.get(first), "decodeFormat"));

        // Clearing the current playlist makes the second launch read the saved file instead of
        // reusing the playlist in memory, and that load reports FRESH.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        AudioplayerActivity next = launch();
        assertEquals(expected, rows(next));
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(app));
    }

    /** Taps the row and waits until dialog 3 is removed (Robolectric's removeDialog forgets it without dismissing). */
    private static void tap(AudioplayerActivity activity, int position) throws InterruptedException {
        row(activity, position).performClick();
        Dialog progress = shadowOf(activity).getDialogById(3);
        // The tap shows progress dialog 3 at once; the wait ends once the info lookup has finished
        // and the dialog has been removed.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        await(() -> shadowOf(activity).getDialogById(3) == null);
    }

    private String[] playableUrls() {
        String[] urls = app.getResources().getStringArray(R.array.playlist_files);
        for (String url : urls) {
            // MediaInfo(1000, 0) gives each URL a 1000 ms duration and no preparation delay;
            // aTappedTrackPlaysAndTheNextOneFollowsUntilTheLast advances the clock by exactly that
            // much to finish a track.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        return urls;
    }

    private static String infoDialog(AudioplayerActivity activity) {
        // Dialog 2 must be the last one shown, so a progress dialog shown after it, or no info
        // dialog at all, fails here.
        assertEquals(2, (int) shadowOf(activity).getLastShownDialogId());
        Dialog dialog = shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    @Test
    public void tappingATrackShowsTheInfoReadFromIt() throws InterruptedException {
        String url = "https://audio.example.com/dj-piye-kabar-musa.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Musa");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_GENRE, "Dance");
        AudioplayerActivity activity = launch();
        tap(activity, 0);
        // Artist and genre were added but no album, so readInfo turns the missing album into "";
        // the comment is empty as well.
        assertEquals("Title: DJ Piye Kabar Musa\nArtist: Musa\nAlbum: \nGenre: Dance\nComment: ", infoDialog(activity));
        assertEquals("DJ Piye Kabar Musa", text(activity, R.id.track_title));
        assertEquals("Musa", text(activity, R.id.track_artist));
        assertEquals(url, activity.trackUrl);
    }

    @Test
    public void aTrackWithNothingToReadPlaysAndShowsItsTitleAloneAndAFailureShowsTheToast() throws InterruptedException {
        String[] urls = playableUrls();
        ShadowMediaMetadataRetriever.addMetadata(urls[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Musa");
        AudioplayerActivity activity = launch();
        tap(activity, 0);
        // After a tagged track, the untagged one plays and dialog 2 shows its own info.
        tap(activity, 1);
        // Track 1 has no metadata, so readInfo gives null, and the dialog still shows the title
        // with every other field empty.
        assertEquals("Title: DJ Musa Remix\nArtist: \nAlbum: \nGenre: \nComment: ", infoDialog(activity));
        assertEquals("DJ Musa Remix", text(activity, R.id.track_title));
        // AudioService is read only after the pending start, and its url shows that the untagged
        // track is the one playing.
        Host.startPending();
        assertEquals(urls[1], Host.get(AudioService.class).url);

        // A RuntimeException from the retriever takes TrackInfoLoader's -3 path. The toast shows,
        // errorMessage keeps the exception's message, and dialog 2 is not shown, so 3 stays the
        // last shown dialog id.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("https://audio.example.com/dj-viral-tiktok.mp3"),
                new RuntimeException("unreadable"));
        tap(activity, 2);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(3, (int) shadowOf(activity).getLastShownDialogId());
        assertEquals("unreadable", activity.errorMessage);
    }

    @Test
    public void aTappedTrackPlaysAndTheNextOneFollowsUntilTheLast() throws InterruptedException {
        // A first run: the screen hands AudioService the playlist it expanded and shows.
        String[] urls = playableUrls();
        ShadowMediaMetadataRetriever.addMetadata(urls[2], MediaMetadataRetriever.METADATA_KEY_ALBUM, "Viral");
        tap(launch(), 2);
        // The tap stopped the player (release) before starting it on the track (resetPlayer).
        assertEquals(AudioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Host.startPending();
        AudioService service = Host.get(AudioService.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(urls[2], service.url);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());

        // Advancing by the 1000 ms duration completes the track, and the service moves on to the
        // next URL, urls[3].
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(urls[3], service.url);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());

        // urls[3] is the last track, so finishing it ends playback, and after settling there is no
        // AudioService.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Host.settle();
        assertNull(Host.get(AudioService.class));
    }

    @Test
    public void theCachedFilePlaysWhereTheCacheHoldsOne() {
        String url = "https://audio.example.com/dj-musa-remix.mp3";
        // Setting the URL's file name and downloaded flag makes AudioService play the cached file
        // path instead of the URL, which the data source assertion checks.
        AudioCacheMap map = new AudioCacheMap(8, null);
        AudioCacheService.registerCache("audio_cache", map);
        map.setFileName(url, "remix.mp3");
        map.setFlag(url, true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(map.getFilePath(url)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        app.startService(AudioService.createPlayIntent(app, url, "audio_cache"));
        Host.startPending();
        assertEquals(DataSource.toDataSource(map.getFilePath(url)), shadowOf(Host.get(AudioService.class).player).getDataSource());
    }

    @Test
    public void aRowDownloadsDeletesAndCancelsItsTrack() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 asks for any free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /slow.mp3 blocks. It counts down requested so the test knows the download
            // reached the server, then waits up to 30 seconds for release.
            if (exchange.getRequestURI().getPath().equals("/slow.mp3")) {
                requested.countDown();
                try {
                    release.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            // A 200 response with four audio/mpeg body bytes lets a download complete.
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[] {1, 2, 3, 4});
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Playlist playlist = new Playlist("local", "Local");
        playlist.tracks.add(new AudioItem(base + "/fast.mp3", "Fast", "", "file"));
        playlist.tracks.add(new AudioItem(base + "/slow.mp3", "Slow", "", "file"));
        // Saving a two-track playlist under the file name the screen loads makes launch show these
        // two rows instead of expanding the resource playlist.
        new Playlist.PlaylistLoader(playlist).save(app, "playlist");
        AudioplayerActivity activity = launch();

        cacheButton(activity, 0).performClick();
        // The label turns to Cancel as soon as the download is requested, before it finishes.
        assertEquals("Cancel", cacheButton(activity, 0).getText().toString());
        Host.settle();
        assertEquals("Delete", cacheButton(activity, 0).getText().toString());
        File file = new File(cache.getFilePath(base + "/fast.mp3"));
        assertTrue(file.exists());
        // The delete finishes asynchronously, so await polls until the label returns to Download.
        cacheButton(activity, 0).performClick();
        await(() -> "Download".equals(cacheButton(activity, 0).getText().toString()));
        assertFalse(file.exists());

        cacheButton(activity, 1).performClick();
        Host.startPending();
        assertTrue(requested.await(30, TimeUnit.SECONDS));
        // A second click on the same row while its request is held open cancels it, and the status
        // is CANCELLED before the server has answered.
        cacheButton(activity, 1).performClick();
        Host.startPending();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(base + "/slow.mp3").status);
        assertEquals("Download", cacheButton(activity, 1).getText().toString());
        // Releasing the server lets the held request finish so that the worker can end.
        release.countDown();
        // The downloader's worker ends the cancelled request before the next test.
        Host.settle();
    }

    @Test
    public void theColumnCountFollowsTheScreenWidth() {
        // At 320dp one column fits and at 800dp two do, when the column count follows the list's
        // width.
        RuntimeEnvironment.setQualifiers("w320dp-h600dp");
        assertEquals(1, ((GridLayoutManager) list(launch()).getLayoutManager()).getSpanCount());
        RuntimeEnvironment.setQualifiers("w800dp-h600dp");
        assertEquals(2, ((GridLayoutManager) list(launch()).getLayoutManager()).getSpanCount());
    }

    @Test
    public void theMenuOpensTheDevelopersStorePage() {
        AudioplayerActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.menu_more_apps);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The menu builds a market URI from the developer sublink and opens it with a view intent.
        assertEquals("market://developer?id=Dalravik", intent.getDataString());
    }
}
