package com.jalreno.carinsurance;

final class Audio564345$18 implements Runnable {
    final Audio564345 audio;
    final AudioItem item;

    Audio564345$18( Audio564345 audio, AudioItem item ) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * This is the fallback when no TrackInfo is looked up: only title and description come from
     * the item, and the other fields are blanked.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio564345.access$5300( audio );
        Audio564345.access$5500( audio );
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio564345.access$5100( audio );
        audio.showingTrackInfo = true;
        // Dialog 2 is shown only after all fields are assigned.
        audio.showDialog(2);
    }
}
