/*
 * Checks the screen's track info dialog for each kind of playlist item. For files, artist, album
 * and year come from MediaMetadataRetriever, fed here through tag() on Robolectric's shadow. For
 * the live stream, a status line from the stream server's /7.html page is parsed by
 * StreamStatusTask.parse and shown under the title and in the shoutcast field. showTrackInfo
 * drives the context menu and waits until the screen marks the dialog as showing, then checks that
 * the lookup task and pending item were cleared. field() reads one row, with a fully hidden row
 * read as null. Other tests cover failed lookups, cancelling the progress dialog, closing, and
 * recreation that keeps the scroll position.
 */
package com.jalreno.carinsurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The screen's multi-line texts are compared with lines joined by this separator.
     */
    private static final String NL = System.getProperty("line.separator");
    private Host host;
    private ActivityController<Audio564345> controller;
    private Audio564345 a;
    private HttpServer server;

    @Before
    public void setUp() {
        host = new Host();
        controller = Robolectric.buildActivity(Audio564345.class,
                new Intent(host.app, Audio564345.class)).setup();
        host.run();
        a = controller.get();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    // The row's item (0 bundled, 1 remote file, 2 live stream), as the screen's playlist holds it.
    private AudioItem item(int index) {
        Playlist playlist = ReflectionHelpers.getField(a, "playlist");
        return playlist.getItem(index);
    }

    // Long press on a row: the screen builds the context menu and "Track info" is chosen.
    private void chooseTrackInfo(int index) {
        // Lets the screen build its own context menu for the row; the test checks that the first
        // entry carries the group it then selects.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        a.onCreateItemContextMenu(menu, index);
        MenuItem info = menu.getItem(0);
        assertEquals(6, info.getGroupId());
        a.onContextItemSelected(info);
    }

    private Dialog showTrackInfo(int index) {
        chooseTrackInfo(index);
        // The lookup finishes in the background; the flag turns true once the dialog is up.
        host.until(() -> a.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(a.metadataTask);
        assertNull(a.pendingItem);
        return dialog;
    }

    // Robolectric prepares a managed dialog only when it creates it, so the next one is fresh.
    private void closeInfo() {
        a.removeDialog(2);
        a.showingTrackInfo = false;
    }

    // A field's text, or null when its heading, line and text are all hidden.
    private static String field(Dialog dialog, String name) {
        // Each row has views named name_text, name_heading and name_line; a hidden text must come
        // with a hidden heading and line.
        TextView text = dialog.findViewById(id(name + "_text"));
        if (text.getVisibility() == View.VISIBLE) return text.getText().toString();
        assertEquals(View.GONE, dialog.findViewById(id(name + "_heading")).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(id(name + "_line")).getVisibility());
        return null;
    }

    private static int id(String name) {
        // Looks up the id by field name; a name missing from R.id throws.
        return ReflectionHelpers.getStaticField(R.id.class, name);
    }

    // Serves page as the status page; returns a stream uri on the same server.
    private String serve(String page) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Only the status page is served; the returned stream uri shares its host and port, from
        // which the screen finds the page.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/stream";
    }

    private static void tag(String source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        // No year tag is added when year is null, so that row stays hidden.
        if (year != null) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        }
    }

    @Test
    public void bundledTrackShowsItsFileMetadata() throws IOException {
        // The host's media framework knows the bundled file by its offset in the app package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Offset of the sample inside the app package, the key under which its tags are
        // registered.
        long offset = a.getAssets().openFd("Audio564345/sample.mp3").getStartOffset();
        tag("asset@" + offset, "Bundled Artist", "Bundled Album", null);
        Dialog dialog = showTrackInfo(0);
        assertTrue(dialog instanceof AlertDialog);
        assertEquals(item(0).title, field(dialog, "title"));
        assertEquals("Bundled Artist", field(dialog, "artist"));
        assertEquals("Bundled Album", field(dialog, "album"));
        assertNull(field(dialog, "year"));
        assertNull(field(dialog, "shoutcast"));
        assertEquals(item(0).description, field(dialog, "description"));
    }

    @Test
    public void remoteFileShowsMetadataFromItsUri() {
        tag(item(1).uri, "Remote Artist", "Remote Album", "1999");
        Dialog dialog = showTrackInfo(1);
        assertEquals(item(1).title, field(dialog, "title"));
        assertEquals("Remote Artist", field(dialog, "artist"));
        assertEquals("Remote Album", field(dialog, "album"));
        assertEquals("1999", field(dialog, "year"));
        assertEquals(item(1).description, field(dialog, "description"));
    }

    @Test
    public void failedFileLookupsShowTitleAndDescriptionOnly() {
        // The remote file can't be read: the callback gets no metadata.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item(1).uri),
                new IllegalArgumentException("unreadable"));
        Dialog dialog = showTrackInfo(1);
        assertEquals(item(1).title, field(dialog, "title"));
        assertNull(field(dialog, "artist"));
        assertNull(field(dialog, "album"));
        assertEquals(item(1).description, field(dialog, "description"));
        closeInfo();
        // The bundled file is missing: the fallback shows the item alone.
        item(0).uri = "missing.mp3";
        dialog = showTrackInfo(0);
        assertEquals(item(0).title, field(dialog, "title"));
        assertNull(field(dialog, "artist"));
        assertEquals(item(0).description, field(dialog, "description"));
    }

    @Test
    public void liveStreamShowsSongTitleAndStatusFromItsServer() throws IOException {
        // Fields in order: current listeners 12, online status 1, peak 30, max 100, unique 20,
        // bitrate 128, and the song title, which may contain commas.
        item(2).uri = serve("<html><body>12,1,30,100,20,128,Band, The Song</body></html>");
        Dialog dialog = showTrackInfo(2);
        // The song title is added under the item's title after a blank line.
        assertEquals(item(2).title + NL + NL + "Band, The Song", field(dialog, "title"));
        assertEquals(a.getString(R.string.metadata_status_online)
                + NL + a.getString(R.string.metadata_current_listeners, 12, 20)
                + NL + a.getString(R.string.metadata_peak_listeners, 30)
                + NL + a.getString(R.string.metadata_max_listeners, 100)
                + NL + a.getString(R.string.metadata_bitrate, 128), field(dialog, "shoutcast"));
        assertNull(field(dialog, "artist"));
    }

    @Test
    public void streamServerDownOrBadPageStillOpensDialogWithoutStatus() throws IOException {
        String uri = serve("no status here");
        // The server is stopped before the lookup, so the connection fails, no page arrives and no
        // bad page is kept.
        server.stop(0);
        server = null;
        item(2).uri = uri;
        Dialog dialog = showTrackInfo(2);
        assertEquals(item(2).title, field(dialog, "title"));
        assertNull(field(dialog, "shoutcast"));
        assertNull(a.lastBadHtml);
        closeInfo();
        // A page that is not a status line is kept as the last bad page.
        item(2).uri = serve("<html><body>no status here</body></html>");
        dialog = showTrackInfo(2);
        assertEquals(item(2).title, field(dialog, "title"));
        assertNull(field(dialog, "shoutcast"));
        assertEquals("<html><body>no status here</body></html>", a.lastBadHtml);
    }

    @Test
    public void statusLineParsing() {
        // Fields are trimmed, and everything after the sixth comma forms the title, inner commas
        // kept.
        LoadResult result = StreamStatusTask.parse(" 5, 0 ,9,50,7,64,A, B,C \n");
        assertEquals(5, result.currentListeners);
        assertEquals(0, result.onlineStatus);
        assertEquals(9, result.peakListeners);
        assertEquals(50, result.maxListeners);
        assertEquals(7, result.uniqueListeners);
        assertEquals(64, result.bitrate);
        assertEquals("A, B,C", result.getStreamTitle());
        // Markup around the line is removed, and a trailing comma gives an empty title.
        assertEquals("", StreamStatusTask.parse("<html><body>1,1,1,1,1,1,</body></html>").getStreamTitle());
        // Fewer than seven fields, a field that is not a number, or an empty page each give null.
        assertNull(StreamStatusTask.parse("1,1,1,1,1,Title"));
        assertNull(StreamStatusTask.parse("1,1,x,1,1,1,Title"));
        assertNull(StreamStatusTask.parse(""));
    }

    @Test
    public void cancellingProgressStopsTheLookup() throws Exception {
        // The server holds its answer until released, at most 5 seconds, so the lookup is still
        // running when the progress dialog is cancelled.
        CountDownLatch release = new CountDownLatch(1);
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // answer at once
            }
            byte[] body = "1,1,1,1,1,1,Late".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        item(2).uri = "http://localhost:" + server.getAddress().getPort() + "/stream";
        chooseTrackInfo(2);
        host.run();
        AsyncTask<?, ?, ?> task = a.metadataTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Cancelling must cancel the task and clear the task and item fields at once.
        progress.cancel();
        host.run();
        assertNull(a.metadataTask);
        assertNull(a.pendingItem);
        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        release.countDown();
        // Once the late answer has been handled, no info dialog may open: the newest dialog is
        // still the progress one.
        host.until(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(a.showingTrackInfo);
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void infoDialogClosesOnOkOrBackAndComesBackAfterRotation() {
        tag(item(1).uri, "Remote Artist", "Remote Album", "2001");
        Dialog dialog = showTrackInfo(1);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        assertFalse(a.showingTrackInfo);
        assertFalse(dialog.isShowing());
        dialog = showTrackInfo(1);
        dialog.onBackPressed();
        host.run();
        assertFalse(a.showingTrackInfo);
        assertFalse(dialog.isShowing());

        // The dialog is removed so the next one is built with the long description.
        closeInfo();
        StringBuilder text = new StringBuilder();
        // 200 lines make the description taller than its scroll view, so scrolling to 300 takes
        // effect.
        for (int i = 0; i < 200; i++) text.append("Line ").append(i).append(NL);
        item(1).description = text.toString();
        dialog = showTrackInfo(1);
        View scroll = dialog.findViewById(R.id.scrollview);
        scroll.scrollTo(0, 300);
        assertEquals(300, scroll.getScrollY());
        // The new instance must keep the flag that the info dialog was showing.
        controller.recreate();
        a = controller.get();
        assertTrue(a.showingTrackInfo);
        // Robolectric keeps no managed dialogs: do the platform's part, which makes dialog 2 anew.
        a.showDialog(2);
        host.run();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(item(1).title, field(dialog, "title"));
        assertEquals("2001", field(dialog, "year"));
        assertEquals(text.toString(), field(dialog, "description"));
        // The restored dialog must come back at the same scroll position.
        assertEquals(300, dialog.findViewById(R.id.scrollview).getScrollY());
    }
}
