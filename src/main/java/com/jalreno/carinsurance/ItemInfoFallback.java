/*
 * Closes the track-info progress dialog, drops the pending metadata task and item, and fills the
 * track info from the item's own title and description. The other fields are left blank and the
 * scroll position is reset before the dialog is shown.
 */
package com.jalreno.carinsurance;

final class ItemInfoFallback implements Runnable {
    final Audio564345 audio;
    final AudioItem item;

    ItemInfoFallback( Audio564345 audio, AudioItem item ) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio564345.GETTING_TRACK_INFO_ID);
        audio.metadataTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // The track info dialog is shown only after all fields are assigned.
        audio.showDialog(Audio564345.TRACK_INFO_ID);
    }
}
