package com.jalreno.carinsurance;

final class Audio564345$16 implements ItemLoader.LoadListener {
    final Audio564345 audio;
    final AudioItem item;

    Audio564345$16( Audio564345 audio, AudioItem item ) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoadResult( LoadResult result ) {
        Audio564345.access$3300( audio, item, result );
    }

    @Override
    public final void onLoadStatus( String HTML, int errCode ) {
        // Only error codes -3 and -1 keep the page HTML; any other status leaves lastBadHtml as it
        // was.
        if( errCode == -3 || errCode == -1 )
            audio.lastBadHtml = HTML;
    }
}
