package com.jalreno.carinsurance;

final class Audio564345$17 implements InfoCallback {
    final Audio564345 audio;
    final AudioItem item;

    Audio564345$17( Audio564345 audio, AudioItem item ) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded( TrackInfo TI ) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        Audio564345.access$5300( audio );
        audio.trackInfoTitle = item.title;

        if( TI != null ) {
            audio.trackInfoArtist = TI.artist;
            audio.trackInfoAlbum = TI.album;
            audio.trackInfoYear = TI.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio564345.access$5100( audio );
        audio.showingTrackInfo = true;
        Audio564345.access$5500( audio );
        // Dialog 2 is shown last, after every trackInfo field has been set.
        audio.showDialog(2);
    }
}
