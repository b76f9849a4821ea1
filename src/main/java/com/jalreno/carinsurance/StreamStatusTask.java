package com.jalreno.carinsurance;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Asks a live stream's server for its Shoutcast-style status page, "/7.html" on the stream's
 * scheme, host and port. Its body is one line: current listeners, status (1 up, 0 down), peak,
 * max, unique listeners, bitrate, song title (which may hold commas), maybe wrapped in tags.
 * On failure the listener gets onLoadStatus (-1 unreadable page, -3 unreachable server) and
 * then the empty result, so the dialog still opens.
 */
class StreamStatusTask extends TrackInfoTask<String, LoadResult> {
    static final int ERROR_BAD_PAGE = -1;
    static final int ERROR_UNREACHABLE = -3;
    private static final int TIMEOUT_MILLIS = 5000;
    // A status page is one short line; a server that streams audio instead is not read on.
    private static final int MAX_CHARS = 4096;

    private final ItemLoader.LoadListener listener;
    private String html;
    private int errCode;

    StreamStatusTask(ItemLoader.LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URI stream = new URI(uris[0]);
            URL url = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast servers send the status page to browsers and the stream to others.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            StringBuilder page = new StringBuilder();
            try (Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                char[] buffer = new char[1024];
                int count;
                while (page.length() < MAX_CHARS && (count = in.read(buffer)) != -1) {
                    page.append(buffer, 0, count);
                }
            }
            html = page.toString();
        } catch (IOException | URISyntaxException | IllegalArgumentException e) {
            errCode = ERROR_UNREACHABLE;
            return LoadResult.empty();
        } finally {
            if (connection != null) connection.disconnect();
        }
        LoadResult result = parse(html);
        if (result == null) {
            errCode = ERROR_BAD_PAGE;
            return LoadResult.empty();
        }
        return result;
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (errCode != 0) listener.onLoadStatus(html, errCode);
        listener.onLoadResult(result);
    }

    /** The status line's values, or null when the page does not hold them. */
    static LoadResult parse(String page) {
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) return null;
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(values[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new LoadResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                values[6].trim());
    }
}
