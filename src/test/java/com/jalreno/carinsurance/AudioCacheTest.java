/*
 * Runs the screen, AudioCacheService, AudioService and FileDownloader together under Robolectric
 * against a local HTTP server. Each test calls open(), points playlist rows at the server and
 * picks context menu entries by group and row. It then calls host.until with a condition on cache
 * state, files, broadcasts or the player. /slow paths hold back half their body until gate opens,
 * so a download can be seen mid-way. After each test the server stops, the gate opens and the
 * static registrations of the three cache file names are cleared.
 */
package com.jalreno.carinsurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of the cache service's actions, extras and broadcasts as the tests send and filter
     * them, e.g. P + "AudioCache.action.DOWNLOAD".
     */
    private static final String P = "com.sampleapps.carinsurance.";
    /**
     * Every response declares and writes exactly SIZE bytes in two halves, so a finished download
     * is 100000 bytes long.
     */
    private static final int SIZE = 100000;
    /**
     * Opened once, by a test or by stop, to let every held /slow response write its second half. A
     * held response gives up waiting after ten seconds.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * The last dotted segment of each cache broadcast received after open, e.g. "SAVED", in
     * arrival order.
     */
    private final List<String> heard = new ArrayList<>();
    private HttpServer server;
    private Host host;
    private ActivityController<Audio564345> screen;
    private AudioCacheService acs;
    private AudioService audio;

    @Before
    public void serve() throws Exception {
        // Serves SIZE bytes: audio/mpeg, or text/html for *.html; /slow* waits at half way for the gate.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A pooled executor lets other requests be served while a /slow response is held at the
        // gate.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            ex.sendResponseHeaders(200, SIZE);
            // Write failures are swallowed, so a client that hangs up mid-body ends the exchange
            // without an error.
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[SIZE / 2]);
                out.flush();
                if (path.startsWith("/slow")) {
                    gate.await(10, TimeUnit.SECONDS);
                }
                out.write(new byte[SIZE / 2]);
            } catch (Exception ignore) {
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
        // Opening the gate lets a handler still held at it finish instead of waiting out its ten
        // seconds.
        gate.countDown();
        for (String name : new String[] {"audio_cache.dat", "Audio564345_cache.dat", "other.dat"}) {
            // These registrations are static and would otherwise carry a loaded cache into the
            // next test.
            AudioCacheService.registerCache(name, null);
        }
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private void open() {
        host = new Host();
        acs = host.service(AudioCacheService.class);
        audio = host.service(AudioService.class);
        screen = Robolectric.buildActivity(Audio564345.class).setup();
        host.run();
        // The receiver is registered only after setup and host.run, so broadcasts sent while
        // opening are not in heard.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the part after the last dot, so P + "AudioCache.broadcast.SAVED" is stored
                // as "SAVED".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter("ALREADY_IN_CACHE", "DELETED", "SAVED"));
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        // The filter lists CATEGORY_DEFAULT so broadcasts carrying that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        return filter;
    }

    /** Points playlist row i at the test server and returns its uri. */
    private String row(int i, String path) {
        audio.getPlaylist().getItem(i).uri = url(path);
        return url(path);
    }

    private void menu(int group, int row) {
        // The row becomes the item id and the group is set separately. In these tests group 12
        // starts a download, 11 a download with playback, 13 a cancel, 19 a delete and 18 a
        // position reset.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.get().onContextItemSelected(item);
    }

    private CacheItem.Status state(String key) {
        return acs.getItem(key).state;
    }

    private AudioCacheMap read(String name) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        try (FileInputStream in = host.app.openFileInput(name)) {
            map.read(in);
        }
        return map;
    }

    @Test
    public void openingTheScreenLoadsTheCacheFileAndMergesTheOldOne() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // One entry is written under the current cache name and one under the older name, so
        // loading must merge both.
        String[][] files = {{"audio_cache.dat", "http://a/1.mp3"}, {"Audio564345_cache.dat", "http://a/2.mp3"}};
        for (String[] file : files) {
            AudioCacheMap map = new AudioCacheMap(10, null);
            map.setFilename(file[1], "x.mp3");
            map.setDownloaded(file[1], true);
            try (FileOutputStream out = app.openFileOutput(file[0], 0)) {
                map.write(out);
            }
        }
        open();
        assertEquals("audio_cache.dat", acs.currentFilename);
        assertTrue(acs.isItemSaved("http://a/1.mp3"));
        assertTrue(acs.isItemSaved("http://a/2.mp3"));
        assertEquals("x.mp3", acs.getItemFilename("http://a/2.mp3"));
        // The old file's removal is awaited with host.until rather than checked at once. Once it
        // is gone, isNotFound must report it.
        host.until(() -> !app.getFileStreamPath("Audio564345_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(app, "Audio564345_cache.dat"));
    }

    @Test
    public void downloadShowsProgressThenLandsInTheCache() throws Exception {
        open();
        // The slow path stops at half, so progress above zero and DOWNLOADING can be checked
        // before the gate opens.
        String uri = row(1, "/slow.mp3");
        menu(12, 1);
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        host.until(() -> {
            Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        assertEquals(CacheItem.Status.DOWNLOADING, state(uri));
        gate.countDown();
        host.until(() -> acs.isItemSaved(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, state(uri));
        File file = new File(acs.getItemPath(uri));
        // The finished file sits directly in the cache directory and holds all SIZE bytes.
        assertEquals(new File(acs.getCacheDirectory()), file.getParentFile());
        assertEquals(SIZE, file.length());
        // a second request, as a DOWNLOAD intent, finds the file
        host.app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri));
        host.run();
        // A request for a file already present answers ALREADY_IN_CACHE, leaves the item READY and
        // ends the foreground state.
        assertEquals("ALREADY_IN_CACHE", heard.get(heard.size() - 1));
        assertEquals(CacheItem.Status.READY, state(uri));
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void refusedOrFailedDownloadsEndInErrorAndOfflineStartsNothing() throws Exception {
        open();
        // The server answers this path as text/html. The download must end in ERROR and leave no
        // file behind.
        String html = row(1, "/page.html");
        menu(12, 1);
        host.until(() -> state(html) == CacheItem.Status.ERROR);
        assertFalse(new File(acs.getItemPath(html)).exists());
        int port;
        // A port is bound and then freed, so nothing listens there and the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String gone = "http://localhost:" + port + "/x.mp3";
        audio.getPlaylist().getItem(1).uri = gone;
        menu(12, 1);
        host.until(() -> state(gone) == CacheItem.Status.ERROR);
        assertFalse(acs.isDownloadPending(gone));
        assertTrue(shadowOf(acs).isForegroundStopped());

        // With no active network the menu entry starts no service and the item stays unavailable.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String off = row(1, "/off.mp3");
        menu(12, 1);
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertFalse(acs.isItemAvailable(off));
    }

    @Test
    public void downloadAndPlayStartsTheTrackOnceCached() {
        open();
        String uri = row(1, "/remote.mp3");
        menu(11, 1);
        host.until(() -> audio.isPlaying());
        assertTrue(acs.isItemSaved(uri));
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void cancelStopsRunningAndQueuedDownloadsAndDeleteRemovesTheFile() {
        open();
        String running = row(1, "/slow.mp3");
        // The query makes this a different cache key from the plain /remote.mp3 used later in the
        // test.
        String queued = row(2, "/remote.mp3?q");
        menu(12, 1);
        // Requested while the slow download runs, so it waits as QUEUED.
        acs.requestDownload(queued);
        host.until(() -> state(running) == CacheItem.Status.DOWNLOADING);
        assertEquals(CacheItem.Status.QUEUED, state(queued));
        // The queued row is cancelled before the running one; both must end CANCELLED with no
        // file.
        menu(13, 2);
        menu(13, 1);
        host.run(); // the CANCEL intents reach the downloader before the slow answer goes on
        gate.countDown();
        host.until(() -> state(running) == CacheItem.Status.CANCELLED && state(queued) == CacheItem.Status.CANCELLED);
        assertFalse(new File(acs.getItemPath(running)).exists());
        assertFalse(new File(acs.getItemPath(queued)).exists());

        String uri = row(1, "/remote.mp3");
        menu(12, 1);
        host.until(() -> acs.isItemSaved(uri));
        String path = acs.getItemPath(uri);
        menu(19, 1);
        host.until(() -> heard.contains("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(acs.isItemSaved(uri));
        // After a delete the item is no longer saved and its status is back to READY.
        assertEquals(CacheItem.Status.READY, state(uri));
    }

    @Test
    public void clearPositionResetsTheItemAndRewindsThePlayingTrack() {
        open();
        // Row 0 is started first so that resetting row 1 can be compared with resetting the
        // playing track.
        menu(14, 0);
        host.run();
        String playing = audio.getPlaylist().getItemUri(0);
        String other = audio.getPlaylist().getItemUri(1);
        audio.seekTo(1200);
        acs.setItemStatusAt(playing, 1200, CacheItem.Status.PLAYING);
        acs.setItemStatusAt(other, 800, CacheItem.Status.STOPPED);
        menu(18, 1);
        host.run();
        assertEquals(0, acs.getItem(other).position);
        // Resetting another row must not move the player, which is still at 1200 or later.
        assertTrue(audio.getPosition() >= 1200);
        menu(18, 0);
        host.run();
        assertEquals(0, acs.getItem(playing).position);
        assertTrue(audio.getPosition() < 1200);
    }

    @Test
    public void cacheIsSavedWhenDownloadsEndAndLoadedByTheNextService() throws Exception {
        open();
        String one = row(1, "/slow.mp3");
        // This uri is requested directly, not through a playlist row, so it downloads while row 1
        // is held.
        String two = url("/remote.mp3?2");
        acs.requestDownload(two);
        menu(12, 1);
        host.until(() -> acs.isItemSaved(two));
        // one download is still pending: no save, the notification stays
        assertFalse(shadowOf(acs).isForegroundStopped());
        assertFalse(host.app.getFileStreamPath("audio_cache.dat").exists());
        gate.countDown();
        host.until(() -> heard.contains("SAVED"));
        assertTrue(shadowOf(acs).isForegroundStopped());
        // The file on disk, not only the service's map, must show the slow download as done.
        assertTrue(read("audio_cache.dat").isDownloaded(one));

        // A position set in memory reaches the file only through the SAVE_CACHE intent.
        acs.setPlaybackPosition(one, 700);
        host.app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.run();
        assertEquals(700, read("audio_cache.dat").getItem(one).position);

        // Screen and service are torn down and the registration cleared, so the next open must
        // read audio_cache.dat from disk.
        screen.pause().stop().destroy();
        acs.onDestroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        open();
        assertTrue(acs.isItemSaved(one));
        assertEquals(700, acs.getItem(one).position);
    }

    @Test
    public void anotherCacheFileCanBeLoadedAgain() throws Exception {
        open();
        Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "other.dat");
        // The same LOAD_CACHE intent runs twice with the file rewritten in between. Each run must
        // pick up the file's current entry.
        for (String uri : new String[] {"http://a/1.mp3", "http://a/2.mp3"}) {
            AudioCacheMap map = new AudioCacheMap(10, null);
            map.setDownloaded(uri, true);
            try (FileOutputStream out = host.app.openFileOutput("other.dat", 0)) {
                map.write(out);
            }
            host.app.startService(load);
            host.run();
            assertTrue(AudioCacheService.getCache("other.dat").isDownloaded(uri));
        }
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereAndPlays() throws Exception {
        open();
        String uri = url("/remote.mp3");
        Intent play = new Intent("com.jalreno.carinsurance.audio.action.PLAY", null, host.app, AudioService.class);
        ArrayList<String> refused = new ArrayList<>();
        refused.add("text/html");
        new File(acs.getCacheDirectory()).mkdirs();
        // FileDownloader is started directly with another cache file name and an autoplay intent.
        // The download is recorded in other.dat, not in the screen's cache.
        host.app.startService(new Intent(host.app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.TO_PATH", acs.getCacheDirectory() + "/other.mp3")
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.dat")
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(host.app, 1, play, 0))
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", refused));
        host.until(() -> audio.isPlaying());
        AudioCacheMap other = read("other.dat");
        assertTrue(other.isDownloaded(uri));
        assertEquals("other.mp3", other.getFilename(uri));
        assertFalse(acs.isItemAvailable(uri));
    }

    @Test
    public void cacheSyncFollowsFilesAndThePlayer() throws Exception {
        // Storage is reported mounted so the sync runs on files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        menu(14, 0);
        host.run();
        String playing = audio.getPlaylist().getItemUri(0);
        String gone = row(1, "/gone.mp3");
        String stale = row(2, "/stale.mp3");
        // gone is marked downloaded under a file name that has no file on disk. stale is marked
        // PLAYING though the player is on row 0.
        acs.setItemDownloaded(gone, true);
        acs.cache.setFilename(gone, "gone.mp3");
        acs.setItemStatus(stale, CacheItem.Status.PLAYING);
        // Stopping and restarting the screen triggers the sync. stale drops to STOPPED, the real
        // track stays PLAYING and gone is no longer saved.
        screen.stop().start();
        host.until(() -> state(stale) == CacheItem.Status.STOPPED);
        assertEquals(CacheItem.Status.PLAYING, state(playing));
        assertFalse(acs.isItemSaved(gone));
    }
}
