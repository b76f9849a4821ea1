package com.jalreno.carinsurance;

import android.widget.Toast;

final class Audio564345$19 implements Runnable {
    final Audio564345 audio;

    Audio564345$19( Audio564345 audio ) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the failure toast appears.
        audio.removeDialog(3);
        Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
