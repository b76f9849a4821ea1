package com.jalreno.carinsurance;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
    final Audio564345 audio;

    TrackInfoFailure( Audio564345 audio ) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // The progress dialog is closed before the failure toast appears.
        audio.removeDialog(Audio564345.GETTING_TRACK_INFO_ID);
        Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
