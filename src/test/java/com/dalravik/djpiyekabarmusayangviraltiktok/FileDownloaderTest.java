/*
 * Tests FileDownloader on its own as a started service. setUp starts a fresh local server and
 * records the downloader's broadcasts in order. Each test starts the downloader with intents from
 * request(), runs it through Host, and compares the sequence of broadcast suffixes as one string
 * from actions(). The static helpers serve and url, the AUDIO body and the latches reached and
 * release are shared with CacheServiceTest. reached tells a test that the slow download is
 * underway, and release lets it finish.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * FileDownloader on its own, against a local HTTP server that CacheServiceTest shares.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Prefix for both request extras and the extras on broadcasts; CacheServiceTest imports it
     * too.
     */
    static final String EXTRA = "com.dalravik.djpiyekabarmusayangviraltiktok.extra.";
    private static final String BROADCAST = "com.dalravik.djpiyekabarmusayangviraltiktok.FileDownloader.broadcast.";

    /** Served at every path; more than one 2 MB step. */
    static final byte[] AUDIO = new byte[3 * 1024 * 1024 + 100];
    /**
     * Counted down once /slow.mp3 has sent its first 1000 bytes.
     */
    static CountDownLatch reached;
    /**
     * Lets /slow.mp3 send the rest; tearDown counts it down so a blocked handler ends.
     */
    static CountDownLatch release;
    /**
     * Accept header of the latest request, or null if no request reached the server; it is
     * volatile because handlers write it on pool threads while the test thread reads it.
     */
    static volatile String accept;

    static {
        // A fixed seed gives the same bytes on every run, so a failed byte comparison can be
        // reproduced.
        new Random(7).nextBytes(AUDIO);
    }

    /**
     * /gone.mp3 answers 404, /page.mp3 is text/html, /slow.mp3 sends 1000 bytes and waits for
     * release; any other path is audio/mpeg.
     */
    static HttpServer serve() throws IOException {
        // A CountDownLatch cannot be reset, so every serve needs new ones.
        reached = new CountDownLatch(1);
        release = new CountDownLatch(1);
        accept = null;
        // Port 0 lets the system pick a free port; url() reads it back from the server's address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/gone.mp3")) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=UTF-8" : "audio/mpeg");
                // The full length is declared even for /slow.mp3, so the client knows the total
                // from the start.
                exchange.sendResponseHeaders(200, AUDIO.length);
                if (path.equals("/slow.mp3")) {
                    out.write(AUDIO, 0, 1000);
                    out.flush();
                    reached.countDown();
                    // Waits at most 30 seconds, so a test that never releases cannot hold the
                    // handler thread forever.
                    release.await(30, TimeUnit.SECONDS);
                    out.write(AUDIO, 1000, AUDIO.length - 1000);
                } else {
                    out.write(AUDIO);
                }
            } catch (IOException | InterruptedException ex) {
                // the client went away
            }
        });
        // A cached pool serves other requests, such as the queued one, while a /slow.mp3 handler
        // is blocked.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        Host.reset();
        // Its singleton would keep the last test's receivers and main looper.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        this.server = serve();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] { "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR" }) {
            filter.addAction(BROADCAST + action);
        }
        LocalBroadcastManager.getInstance(this.context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                FileDownloaderTest.this.received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        this.server.stop(0);
    }

    private String actions() {
        StringBuilder actions = new StringBuilder();
        for (Intent intent : this.received) {
            // Strips the prefix, so the sequence reads, for example, "DOWNLOADING PROGRESS
            // DOWNLOADED".
            actions.append(intent.getAction().substring(BROADCAST.length())).append(' ');
        }
        return actions.toString().trim();
    }

    private Intent request(String fromUri, String toPath, long timestamp) {
        Intent intent = new Intent(this.context, FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        // The timestamp decides which cancels apply: a cancel with an older timestamp leaves a
        // running download alone.
        intent.putExtra(EXTRA + "TIMESTAMP", timestamp);
        return intent;
    }

    @Test
    public void downloadBroadcastsEachStageWithTheRequestsExtras() throws IOException {
        File dir = this.context.getCacheDir();
        Intent intent = this.request(url(this.server, "/music/song.mp3"), dir.getPath(), 1);
        intent.putExtra(EXTRA + "ACCEPT_HEADER", "audio/*");
        // An extra the downloader does not use, checked below to be copied onto its broadcasts.
        intent.putExtra("tag", "mine");
        this.context.startService(intent);
        Host.settle();

        assertEquals("DOWNLOADING PROGRESS PROGRESS DOWNLOADED", this.actions());
        assertEquals("audio/*", accept);
        Intent progress = this.received.get(1);
        // AUDIO is 3 MB + 100 bytes, so progress is reported at the first 2 MB step, then at the
        // full length.
        assertEquals(2 * 1024 * 1024, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(AUDIO.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals(AUDIO.length, this.received.get(2).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        Intent done = this.received.get(3);
        assertEquals("mine", done.getStringExtra("tag"));
        // A directory as target takes the URL's file name.
        File file = new File(dir, "song.mp3");
        assertEquals(file.getAbsolutePath(), done.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void missingTargetIsAnErrorWithoutRequest() {
        Intent intent = this.request(url(this.server, "/song.mp3"), null, 1);
        this.context.startService(intent);
        Host.settle();

        assertEquals("ERROR", this.actions());
        assertEquals("Invalid parameters", this.received.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // accept still null shows that the invalid request never reached the server.
        assertEquals(null, accept);

        // An intent with no extras at all is also answered with a single ERROR.
        this.context.startService(new Intent(this.context, FileDownloader.class));
        Host.settle();
        assertEquals("ERROR ERROR", this.actions());
    }

    @Test
    public void cancelNamesOnlyItsUriAndNoOlderTimestampAndEndsAQueuedRequestWithoutDownload() throws Exception {
        String slow = url(this.server, "/slow.mp3");
        String queued = url(this.server, "/queued.mp3");
        File dir = this.context.getCacheDir();
        this.context.startService(this.request(slow, dir.getPath(), 200));
        // Both requests carry timestamp 200; the second waits in the worker's queue behind the
        // slow one.
        this.context.startService(this.request(queued, dir.getPath(), 200));
        // startPending, not settle: settle would wait on the worker, which stays blocked inside
        // the slow download.
        Host.startPending();
        assertTrue(reached.await(10, TimeUnit.SECONDS));

        // Another URI and an older cancel leave the running download alone; the last names the queued one.
        for (Object[] named : new Object[][] { { url(this.server, "/other.mp3"), 300L }, { slow, 100L }, { queued, 300L } }) {
            Intent cancel = this.request((String) named[0], null, (Long) named[1]);
            cancel.setAction("com.dalravik.djpiyekabarmusayangviraltiktok.FileDownloader.action.CANCEL");
            this.context.startService(cancel);
        }
        Host.startPending();
        // The cancels have been handled, but nothing has broadcast yet: the queued request ends
        // only when the worker reaches it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DOWNLOADING", this.actions());
        release.countDown();
        Host.settle();

        // No cancel runs as a download: no ERROR, and the queued request ends without one.
        assertEquals("DOWNLOADING PROGRESS PROGRESS DOWNLOADED CANCELLED", this.actions());
        assertEquals(queued, this.received.get(4).getStringExtra(EXTRA + "FROM_URI"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(dir, "slow.mp3").toPath()));
        assertFalse(new File(dir, "queued.mp3").exists());
        // Once the work is done, the downloader has stopped itself with its last start id, so Host
        // no longer holds it.
        assertEquals(null, Host.get(FileDownloader.class));

        // A cancel with no extras at all names whatever runs, here nothing.
        this.context.startService(new Intent("com.dalravik.djpiyekabarmusayangviraltiktok.FileDownloader.action.CANCEL", null, this.context, FileDownloader.class));
        Host.settle();
        assertEquals("DOWNLOADING PROGRESS PROGRESS DOWNLOADED CANCELLED CANCELLED", this.actions());
    }
}
