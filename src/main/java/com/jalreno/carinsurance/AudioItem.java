package com.jalreno.carinsurance;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist: a bundled asset (a uri without scheme, relative to the playlist
 * folder), a remote file, a live stream or a playlist file still to be expanded.
 */
public class AudioItem implements Parcelable {
    /** The track types as named in R.array.Audio564345_track_types, in lower case. */
    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static TrackType parse(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.REMOTE);
    }

    /** A bundled asset: its uri has no scheme. */
    public boolean isAsset() {
        return uri != null && Uri.parse(uri).getScheme() == null;
    }

    /** An http or https address that others can open. */
    public boolean hasShareableUrl() {
        String scheme = uri != null ? Uri.parse(uri).getScheme() : null;
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** A remote file that can be saved; live streams and playlist files are not. */
    public boolean isDownloadable() {
        return hasShareableUrl() && trackType == TrackType.REMOTE;
    }

    /** Trimmed and decoded, without a trailing slash, so spellings of one address match. */
    public static String normalizeUri(String uri) {
        if (uri == null) return "";
        String s = Uri.decode(uri.trim());
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /** The same address, whatever the title or description. */
    public static boolean sameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album) && Objects.equals(year, other.year)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, artist, album, year, trackType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
