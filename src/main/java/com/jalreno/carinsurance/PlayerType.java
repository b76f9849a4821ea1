package com.jalreno.carinsurance;

/**
 * How the audio screen plays its tracks.
 */
enum PlayerType {
    STREAM
}
