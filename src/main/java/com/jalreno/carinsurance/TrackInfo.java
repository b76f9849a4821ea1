package com.jalreno.carinsurance;

/** The metadata shown in the track info dialog; a field is null when the file has no such tag. */
class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
