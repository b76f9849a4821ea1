/*
 * Tests Audio564345_PlaylistManager, an IntentService driven by started intents, and the Playlist
 * model behind the screen. start builds the Host and registers a local broadcast receiver that
 * records each manager broadcast as its action name plus its STATUS extra. send clears that
 * record, starts an intent, runs the host and returns what arrived. The screen tests launch
 * Audio564345 and wait with host.until for its list, and the After method destroys any screen so
 * it stops receiving broadcasts. Other tests build playlists directly with PlaylistExpander and
 * check file contents, saved status, cancellation, m3u expansion and how next and previous follow
 * the shuffle and repeat modes.
 */
package com.jalreno.carinsurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Shared by the manager's actions (PM plus "action.") and broadcasts (PM plus "broadcast.").
     */
    private static final String PM = "com.jalreno.carinsurance.Audio564345.PlaylistManager.";
    private static final String EXTRA = "com.jalreno.carinsurance.PlaylistManager.extra.";
    private static final String FILE = "Audio564345_playlist.json";

    private Host host;
    private final List<String> got = new ArrayList<>();

    /** Starts the host and records each manager broadcast as "ACTION STATUS". */
    private void start() {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        // Only these five broadcast names are recorded; any other manager broadcast passes unseen.
        for (String a : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_SAVED PLAYLIST_EXPANDED ERROR".split(" ")) {
            filter.addAction(PM + "broadcast." + a);
        }
        // An intent matches a filter only if the filter holds each of its categories, so this
        // admits broadcasts sent with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The substring drops PM and the ten characters of "broadcast.", leaving for
                // example PLAYLIST_LOADED; a missing STATUS extra is recorded as the text null, as
                // in "PLAYLIST_SAVED null".
                got.add(intent.getAction().substring(PM.length() + 10) + " "
                        + intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
    }

    private Intent action(String name) {
        // Every action names FILE by default; a test changes the file by putting FILENAME again,
        // as the LOAD with an empty name does.
        return new Intent(PM + "action." + name, null, host.app, Audio564345_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    /** The manager's answers to an intent. */
    private List<String> send(Intent intent) {
        got.clear();
        host.app.startService(intent);
        host.run();
        // A copy is returned because got is cleared again by the next send or by the test.
        return new ArrayList<>(got);
    }

    private Intent expandIntent() {
        // EXPAND is given four array resources for files, titles, descriptions and track types;
        // with the resource files it yields a playlist whose first item is Sample.
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio564345_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio564345_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio564345_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio564345_track_types);
    }

    private static Playlist tracks(int count) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio564345/playlist_0", null);
        // Builds count remote tracks under the screen's playlist id, passing each track's URI for
        // all three text arrays; count 0 gives an empty playlist.
        String[] files = new String[count], types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://localhost/" + i + ".mp3";
            types[i] = "remote";
        }
        expander.setTracks(files, files, files, types);
        return expander.build();
    }

    private ActivityController<Audio564345> screen;

    private ActivityController<Audio564345> launch() {
        Audio564345 a = (screen = Robolectric.buildActivity(Audio564345.class, new Intent()).setup()).get();
        // The rows may arrive through work on other threads, so until keeps running the host, for
        // up to 10 seconds, until the adapter exists with at least three rows.
        host.until(() -> adapter(a) != null && adapter(a).getItemCount() >= 3);
        return screen;
    }

    // a started screen would go on receiving broadcasts
    @After
    public void stopScreen() {
        // screen stays null in tests that never launch one.
        if (screen != null) screen.pause().stop().destroy();
    }

    private static AudioListAdapter adapter(Audio564345 a) {
        return (AudioListAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
    }

    private static View row(Audio564345 a, int i) {
        return ((RecyclerView) a.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(i);
    }

    /**
     * Returns the one row drawn in the current-row color, or -1 when none is; a second lit row
     * fails the assertEquals inside the loop.
     */
    private static int lit(Audio564345 a) {
        int found = -1;
        for (int i = 0; i < adapter(a).getItemCount(); i++) {
            Object d = row(a, i).getBackground();
            if (d instanceof ColorDrawable && ((ColorDrawable) d).getColor() == AudioListAdapter.CURRENT_ROW_COLOR) {
                assertEquals(-1, found);
                found = i;
            }
        }
        return found;
    }

    @Test
    public void screenListsTheTracksAndMarksTheCurrentRow() {
        start();
        Audio564345 a = launch().get();
        AudioListAdapter adapter = adapter(a);
        // the .m3u entry gives way to its tracks (none while its server is down)
        assertEquals(Arrays.asList("Sample", "Remote track", "Live stream"), Arrays.asList(
                adapter.getItem(0).title, adapter.getItem(1).title, adapter.getItem(2).title));
        for (int i = 0; i < adapter.getItemCount(); i++) assertTrue(adapter.getItem(i).trackType != AudioItem.TrackType.PLAYLIST);
        // One past the last row gives null rather than an exception.
        assertNull(adapter.getItem(adapter.getItemCount()));
        // Nothing is lit before anything is played.
        assertEquals(-1, lit(a));

        // With no current track, next lights row 0; clicking row 2 lights it, and prev then moves
        // the light to row 1.
        a.findViewById(R.id.next).performClick();
        host.run();
        assertEquals(0, lit(a));
        row(a, 2).performClick();
        host.run();
        assertEquals(2, lit(a));
        a.findViewById(R.id.prev).performClick();
        host.run();
        assertEquals(1, lit(a));

        // a long press opens the row's menu; its items reach the screen
        row(a, 1).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        int share = 0;
        while (!"Share".equals(((MenuItem) menu.getListView().getAdapter().getItem(share)).getTitle())) share++;
        shadowOf(menu).clickOnItem(share);
        String text = shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Remote track") && text.contains("http://localhost:8765/remote.mp3"));
    }

    @Test
    public void restartShowsTheSavedPlaylistWithTheChosenModes() {
        start();
        Audio564345 a = launch().get();
        a.findViewById(R.id.indicator_shuffle).performClick();
        a.findViewById(R.id.indicator_repeat).performClick();
        // Stopping and running the host comes before before is read, and the restart then answers
        // PLAYLIST_LOADED first, so the chosen modes are read back from the saved file.
        screen.pause().stop();
        host.run();
        Playlist before = Audio564345_PlaylistManager.getCurrentPlaylist();
        got.clear();
        screen.restart().resume();
        host.run();
        assertEquals("PLAYLIST_LOADED null", got.get(0));
        Playlist after = Audio564345_PlaylistManager.getCurrentPlaylist();
        // A different object with equal items and shuffle order shows a reload from the file, and
        // assertSame shows the adapter now holds the reloaded items.
        assertNotSame(before, after);
        assertSame(after.getItem(0), adapter(a).getItem(0));
        assertEquals(before.items, after.items);
        assertEquals(before.shuffleOrder, after.shuffleOrder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, after.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, after.repeatMode);
    }

    @Test
    public void refreshExpandsAgainAndStopsItsSpinner() throws Exception {
        start();
        Audio564345 a = launch().get();
        Field field = Audio564345.class.getDeclaredField("refreshMenuItem");
        field.setAccessible(true);
        MenuItem refresh = (MenuItem) field.get(a);
        shadowOf(a).clickMenuItem(R.id.refresh);
        // The host has not run yet, so the refresh action view is still expanded while the
        // expansion is pending.
        assertTrue(refresh.isActionViewExpanded());
        got.clear();
        host.run();
        assertEquals("PLAYLIST_EXPANDED null", got.get(0));
        assertFalse(refresh.isActionViewExpanded());

        shadowOf(a).clickMenuItem(R.id.refresh);
        // With no current playlist, expanding fails with ERROR_EXPANDING, and the spinner must
        // still collapse.
        Audio564345_PlaylistManager.setCurrentPlaylist(null);
        got.clear();
        host.run();
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), got);
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void managerAnswersEachRequestByIntent() throws Exception {
        start();
        Audio564345_PlaylistManager.setCurrentPlaylist(null);
        // Without a playlist, EXPAND answers ERROR_EXPANDING; an empty file name gives
        // ERROR_LOADING, and a name whose file is not yet saved gives NOT_FOUND.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), send(expandIntent()));
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), send(action("LOAD").putExtra(EXTRA + "FILENAME", "")));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), send(action("LOAD")));

        Audio564345_PlaylistManager.setCurrentPlaylist(tracks(0));
        // SAVE_AFTER_EXPANDING yields both broadcasts in this order and leaves the stored status
        // at SAVED.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"),
                send(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
        assertEquals(PlaylistStatus.SAVED, Audio564345_PlaylistManager.getStatus(host.app));
        assertEquals("Sample", Audio564345_PlaylistManager.getCurrentPlaylist().getItem(0).title);

        Playlist saved = tracks(3);
        saved.setCurrentIndex(2);
        Audio564345_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals(Arrays.asList("PLAYLIST_SAVED null"), send(action("SAVE")));
        // 86400000 ms is one day; the saved current index of 2 must come back with the load.
        Intent load = action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        assertEquals(Arrays.asList("PLAYLIST_LOADED null"), send(load));
        assertEquals(2, Audio564345_PlaylistManager.getCurrentPlaylist().getCurrentIndex());

        // older than a day is stale, unless the max age is 0
        File file = host.app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        // 90000000 ms is 25 hours, older than the one-day limit, so the same load answers STALE,
        // while a max age of 0 loads it anyway.
        Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() - 90000000L).toString().getBytes());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), send(load));
        assertEquals(Arrays.asList("PLAYLIST_LOADED null"), send(load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));

        // A file that is not valid JSON answers PLAYLIST_NOT_LOADED with ERROR_LOADING, not an
        // ERROR broadcast.
        Files.write(file.toPath(), "{not json".getBytes());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), send(load));
    }

    @Test
    public void cancelMarksQueuedWorkCancelled() {
        start();
        // get returns the created service without handling anything, so CANCEL can reach
        // onStartCommand before the handler calls below run directly.
        Audio564345_PlaylistManager pm = Robolectric.buildIntentService(Audio564345_PlaylistManager.class).create().get();
        pm.onStartCommand(action("CANCEL"), 0, 1);
        pm.onHandleIntent(action("LOAD"));
        // A current playlist is set so that the expand's result comes from the cancel rather than
        // from a missing playlist.
        Audio564345_PlaylistManager.setCurrentPlaylist(tracks(1));
        pm.onHandleIntent(expandIntent());
        host.run();
        // Both queued requests report cancellation in the order they were handled, and the stored
        // status is the one from the last.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), got);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio564345_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void expandReplacesEachPlaylistFileByItsTracks() throws Exception {
        // Port 0 takes a free port; /list.m3u returns the body, and any other path returns 404
        // with no body, which -1 signals.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", x -> {
            // EXTINF gives the title One to the relative one.mp3, which is resolved against the
            // list's address; the blank line is skipped, and the absolute entry without EXTINF is
            // titled by its file name, two.mp3.
            byte[] body = "#EXTM3U\n#EXTINF:1,One\none.mp3\n\nhttp://localhost/two.mp3\n".getBytes();
            boolean found = x.getRequestURI().getPath().equals("/list.m3u");
            x.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        try {
            String[] files = {"a.mp3", base + "/list.m3u", base + "/gone.m3u", base + "/s"};
            String[] types = {"asset", "playlist", "playlist", "live_stream"};
            Playlist p = new Playlist.PlaylistExpander("f/p", "n").expand(files, files, types, types).build();
            // The 404 list adds no tracks, so four files give four items: the asset, the two m3u
            // tracks and the live stream.
            assertEquals(Arrays.asList("a.mp3", base + "/one.mp3", "http://localhost/two.mp3", base + "/s"),
                    Arrays.asList(p.getItemUri(0), p.getItemUri(1), p.getItemUri(2), p.getItemUri(3)));
            assertEquals(Arrays.asList("One", "two.mp3"), Arrays.asList(p.getItem(1).title, p.getItem(2).title));
        } finally {
            server.stop(0);
        }
    }

    /**
     * A null reason steps back instead of forward; either way the index afterwards is returned.
     */
    private static int step(Playlist p, Playlist.AdvanceReason reason) {
        if (reason == null) p.previous(); else p.next(reason);
        return p.getCurrentIndex();
    }

    @Test
    public void nextAndPreviousFollowShuffleAndRepeat() {
        Playlist.AdvanceReason m = Playlist.AdvanceReason.MANUAL, end = Playlist.AdvanceReason.COMPLETED;
        Playlist p = tracks(3);
        // repeat off: a skip stays on the last track, its end leaves none
        assertEquals(Arrays.asList(0, 0, 1, 2, 2, -1),
                Arrays.asList(step(p, m), step(p, null), step(p, m), step(p, m), step(p, m), step(p, end)));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        // ONE_TRACK keeps index 1 on completion, but a manual next still moves to 2.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(step(p, end), step(p, m)));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps completion at 2 to 0 and previous at 0 to 2.
        assertEquals(Arrays.asList(0, 2), Arrays.asList(step(p, end), step(p, null)));

        p = tracks(6);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        List<Integer> order = new ArrayList<>(p.shuffleOrder), walked = new ArrayList<>();
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4, 5)), new HashSet<>(order));
        // Six completions from no current track walk shuffleOrder exactly, ending at entry 5, so
        // previous then gives entry 4.
        for (int i = 0; i < 6; i++) walked.add(step(p, end));
        assertEquals(order, walked);
        assertEquals(order.get(4), Integer.valueOf(step(p, null)));

        // isSame holds for tracks(6) and tracks(1), which share an id but differ in length, and
        // fails for the id a/b.
        assertTrue(p.isSame(tracks(1)));
        assertFalse(p.isSame(new Playlist.PlaylistExpander("a/b", null).build()));
    }
}
