/*
 * Runs as a started service: each start command that is not a cancel adds its source URI to the
 * queued set, raises a main-thread counter and hands the request to a single-thread executor, so
 * downloads run one after another. The worker streams the HTTP body into the target file, checks
 * the shared cancelled set before every read, and broadcasts each stage with the request's extras
 * copied in. When a download ends, the worker posts back to the main looper to lower the counter
 * and stop the service once it reaches zero.
 */
package com.jalreno.carinsurance;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on its own worker thread, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the
 * request's extras. The CANCEL action stops the queued or running download of FROM_URI.
 */
public class FileDownloader extends Service {

    private static final String PREFIX = "com.sampleapps.carinsurance.";
    /**
     * The minimum number of bytes between PROGRESS broadcasts, 65536. A 1 MiB body read in full
     * 8192-byte chunks gives 16 reports in the loop (at 8192, 73728, …) and then the final one.
     */
    private static final long PROGRESS_STEP = 64 * 1024;

    /**
     * Both sets are keyed by URI alone, so two pending requests for the same URI share one entry,
     * and the first of them to finish removes it from both sets.
     */
    private final Set<String> queued = ConcurrentHashMap.newKeySet();
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    /**
     * Carries the end of each download back to the main thread, where active is read and written,
     * so the counter is only touched on one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ExecutorService worker;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Requests not finished yet, counted on the main thread; the service stops at zero.
     */
    private int active;

    @Override
    public void onCreate() {
        super.onCreate();
        // A single thread makes the requests run strictly in the order they were started.
        worker = Executors.newSingleThreadExecutor();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            // A cancel only marks a URI that is still queued or running; a cancel for any other
            // URI, or with none, stops the service only when nothing is pending.
            if (uri != null && queued.contains(uri)) {
                cancelled.add(uri);
            } else if (active == 0) {
                stopSelf();
            }
        } else if (uri != null && uri.length() > 0) {
            // Queued before execute, so a cancel that arrives while the request still waits in the
            // executor is recorded and seen by download().
            queued.add(uri);
            active += 1;
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    // Posted after download() returns, so every broadcast of this request has been
                    // sent before the counter can drop to zero.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            active -= 1;
                            if (active == 0) {
                                stopSelf();
                            }
                        }
                    });
                }
            });
        }
        // The system does not recreate the service after killing it, so onStartCommand never sees
        // the null intent that a sticky restart would pass.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Interrupts the running download, and queued tasks that have not started are never run.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void download(Intent request) {
        String uri = request.getStringExtra(PREFIX + "extra.FROM_URI");
        File file = new File(request.getStringExtra(PREFIX + "extra.TO_PATH"));
        // Checked once before connecting, so a request cancelled while it waited skips the network
        // entirely and goes straight to CANCELLED.
        boolean stopped = cancelled.contains(uri);
        HttpURLConnection connection = null;
        try {
            if (!stopped) {
                send(reply(request, "DOWNLOADING"));
                connection = (HttpURLConnection) new URL(uri).openConnection();
                String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                int code = connection.getResponseCode();
                // Dividing by 100 accepts every 2xx code, such as 206; a 304 or 404 throws and
                // ends in ERROR.
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                // A refused type (an HTML error or login page) is not stored as audio.
                String type = connection.getContentType();
                ArrayList<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
                if (type != null && refused != null) {
                    for (String mime : refused) {
                        // Each refused entry is matched as a prefix of the lowercased type, so
                        // "text/html" refuses "text/html; charset=utf-8"; an entry with capitals
                        // never matches.
                        if (type.toLowerCase(Locale.US).startsWith(mime)) {
                            throw new IOException("Unacceptable content type " + type);
                        }
                    }
                }
                // This is -1 when the server sends no length, and receivers then get -1 as
                // TOTAL_BYTES.
                long total = connection.getContentLengthLong();
                long done = 0;
                long reported = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Because the cancel flag is read before each read, a cancel stops the copy
                    // within one chunk and leaves stopped true for the cleanup below.
                    while (!(stopped = cancelled.contains(uri)) && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        done += count;
                        // With reported still 0, the first chunk is always reported, so receivers
                        // see progress at once.
                        if (reported == 0 || done - reported >= PROGRESS_STEP) {
                            reported = done;
                            sendProgress(request, done, total);
                        }
                    }
                }
                if (!stopped) {
                    // A final PROGRESS with the full count is sent even when the last step was
                    // smaller than PROGRESS_STEP.
                    sendProgress(request, done, total);
                    send(reply(request, "DOWNLOADED"));
                }
            }
            if (stopped) {
                // The partial file is removed, so a cancelled download leaves nothing at TO_PATH.
                file.delete();
                send(reply(request, "CANCELLED"));
            }
        } catch (IOException | RuntimeException e) {
            file.delete();
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            send(reply(request, "ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Clearing both sets lets a later request for the same URI start fresh; a cancel that
            // arrives after this point is no longer matched.
            queued.remove(uri);
            cancelled.remove(uri);
        }
    }

    private Intent reply(Intent request, String what) {
        // Action names are PREFIX plus "FileDownloader.broadcast." plus the stage, for example the
        // stage DOWNLOADED.
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so receivers can tell requests apart by FROM_URI
        // or by any extra the sender added.
        intent.putExtras(request);
        return intent;
    }

    private void sendProgress(Intent request, long done, long total) {
        send(reply(request, "PROGRESS")
                .putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
    }

    private void send(Intent intent) {
        // The broadcast stays inside the app's process; receivers must register with
        // LocalBroadcastManager.
        localBroadcastManager.sendBroadcast(intent);
    }
}
