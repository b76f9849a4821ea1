/*
 * Drives the Audio564345 screen against the one AudioService instance that Host creates and binds,
 * covering the play controls, the seek bar, the mode buttons, audio focus, track completion,
 * retries and the state a new screen reads back. Each test launches the screen and then acts
 * through taps, row clicks or direct calls on the service. After each action, host.run (or idle,
 * which first moves the main looper's clock forward) delivers the started intents until none are
 * left, so the asserts see a settled state. Host's media info provider gives every track a length
 * of Host.TRACK_MILLIS, which the timing steps depend on.
 */
package com.jalreno.carinsurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix of the play intent's extra keys; each key appends a name such as TRACK_INDEX or
     * PLAYLIST_ID.
     */
    private static final String EXTRA = "com.jalreno.carinsurance.extra.";
    private final Host host = new Host();
    /**
     * Host.service caches by class, so this is the same instance whose binder Host registered for
     * the app, and the tests can inspect what the screen did to it.
     */
    private final AudioService service = host.service(AudioService.class);
    private ActivityController<Audio564345> controller;
    private Audio564345 screen;

    private void launch(Intent intent) {
        // setup takes the activity through create, start and resume; a null intent is used by most
        // tests, and autoPlayTrackPlaysOnceConnected passes one with an extra.
        controller = Robolectric.buildActivity(Audio564345.class, intent).setup();
        screen = controller.get();
        host.run();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The view holder is null for a row that has not been laid out, so only rows on screen can
        // be used here.
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private void tapRow(int index) {
        row(index).performClick();
        // Advancing the clock by 20 ms, not just idling, also runs messages the click schedules
        // shortly ahead before the asserts.
        idle(20);
    }

    private void idle(long millis) {
        // idleFor runs every main-looper message that falls due within the given time, so
        // time-based behaviour such as the play position, the paused blink and the end of a track
        // can be reached without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private int progress() {
        return ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress();
    }

    @Test
    public void tappingARowPlaysIt() {
        launch(null);
        tapRow(1);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals("Remote track", text(R.id.track_title));
        // 0:03 is Host.TRACK_MILLIS (3000 ms) shown as minutes and seconds, and the bar's maximum
        // is that same length in milliseconds.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(Host.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(AudioListAdapter.CURRENT_ROW_COLOR, ((ColorDrawable) row(1).getBackground()).getColor());

        // the bundled asset plays from the playlist folder
        tapRow(0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals("Sample", text(R.id.track_title));
    }

    @Test
    public void playPauseBlinksPlayResumesStopResets() {
        launch(null);
        tap(R.id.play);
        assertEquals("Sample", text(R.id.track_title));
        idle(1000);
        tap(R.id.pause);
        int at = service.getPosition();
        assertTrue(service.isPaused());
        // After 1000 ms of looper time the shadow player has moved at least that far, so at is
        // about one second in.
        assertTrue(at >= 1000);
        assertEquals(View.VISIBLE, visibility(R.id.play));
        idle(500);
        // 500 ms into the pause, the current-time label is hidden for the blink, while the
        // position stays where the pause left it.
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        assertEquals(at, service.getPosition());

        tap(R.id.play);
        assertTrue(service.isPlaying());
        // Resuming continues from the paused position, with less than 500 ms of drift allowed.
        assertTrue(service.getPosition() - at < 500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.pause));

        shadowOf(screen).clickMenuItem(R.id.stop);
        // The menu click alone is not enough; run delivers what it started before the stop is
        // checked.
        host.run();
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, progress());
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void focusLossPausesAndAGainResumesUnlessTheUserActed() {
        launch(null);
        tapRow(0);
        // The listener comes from the last focus request the app made when playback began, and
        // calling it directly stands in for focus changes from the system.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) screen.getSystemService(AudioManager.class))
                        .getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // With auto-resume turned off between a transient loss and a gain, the gain leaves the
        // player paused.
        service.setAutoResume(false);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void prevAndNextGoToTheServiceOnlyWhileItPlaysThisPlaylist() {
        launch(null);
        tapRow(0);
        // Holds the screen's playlist instance, so its index can still be checked after the
        // service is given a different playlist.
        Playlist mine = service.getPlaylist();
        tap(R.id.next);
        assertEquals(1, mine.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals("Remote track", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Sample", service.getNowPlayingText());

        // Once the service holds another playlist, next only moves the screen's own playlist and
        // highlighted row to index 1, while the service keeps playing Sample.
        service.setPlaylist(new Playlist.PlaylistExpander("Other/list", null).build());
        tap(R.id.next);
        idle(20);
        assertEquals(1, mine.getCurrentIndex());
        assertEquals("Sample", service.getNowPlayingText());
        assertEquals(AudioListAdapter.CURRENT_ROW_COLOR, ((ColorDrawable) row(1).getBackground()).getColor());
    }

    @Test
    public void draggingTheBarSeeksAndPositionChangesMoveIt() {
        launch(null);
        tapRow(0);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // fromUser true makes this count as a drag, so the service seeks to 2000 ms and the label
        // shows 0:02.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.run();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        // A seek made on the service, not on the bar, still moves the bar and label, so the screen
        // follows position changes the service reports.
        service.seekTo(1000);
        host.run();
        assertEquals(1000, progress());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void theEndOfATrackFollowsRepeatAndShuffle() {
        launch(null);
        Playlist mine = service.getPlaylist();
        int last = mine.size() - 1;
        tapRow(last - 1);
        // One track length plus 100 ms ends the second-to-last track and moves to the last one; a
        // further track length with repeat off ends in a stop.
        idle(Host.TRACK_MILLIS + 100);
        assertEquals(last, mine.getCurrentIndex());
        assertTrue(service.isPlaying());
        idle(Host.TRACK_MILLIS);
        assertTrue(service.isStopped());

        // The first repeat tap gives ONE_TRACK, as modeButtonsAndMenuSetTheModesAndKeepThem
        // checks, so track 1 starts again and its position is back below 1000 ms.
        tap(R.id.indicator_repeat);
        tapRow(1);
        idle(Host.TRACK_MILLIS + 100);
        assertEquals(1, mine.getCurrentIndex());
        assertTrue(service.getPosition() < 1000);

        // After the second tap, the end of the last track wraps to index 0.
        tap(R.id.indicator_repeat);
        tapRow(last);
        idle(Host.TRACK_MILLIS + 100);
        assertEquals(0, mine.getCurrentIndex());

        tap(R.id.indicator_shuffle);
        // Starting at the first entry of shuffleOrder, completion must go to its second entry
        // rather than to the next index.
        tapRow(mine.shuffleOrder.get(0));
        idle(Host.TRACK_MILLIS + 100);
        assertEquals(mine.shuffleOrder.get(1).intValue(), mine.getCurrentIndex());
    }

    @Test
    public void modeButtonsAndMenuSetTheModesAndKeepThem() {
        launch(null);
        Playlist mine = service.getPlaylist();
        tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, mine.shuffleMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // getCreatedFromResId tells which drawable the indicator shows, so the repeat icon follows
        // the mode.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, mine.shuffleMode);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // a new screen reads them back
        controller.pause().stop().destroy();
        // With the screen destroyed and the service's playlist cleared, the next screen must still
        // give ALL_TRACKS and SEQUENTIAL through the service.
        service.setPlaylist(null);
        launch(null);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void autoPlayTrackPlaysOnceConnected() {
        // AutoPlayTrack 2 makes the screen start row 2, titled Live stream, once it is connected
        // to the service.
        launch(new Intent(host.app, Audio564345.class).putExtra("AutoPlayTrack", 2));
        assertTrue(service.isPlaying());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("Live stream", text(R.id.track_title));
    }

    @Test
    public void aTrackThatFailsEndsInErrorAfterItsRetries() {
        // Preparing this address now throws, so the Remote track row can never start.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/remote.mp3"),
                new IOException("gone"));
        launch(null);
        tapRow(1);
        // Right after the tap the service is still preparing; 5000 ms of looper time let it use up
        // its retries, leaving retryCount at 2 and a failure title.
        assertEquals(AudioService.PlayerState.Preparing, service.getState());
        idle(5000);
        assertTrue(service.isStopped());
        assertEquals(2, service.retryCount);
        assertEquals("Unable to play Remote track", text(R.id.track_title));
    }

    @Test
    public void aScreenOpenedOnAPausedPlaylistShowsIt() {
        launch(null);
        tapRow(0);
        idle(1000);
        tap(R.id.pause);
        // The service keeps the paused state at about one second, which the next screen must show:
        // title, 0:03 total, 0:01 current, the play button and the blink.
        controller.pause().stop().destroy();

        launch(null);
        assertEquals("Sample", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals("0:01", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        idle(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
    }

    @Test
    public void playForAPlaylistItLacksLoadsItThenPlays() {
        launch(null);
        controller.pause().stop().destroy();
        host.run();
        // The service now holds no playlist, so the PLAY below names one it lacks.
        service.setPlaylist(null);
        // Wrapping the load intent in a PendingIntent lets the service itself start the playlist
        // manager when it needs the playlist named in PLAYLIST_ID.
        Intent load = Audio564345_PlaylistManager.createLoadIntent(host.app, "Audio564345_playlist.json");
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "Audio564345/playlist_0")
                .putExtra(EXTRA + "TITLE", "Remote track")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0)));
        // A single run delivers the PLAY, the load intent it sets off and anything that follows,
        // since run loops until no started intent is left.
        host.run();
        assertEquals("Audio564345/playlist_0", service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals("Remote track", service.getNowPlayingText());
    }
}
