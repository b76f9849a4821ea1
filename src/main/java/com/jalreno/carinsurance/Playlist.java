/*
 * Models a playlist as a list of AudioItem plus a current index. next and previous walk a play
 * order that is either the list order or a stored permutation, depending on the shuffle mode, and
 * the repeat mode decides what happens at either end. PlaylistExpander gathers tracks from
 * parallel string arrays, optionally fetching .m3u files over HTTP and splicing in their entries,
 * and build() then copies its settings into a new Playlist. PlaylistLoader writes a Playlist's
 * fields and items as one JSON object into a private app file and reads it back; the constructor
 * that takes a loader rebuilds the object from that parsed JSON. Both helpers keep a volatile
 * state that another thread can set to CANCELLED to stop their work between steps.
 */
package com.jalreno.carinsurance;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, a shuffle order and the shuffle and repeat
 * modes. Built from the track arrays by PlaylistExpander, and saved and loaded by PlaylistLoader.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { AUTOMATIC }

    /** MANUAL is a user's skip; COMPLETED is the player moving on when a track ends. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String folder;
    public String title;
    public String source;
    public int version;
    public String name;
    public String metadata;
    public String extras;
    public String options;
    public String attributes;
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public UpdateMode updateMode;
    /**
     * A permutation of item indices used only while shuffling. order() rebuilds it whenever it is
     * null or its size no longer matches items.
     */
    public ArrayList<Integer> shuffleOrder;
    public List<AudioItem> items = new ArrayList<>();
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 means no current track. setCurrentIndex turns an out-of-range value into -1.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /** The playlist the loader read. */
    public Playlist(PlaylistLoader loader, Context context) {
        // Reads the loader's already-parsed JSON. If data is null this throws
        // NullPointerException, and load() catches that as FAILED.
        JSONObject o = loader.data;
        id = str(o, "id");
        folder = str(o, "folder");
        title = str(o, "title");
        source = str(o, "source");
        version = o.optInt("version");
        name = str(o, "name");
        metadata = str(o, "metadata");
        extras = str(o, "extras");
        options = str(o, "options");
        attributes = str(o, "attributes");
        ownerClassName = str(o, "ownerClassName");
        // valueOf throws IllegalArgumentException on an unknown name; load() treats that as a
        // failed file.
        shuffleMode = ShuffleMode.valueOf(o.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(o.optString("repeatMode", RepeatMode.OFF.name()));
        String update = str(o, "updateMode");
        // A missing key or a JSON null gives null here, just as save() writes a null updateMode.
        updateMode = update != null ? UpdateMode.valueOf(update) : null;
        JSONArray list = o.optJSONArray("items");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject t = list.optJSONObject(i);
            // A missing trackType gives "" through optString, and valueOf("") throws
            // IllegalArgumentException, unlike the lenient parse used by setTracks.
            AudioItem item = new AudioItem(str(t, "uri"), str(t, "title"), str(t, "description"),
                    AudioItem.TrackType.valueOf(t.optString("trackType")));
            item.artist = str(t, "artist");
            item.album = str(t, "album");
            item.year = str(t, "year");
            items.add(item);
        }
        JSONArray order = o.optJSONArray("shuffleOrder");
        if (order != null) {
            shuffleOrder = new ArrayList<>();
            // optInt turns a non-numeric entry into 0.
            for (int i = 0; i < order.length(); i++) shuffleOrder.add(order.optInt(i));
        }
        // Set only after the items are loaded, so the saved index is checked against them; for
        // example, 5 with three items becomes -1.
        setCurrentIndex(o.optInt("currentIndex", -1));
    }

    /**
     * Returns null for a missing key or a JSON null, otherwise the value as a string. Because
     * org.json drops a key put with null, null fields stay null across a save and a load.
     */
    private static String str(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }

    /** True when the activity's track types include a playlist file to expand. */
    static boolean isExpandable(Context context) {
        // Reads the activity's track-type resource array and reports whether any entry parses to
        // PLAYLIST.
        for (String type : context.getResources().getStringArray(R.array.Audio564345_track_types)) {
            if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.PLAYLIST) return true;
        }
        return false;
    }

    /** Nothing to check: each playlist keeps its own index and shuffle order valid. */
    static void verify() {
    }

    public int size() {
        return items.size();
    }

    /** The same playlist identity; the contents may differ. */
    public boolean isSame(Playlist other) {
        // A playlist with a null id is never the same as any other, including another one with a
        // null id.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        // With three items, setCurrentIndex(3) or setCurrentIndex(-5) both leave -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // When no track is current this is false even for index -1.
        return currentIndex != -1 && index == currentIndex;
    }

    /** A new random order over all items. */
    public void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) shuffleOrder.add(i);
        // Uses Collections.shuffle's default random source, so each call gives a new order.
        Collections.shuffle(shuffleOrder);
    }

    /** Play order: the shuffle order when shuffling, else the list order. */
    private List<Integer> order() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            // Outside shuffle mode, a fresh identity order is built on every call.
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) order.add(i);
            return order;
        }
        // A stored order whose size differs from the item count, for example after items changed,
        // is replaced by a new shuffle.
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) shuffle();
        return shuffleOrder;
    }

    /**
     * Moves to the next track in play order. When a track ends, ONE_TRACK repeats it; past the
     * last track ALL_TRACKS starts again, and OFF ends playback (no current track) or, for a
     * manual skip, stays on the last track.
     */
    public void next(AdvanceReason reason) {
        if (items.isEmpty()) return;
        // On completion, ONE_TRACK keeps the current index; a manual skip still moves on.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) return;
        List<Integer> order = order();
        // With no current track, indexOf gives -1, so position becomes 0 and playback starts at
        // the first track in play order.
        int position = order.indexOf(currentIndex) + 1;
        if (position < order.size()) {
            currentIndex = order.get(position);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(0);
        } else if (reason != AdvanceReason.MANUAL) {
            currentIndex = -1;
        }
    }

    /** Moves back in play order; before the first track ALL_TRACKS goes to the last. */
    public void previous() {
        if (items.isEmpty()) return;
        List<Integer> order = order();
        // With no current track, indexOf gives -1, so position is -2 and the else branch chooses
        // the first track, or the last under ALL_TRACKS.
        int position = order.indexOf(currentIndex) - 1;
        if (position >= 0) {
            currentIndex = order.get(position);
        } else {
            // Outside ALL_TRACKS, going back from the first track stays on it.
            currentIndex = order.get(repeatMode == RepeatMode.ALL_TRACKS ? order.size() - 1 : 0);
        }
    }

    /**
     * Builds a playlist from the track arrays, either as they are (setTracks) or with each
     * playlist file replaced by the tracks it lists (expand).
     */
    public static class PlaylistExpander {
        public enum ExpanderState { FROM_RESOURCES, STARTED, RUNNING, FINISHED, CANCELLED }

        public String id;
        public String name;
        /**
         * volatile, so a cancel() from another thread is seen by the expand and fetch loops.
         */
        public volatile ExpanderState state = ExpanderState.STARTED;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String metadata;
        public String extras;
        public String options;
        public String attributes;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * The context is not used.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            items.clear();
            // All four arrays are indexed by the files array, so a shorter one throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(trackTypes[i])));
            }
        }

        /** Like setTracks, then fetches each playlist file over HTTP; one that fails is left out. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // If cancelled before it starts, expand returns with the state and items unchanged.
            if (isCancelled()) return this;
            state = ExpanderState.RUNNING;
            setTracks(files, titles, descriptions, trackTypes);
            List<AudioItem> expanded = new ArrayList<>();
            for (AudioItem item : items) {
                // Because items is only replaced at the end, a cancel here leaves items as
                // setTracks filled it, with playlist entries unexpanded.
                if (isCancelled()) return this;
                if (item.trackType != AudioItem.TrackType.PLAYLIST) {
                    expanded.add(item);
                    continue;
                }
                try {
                    // A playlist file that fails is logged and dropped, and the other tracks are
                    // kept.
                    expanded.addAll(fetch(item));
                } catch (IOException e) {
                    Log.w("Playlist", "not expanded: " + e);
                }
            }
            items.clear();
            items.addAll(expanded);
            // A fetch cut short by a cancel still adds the tracks it read before stopping, but the
            // state stays CANCELLED.
            if (!isCancelled()) state = ExpanderState.FINISHED;
            return this;
        }

        /** The tracks an .m3u file lists, titled by its #EXTINF lines or else by file name. */
        private List<AudioItem> fetch(AudioItem entry) throws IOException {
            // Also serves as the base against which relative entries in the file are resolved.
            URL base = new URL(entry.uri);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            List<AudioItem> tracks = new ArrayList<>();
            try {
                // Only 200 is accepted here; any other code drops this whole playlist file.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(entry.uri + ": HTTP " + connection.getResponseCode());
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String line;
                String trackTitle = null;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    // "#EXTINF:123,Artist - Song" sets the next title to "Artist - Song".
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                        trackTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = new URL(base, line).toString();
                        if (trackTitle == null || trackTitle.isEmpty()) {
                            // Without an #EXTINF title, the text after the last '/' is used, for
                            // example "b.mp3".
                            trackTitle = uri.substring(uri.lastIndexOf('/') + 1);
                        }
                        tracks.add(new AudioItem(uri, trackTitle, entry.description, AudioItem.TrackType.REMOTE));
                        // Reset so that a title applies only to the next entry.
                        trackTitle = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return tracks;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            // The text before the first '/' of the id: "music/rock" gives "music", and an id
            // without '/' gives "".
            playlist.folder = id != null && id.indexOf('/') >= 0 ? id.substring(0, id.indexOf('/')) : "";
            playlist.name = name;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.metadata = metadata;
            playlist.extras = extras;
            playlist.options = options;
            playlist.attributes = attributes;
            // The list is new, but the AudioItem objects are shared with the expander.
            playlist.items.addAll(items);
            // A shuffling playlist starts with a fresh random order.
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's private files, with the
     * time it was saved.
     */
    public static class PlaylistLoader {
        public enum LoaderState { STARTED, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * volatile, so a cancel from another thread stops the read loop in load().
         */
        public volatile LoaderState state = LoaderState.STARTED;
        public long timestamp;
        /**
         * Kept after load() so that the constructor taking this loader can read it.
         */
        private JSONObject data;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** A missing file throws FileNotFoundException; an unreadable one leaves the state FAILED. */
        public void load(Context context, String path) throws IOException {
            state = LoaderState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(context.getFileStreamPath(path)), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) text.append(line).append('\n');
            }
            // A cancelled load leaves data unset and the state CANCELLED.
            if (isCancelled()) return;
            try {
                data = new JSONObject(text.toString());
                // A file without timestamp or items throws JSONException and is FAILED; the
                // Playlist built below is discarded and serves only to surface a bad field.
                timestamp = data.getLong("timestamp");
                data.getJSONArray("items");
                new Playlist(this, context);
                state = LoaderState.FINISHED;
            } catch (JSONException | IllegalArgumentException | NullPointerException e) {
                data = null;
                state = LoaderState.FAILED;
            }
        }

        public void save(Context context, String path) throws IOException {
            state = LoaderState.RUNNING;
            Playlist p = playlist;
            String text;
            try {
                JSONObject o = new JSONObject();
                // The time of this save, which load() reads back into timestamp.
                timestamp = System.currentTimeMillis();
                o.put("timestamp", timestamp);
                o.put("id", p.id).put("folder", p.folder).put("title", p.title).put("source", p.source);
                o.put("version", p.version).put("name", p.name).put("metadata", p.metadata);
                o.put("extras", p.extras).put("options", p.options).put("attributes", p.attributes);
                o.put("ownerClassName", p.ownerClassName).put("shuffleMode", p.shuffleMode.name());
                o.put("repeatMode", p.repeatMode.name()).put("currentIndex", p.currentIndex);
                // A null updateMode is put as null, which drops the key, so loading gives null
                // again.
                o.put("updateMode", p.updateMode != null ? p.updateMode.name() : null);
                // Written only when present; a loaded playlist without one gets a new order from
                // order() when shuffling.
                if (p.shuffleOrder != null) o.put("shuffleOrder", new JSONArray(p.shuffleOrder));
                JSONArray list = new JSONArray();
                for (AudioItem item : p.items) {
                    list.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year)
                            .put("trackType", item.trackType.name()));
                }
                o.put("items", list);
                text = o.toString();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // Wrapped, so callers handle a single IOException type for both encoding and
                // writing.
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of that name in the app's private files.
            try (OutputStream out = context.openFileOutput(path, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            // FINISHED is set only after the write succeeds; a write error propagates with the
            // state left RUNNING.
            state = LoaderState.FINISHED;
        }
    }
}
