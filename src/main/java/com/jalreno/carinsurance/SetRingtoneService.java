/*
 * Handles one intent at a time on the IntentService worker thread. onHandleIntent maps the
 * requested sound type to a public folder and a media store flag column. It then has copy write
 * the asset or download into that folder. Any media store row for that path is replaced with one
 * flagged for the type, which becomes the system default. Any exception is logged and leaves the
 * reported action at ERROR, and the broadcast is sent either way.
 */
package com.jalreno.carinsurance;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, registers the copy
 * with the media store as that kind of sound and makes it the default for the type. The result
 * goes out as a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra key and both broadcast actions are built on this prefix, so a caller must use
     * the same names, e.g. PREFIX + "AUDIO_ITEM".
     */
    private static final String PREFIX = "com.jalreno.carinsurance.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The action starts as ERROR and changes to RINGTONE_SET only after the last step
        // succeeds, so an exception at any earlier point reports failure.
        String action = PREFIX + "ERROR";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            // A missing extra gives -1, which matches no case, throws and so ends as ERROR.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1);
            String directory;
            String column;
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    directory = Environment.DIRECTORY_RINGTONES;
                    column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    directory = Environment.DIRECTORY_NOTIFICATIONS;
                    column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    directory = Environment.DIRECTORY_ALARMS;
                    column = MediaStore.Audio.AudioColumns.IS_ALARM;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // mkdirs is tried only when the folder is missing, and its failure becomes an
            // IOException and so an ERROR broadcast.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            // The copy is named after the uri's last path segment, so "sounds/bell.mp3" lands as
            // "bell.mp3". Another item with the same last segment overwrites it.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            String mimeType = copy(item, folder, file);
            // For assets, or when the server named no audio type, the type comes from the
            // extension, e.g. "bell.mp3" gives "audio/mpeg".
            if (mimeType == null) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        MimeTypeMap.getFileExtensionFromUrl(file.getName()));
            }

            // A copy set before replaces its old media store entry.
            ContentResolver resolver = getContentResolver();
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // The match is on the DATA column, using the same absolute path inserted below, so
            // rows for an earlier copy at that path go before the new insert.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?",
                    new String[]{file.getAbsolutePath()});
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE,
                    item.title != null && item.title.length() > 0 ? item.title : file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // All four flags are cleared and then only the chosen column is set true, so the row
            // counts as one kind of sound and not as music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            values.put(column, true);
            Uri uri = resolver.insert(table, values);
            if (uri == null) {
                throw new IOException("Media store refused " + file);
            }
            // The default is pointed at the uri just inserted. This is the last step that can
            // throw before the action turns to RINGTONE_SET.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = PREFIX + "RINGTONE_SET";
        } catch (Exception e) {
            Log.e("SetRingtoneService", "Unable to set sound", e);
        }
        Intent result = new Intent(action);
        // The result carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
        // match it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Bundled assets are read from the folder before their name, other tracks are downloaded
     * from their uri. Returns the server's content type when it names one.
     */
    private String copy(AudioItem item, String folder, File file) throws IOException {
        InputStream in;
        HttpURLConnection connection = null;
        String mimeType = null;
        if (item.isAsset()) {
            String name = item.uri;
            // With a non-empty folder the asset path is folder/uri, e.g. folder "tones" and uri
            // "a.mp3" open "tones/a.mp3".
            if (folder != null && !"".equals(folder)) {
                name = folder + "/" + name;
            }
            in = getAssets().open(name);
        } else {
            // The cast fails for a URL whose connection isn't HTTP. That exception reaches
            // onHandleIntent and ends as ERROR.
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // This throw happens before the try below, whose finally would otherwise
                // disconnect, so the connection is closed here.
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && contentType.startsWith("audio/")) {
                // Parameters are dropped, so "audio/mpeg; charset=x" gives "audio/mpeg". A
                // non-audio type is ignored and the extension decides later.
                mimeType = contentType.split(";")[0].trim();
            }
            in = connection.getInputStream();
        }
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            // A partly written file is removed so no broken copy stays in the public folder; the
            // exception still propagates.
            file.delete();
            throw e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return mimeType;
    }
}
