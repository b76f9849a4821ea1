package com.jalreno.carinsurance;

final class TrackInfoCallback implements InfoCallback {
    final Audio564345 audio;
    final AudioItem item;

    TrackInfoCallback( Audio564345 audio, AudioItem item ) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded( TrackInfo trackInfo ) {
        // The progress dialog is removed before the track info dialog is shown.
        audio.removeDialog(Audio564345.GETTING_TRACK_INFO_ID);
        audio.metadataTask = null;
        audio.trackInfoTitle = item.title;

        if( trackInfo != null ) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        // The track info dialog is shown last, after every trackInfo field has been set.
        audio.showDialog(Audio564345.TRACK_INFO_ID);
    }
}
