package com.jalreno.carinsurance;

final class StreamStatusListener implements ItemLoader.LoadListener {
    final Audio564345 audio;
    final AudioItem item;

    StreamStatusListener( Audio564345 audio, AudioItem item ) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoadResult( LoadResult result ) {
        audio.showTrackInfo( item, result );
    }

    @Override
    public final void onLoadStatus( String html, int errCode ) {
        // Only an unreachable server or a bad page keeps the page HTML; any other status leaves
        // lastBadHtml as it was.
        if( errCode == StreamStatusTask.ERROR_UNREACHABLE || errCode == StreamStatusTask.ERROR_BAD_PAGE )
            audio.lastBadHtml = html;
    }
}
