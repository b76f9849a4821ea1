/*
 * Checks, through the Audio564345 screen's context and options menus, that a playlist track can
 * become the ringtone, notification sound or alarm, and that sharing starts an ACTION_SEND with
 * the right text. setUp installs MediaStoreHost as the media store, mounts external storage,
 * starts the screen and waits for its three playlist items. It then records every SET or ERROR
 * local broadcast in results. Each test toggles the write-settings app-op and the storage
 * permission and answers the dialogs and callbacks the screen raises, in that order: settings
 * first, then storage. It calls host.run() so background work has finished before it asserts.
 */
package com.jalreno.carinsurance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Issue 7: setting a track as a system sound, and sharing, through the screen's menus. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
    /**
     * Action names of the two local broadcasts the receiver in setUp collects into results.
     */
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String SET = "com.jalreno.carinsurance.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.jalreno.carinsurance.SetRingtoneService.ERROR";

    /** The device's media store, as far as setting a sound needs it: rows and their MIME type. */
    public static class MediaStoreHost extends ContentProvider {
        /**
         * Rows in insert order; the id handed out for rows.get(i) is i + 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        /**
         * Maps a 1-based id back to its row, so .../1 gives rows.get(0); an id of 0 or past the
         * end throws IndexOutOfBoundsException.
         */
        ContentValues row(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override public boolean onCreate() { return true; }
        /**
         * Query, delete and update do nothing: the tests read rows directly, and only insert and
         * getType are used by the code under test.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        /**
         * Answers with the MIME type stored in the row, so a Uri without a row throws rather than
         * returning null.
         */
        @Override public String getType(Uri uri) { return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The size after the add is the new row's 1-based id, matching row().
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private Host host;
    private MediaStoreHost media;
    private Audio564345 activity;
    private HttpServer server;
    /**
     * Broadcast actions in arrival order, compared whole, such as [SET, SET, SET].
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        // Registering under the "media" authority, which MediaStore uris use, sends the app's
        // inserts and type lookups to this provider.
        media = Robolectric.setupContentProvider(MediaStoreHost.class, "media");
        // Storage checks pass by default; one test unmounts it to see the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Audio564345.class,
                new Intent(host.app, Audio564345.class)).setup().get();
        // The playlist loads after setup; the tests use indexes 0 to 2, so they wait until index 2
        // is valid.
        host.until(() -> playlist() != null && playlist().isValidIndex(2));
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(ERROR);
        // An intent matches a filter only if every one of its categories is in the filter, so
        // broadcasts that carry DEFAULT still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Only tests that serve HTTP create a server; stop(0) closes it without waiting.
        if (server != null) server.stop(0);
    }

    private Playlist playlist() {
        // Private field read by reflection; null until the screen has loaded its playlist.
        return ReflectionHelpers.getField(activity, "playlist");
    }

    /**
     * The item id is the playlist index and the group id picks the action, as the screen's context
     * menu would pass them; the result says whether the screen handled it.
     */
    private boolean context(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return activity.onContextItemSelected(item);
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this app's uid, which is what the screen's check for
     * permission to change system settings reads.
     */
    private void writeSettings(boolean allowed) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void answerStorage(boolean granted) {
        // The shadow's grant is changed before the callback so any check the screen makes inside
        // it agrees with the answer.
        if (granted) shadowOf(host.app).grantPermissions(WRITE);
        else shadowOf(host.app).denyPermissions(WRITE);
        // Replays the code of the screen's last permission request; it throws NullPointerException
        // if the screen asked for none.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(code, new String[]{WRITE}, new int[]{granted
                ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        host.run();
    }

    /**
     * The newest dialog must be an AlertDialog; host.run() lets the work the button starts finish.
     */
    private void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.run();
    }

    /** The sound now set for the type: its media store row, whose file lies in the folder. */
    private File assertDefault(int type, String folder, String name) {
        // Null when nothing was set, in which case row() below throws.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        assertTrue(file.isFile());
        ContentValues row = media.row(uri);
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        // The type check is loose because the MIME type recorded for the copy depends on the app's
        // lookup.
        assertTrue(row.getAsString(MediaStore.MediaColumns.MIME_TYPE).startsWith("audio/"));
        return file;
    }

    private String shared() {
        // Takes the next started activity off the shadow's queue, so each share is read once.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private int pending() {
        // As the tests use it, -1 means no permission request is waiting.
        return ReflectionHelpers.<Integer>getField(activity, "pendingPermissionType");
    }

    @Test
    public void bundledTrackBecomesRingtoneNotificationAndAlarm() throws Exception {
        // Write-settings is refused first, so the ringtone choice shows an explanation whose
        // positive button opens the system settings screen for a result.
        writeSettings(false);
        assertTrue(context(1, 0));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        writeSettings(true);
        // The grant is made before the result arrives, so the screen moves on to asking for
        // storage.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        answerStorage(true);
        // Up to 65536 bytes of the bundled sample are read; the byte count must equal the length
        // of the copied file.
        byte[] asset = new byte[1 << 16];
        int size = host.app.getAssets().open("Audio564345/sample.mp3").read(asset);
        File ringtone = assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                "sample.mp3");
        assertEquals(size, ringtone.length());
        // Row 0 is the first insert, the ringtone.
        assertTrue(media.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));

        // With both grants in place the other sounds are set at once.
        context(2, 0);
        context(3, 0);
        // Both requests run in the background; one run settles both.
        host.run();
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                "sample.mp3");
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "sample.mp3");
        // Row 2 is the third insert, the alarm, flagged only as an alarm.
        assertTrue(media.rows.get(2).getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertFalse(media.rows.get(2).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // One SET per sound set, none as ERROR.
        assertEquals(List.of(SET, SET, SET), results);
    }

    @Test
    public void remoteTrackIsDownloadedAndFailedDownloadSetsNothing() throws Exception {
        byte[] body = "ID3 remote audio bytes".getBytes("UTF-8");
        // Port 0 lets the system choose a free port, read back below.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/remote.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The Content-Length is fixed to the body size before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        playlist().getItem(1).uri = base + "/remote.mp3";
        writeSettings(true);
        shadowOf(host.app).grantPermissions(WRITE);
        // The saved file is named after the uri's last path segment, remote.mp3.
        context(2, 1);
        host.run();
        File file = assertDefault(RingtoneManager.TYPE_NOTIFICATION,
                Environment.DIRECTORY_NOTIFICATIONS, "remote.mp3");
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));

        // No context covers this path, so the server answers 404; nothing may be saved or set, and
        // an ERROR broadcast follows the earlier SET.
        playlist().getItem(1).uri = base + "/missing.mp3";
        context(3, 1);
        host.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_ALARMS), "missing.mp3").exists());
        assertEquals(List.of(SET, ERROR), results);
    }

    @Test
    public void liveStreamNoPhoneAndNoStorageAreRefusedWithToasts() {
        // Both grants are in place, so each refusal below comes from the track or the device
        // alone.
        writeSettings(true);
        shadowOf(host.app).grantPermissions(WRITE);
        // Index 2 is the live stream, which can't be saved as a file.
        context(2, 2);
        assertEquals("A live stream can't be set as notification sound",
                ShadowToast.getTextOfLatestToast());

        // A phone type of NONE makes the ringtone choice refuse at once.
        shadowOf(host.app.getSystemService(TelephonyManager.class))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        context(1, 0);
        assertEquals("This device has no phone for a ringtone", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        context(3, 0);
        assertEquals("No storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        // Runs any queued work to show that none of the three refusals started a save.
        host.run();
        assertTrue(results.isEmpty());
        assertTrue(media.rows.isEmpty());
    }

    @Test
    public void deniedOrCancelledRequestsSetNothingAndClearThePendingRequest() {
        writeSettings(false);
        context(2, 0);
        // Cancelling the explanation must clear the pending request too.
        ShadowDialog.getLatestDialog().cancel();
        host.run();
        assertEquals(-1, pending());
        writeSettings(true);
        // A settings result with no pending request must not go on to ask for storage.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        writeSettings(false);
        context(3, 0);
        // Declining the explanation clears the request.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(-1, pending());

        context(3, 0);
        click(DialogInterface.BUTTON_POSITIVE);
        // Coming back from settings with RESULT_CANCELED also clears it.
        activity.onActivityResult(50, Activity.RESULT_CANCELED, null);
        assertEquals(-1, pending());

        writeSettings(true);
        // With settings allowed, the ringtone choice goes straight to the storage request, which
        // stays pending until answered.
        context(1, 0);
        assertEquals(1, pending());
        answerStorage(false);
        assertEquals(-1, pending());
        assertTrue(results.isEmpty());
        assertTrue(media.rows.isEmpty());
    }

    @Test
    public void optionsShareTellsWhatPlaysThenCurrentTrackThenAppLink() {
        RoboMenuItem share = new RoboMenuItem(R.id.share);
        // Before anything has played, the text names the app's store link.
        assertTrue(activity.onOptionsItemSelected(share));
        assertEquals("Listening to https://play.google.com/store/apps/details?id="
                + "com.jalreno.carinsurance#Audio564345", shared());

        String uri = playlist().getItem(1).uri;
        activity.onPlaylistItemClicked(1);
        // Sharing while the remote track is prepared gives what plays, with the track's uri at the
        // end.
        host.until(() -> host.service(AudioService.class).isPrepared());
        activity.onOptionsItemSelected(share);
        String playing = shared();
        assertTrue(playing, playing.startsWith("Listening to ") && playing.endsWith(" " + uri));
        assertTrue(playing, playing.contains("Remote track"));

        // After stop the screen has no prepared track, so the text falls back to the current
        // item's title and uri.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.until(() -> !host.service(AudioService.class).isPrepared());
        activity.onOptionsItemSelected(share);
        assertEquals("Listening to Remote track " + uri, shared());
    }

    @Test
    public void contextShareGivesTitleDetailsAndShareableUri() {
        AudioItem item = playlist().getItem(1);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "1999";
        // The details are joined with ", " inside parentheses before the uri.
        assertTrue(context(4, 1));
        assertEquals("Listening to Remote track (Artist, Album, 1999) " + item.uri, shared());

        item.artist = null;
        // A null field is left out, not shown as empty.
        context(4, 1);
        assertEquals("Listening to Remote track (Album, 1999) " + item.uri, shared());

        // The bundled item's share text holds its title only, with no uri.
        context(4, 0);
        assertEquals("Listening to Sample", shared());
    }
}
