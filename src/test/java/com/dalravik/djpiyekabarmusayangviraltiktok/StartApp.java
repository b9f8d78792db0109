/*
 * Runs the whole app with Host binding AudioCacheService and every playlist file given fake media.
 * Each file gets a 180-second duration and an artist tag, so playback and tag reading succeed
 * without real audio. After the first row is clicked, the test waits for dialog 3 to close, then
 * reads the screen row by row and reports whether AudioService is running.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start command (mvn -q test -Dtest=StartApp): runs the app in Robolectric with the host playing
 * Android's part, launches the player screen, taps its first track, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Host.reset();
        Host.bind(AudioCacheService.class);
        for (String url : app.getResources().getStringArray(R.array.playlist_files)) {
            // Duration 180000 ms with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(180000, 0));
            // The tags that the host's audio files carry.
            ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dalravik");
        }
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        Host.settle();

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.playlist_tracks);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Up to 1000 rounds of 5 ms while dialog 3 is shown, running main-looper work each round
        // so that it can close.
        for (int i = 0; i < 1000 && shadowOf(activity).getDialogById(3) != null; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Host.settle();

        StringBuilder out = new StringBuilder();
        out.append(text(activity.findViewById(R.id.playlist_name))).append('\n');
        out.append("Title: ").append(text(activity.findViewById(R.id.track_title))).append('\n');
        out.append("Artist: ").append(text(activity.findViewById(R.id.track_artist))).append('\n');
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Only laid-out rows have view holders, so each row is scrolled in and laid out before
            // it is read.
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            Button button = (Button) row.findViewById(R.id.row_cache);
            out.append("  ").append(text(row.findViewById(R.id.row_title))).append(" - ")
                    .append(text(row.findViewById(R.id.row_description)))
                    .append(button.getVisibility() == View.VISIBLE ? "  [" + button.getText() + "]" : "").append('\n');
        }
        AudioService player = Host.get(AudioService.class);
        // Host.get gives null when no AudioService is running, which is printed as "stopped".
        out.append("Player: ").append(player == null ? "stopped" : "playing " + player.url).append('\n');
        System.out.print(out);
    }

    private static CharSequence text(View view) {
        return ((TextView) view).getText();
    }
}
