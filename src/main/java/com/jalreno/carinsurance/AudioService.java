/*
 * Drives a single MediaPlayer through the states Stopped, Preparing, Playing and Paused, mirroring
 * each change into the playlist and broadcasting it. startTrack releases any old player, builds a
 * new one and prepares it asynchronously; onPrepared starts it only if nobody paused meanwhile,
 * onCompletion advances the playlist, and errors go through failed, which retries after a delay
 * and finally reports ERROR. Playlists loaded elsewhere reach the running instance through the
 * static hand-over, posted to the main thread, and play only if they match the PLAY request held
 * in pendingPlay.
 */
package com.jalreno.carinsurance;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist it is handed, one track at a time, with the platform MediaPlayer. It is
 * started with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions, bound for its state, and tells
 * the screen what happens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Prefixes for incoming actions, outgoing broadcasts and extras; senders and receivers must
     * build the same strings.
     */
    private static final String ACTION = "com.jalreno.carinsurance.audio.action.";
    private static final String BROADCAST = "com.jalreno.carinsurance.broadcast.";
    private static final String EXTRA = "com.jalreno.carinsurance.extra.";
    // A failing track is tried this many times more, a second apart, before ERROR.
    private static final int MAX_RETRIES = 2;
    private static final long RETRY_DELAY_MILLIS = 1000;

    // The running service, for the playlist manager's static hand-over.
    private static volatile AudioService instance;

    /**
     * Retries spent on the current track. Callers set it to 0 when they start playback.
     */
    public int retryCount;

    /**
     * Bound to the main looper, the thread onStartCommand also runs on, so retries and playlist
     * hand-overs touch the fields below from one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release(); position, duration, seek and resume
     * check it before touching the player.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * Set when focus is lost for a short time, and cleared by stop or once it has been used.
     */
    private boolean autoResume;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Taken from the last PLAY and echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;
    /**
     * The PLAY intent waiting for its playlist; cleared by stop, by a cancelled load intent and
     * once served.
     */
    private Intent pendingPlay;

    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            // failed() leaves the state at Preparing; a pause in between makes this a no-op, and
            // the later resume reopens the track instead.
            if (state == PlayerState.Preparing) {
                startTrack();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(retry);
        release();
        // Cleared only if no newer instance has replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // A PLAY without a playlist id, or for the one already held, plays at once; with A
            // held, a request for B waits until B is loaded.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(intent);
            } else {
                play(intent.getIntExtra(EXTRA + "TRACK_INDEX", 0));
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                startTrack();
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                playlist.previous();
                startTrack();
            }
        }
        // START_NOT_STICKY: if the process is killed, the service isn't recreated until a new
        // command arrives.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    /**
     * Called by the playlist manager (on its worker thread) when it has loaded a fresh playlist.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    private static void handOver(final Playlist arrived) {
        final AudioService service = instance;
        // With no running service, or a null playlist, the arrival is dropped.
        if (service != null && arrived != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistArrived(arrived);
                }
            });
        }
    }

    /**
     * A PLAY for a playlist this service doesn't hold waits here while the manager loads it.
     */
    private void requestPlaylist(Intent intent) {
        pendingPlay = intent;
        String title = intent.getStringExtra(EXTRA + "TITLE");
        if (title != null) {
            setNowPlayingText(title);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load can never deliver, so the waiting PLAY is forgotten.
                pendingPlay = null;
            }
        }
    }

    private void playlistArrived(Playlist arrived) {
        Intent intent = pendingPlay;
        // A playlist whose id differs from the waiting request's, or one arriving while nothing
        // waits, is ignored.
        if (intent != null && arrived.id != null
                && arrived.id.equals(intent.getStringExtra(EXTRA + "PLAYLIST_ID"))) {
            pendingPlay = null;
            setPlaylist(arrived);
            // The first attempt on the new playlist starts with its full retry allowance.
            retryCount = 0;
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", 0));
        }
    }

    /**
     * The track already loaded goes on where it is; any other starts from its beginning.
     */
    private void play(int index) {
        // with no track chosen yet, play starts at the first
        if (index < 0) index = 0;
        // An index the playlist rejects changes nothing, not even the state.
        if (playlist == null || !playlist.isValidIndex(index)) return;
        playlist.setCurrentIndex(index);
        // Example: Paused on track 2, a PLAY for 2 resumes; Playing on 2, a PLAY for 2 changes
        // nothing, since resume acts only when Paused; a PLAY for 3 restarts through startTrack.
        if (state != PlayerState.Stopped && AudioItem.sameTrack(currentItem, playlist.getItem(index))) {
            resume();
        } else {
            startTrack();
        }
    }

    private void resume() {
        if (state != PlayerState.Paused) return;
        if (prepared) {
            requestFocus();
            player.start();
            setState(PlayerState.Playing);
        } else {
            // Not yet prepared, as when the pause came during preparation or a retry wait, so the
            // track is reopened from its start.
            startTrack();
        }
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing) {
            // it stays paused once prepared
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        // Pending retries are dropped first, so none can reopen a player after this stop; stopSelf
        // ends the service once no client is bound.
        handler.removeCallbacks(retry);
        pendingPlay = null;
        autoResume = false;
        release();
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        setState(PlayerState.Stopped);
        stopSelf();
    }

    /**
     * Opens the playlist's current track: an asset from the playlist's folder, anything else from
     * its uri.
     */
    private void startTrack() {
        handler.removeCallbacks(retry);
        // Any previous player is released before a new one is made, so at most one exists.
        release();
        if (playlist == null || !playlist.isValidIndex(playlist.getCurrentIndex())) {
            stop();
            return;
        }
        currentItem = playlist.getCurrentItem();
        setNowPlayingText(getNowPlayingText(currentItem));
        // TRACK_CHANGED goes out before the STATE_CHANGED to Preparing.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        setState(PlayerState.Preparing);

        player = new MediaPlayer();
        // A partial wake lock keeps the CPU running during playback with the screen off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String fileName = currentItem.uri;
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    // Example: folder music and uri a.mp3 open the asset music/a.mp3; an empty
                    // folder leaves a.mp3.
                    fileName = playlist.folder + "/" + fileName;
                }
                AssetFileDescriptor fd = getAssets().openFd(fileName);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The player needs the descriptor only during setDataSource, so it is closed
                    // right after, even when that call throws.
                    fd.close();
                }
                streaming = false;
            } else {
                player.setDataSource(currentItem.uri);
                String scheme = Uri.parse(currentItem.uri).getScheme();
                // Only http, https and rtsp count as streaming; other schemes such as file or
                // content do not.
                streaming = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                        || "rtsp".equalsIgnoreCase(scheme);
            }
            requestFocus();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Bad uris, missing assets and player state errors all take the retry path.
            failed();
        }
    }

    private void failed() {
        release();
        // Trace: the first attempt fails with retryCount 0, retry 1; that fails, retry 2; the
        // third failure finds 2 and reports ERROR, so three attempts about a second apart.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            handler.postDelayed(retry, RETRY_DELAY_MILLIS);
        } else {
            setState(PlayerState.Stopped);
            Intent intent = new Intent(BROADCAST + "ERROR");
            // The message names the track by its now-playing text, or gets an empty string when no
            // track was ever set.
            intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_unable_to_play,
                    currentItem != null ? getNowPlayingText(currentItem) : ""));
            broadcast(intent);
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void requestFocus() {
        ((AudioManager) getSystemService(AUDIO_SERVICE))
                .requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // A pause during preparation left the state Paused, so the prepared player waits for
        // resume instead of starting.
        if (state == PlayerState.Preparing) {
            mediaPlayer.start();
            setState(PlayerState.Playing);
        }
    }

    /**
     * The playlist picks what follows, by its repeat and shuffle modes; at its end playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A new track gets its full retry allowance.
        retryCount = 0;
        if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.COMPLETED);
        }
        // Called even without a playlist, in which case startTrack stops the service.
        startTrack();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        failed();
        // Returning true marks the error handled, so MediaPlayer won't also call onCompletion.
        return true;
    }

    /**
     * A short loss (a call, another app's sound) pauses and resumes when focus comes back, unless
     * a caller has since cleared autoResume. A lasting loss only pauses.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume) {
                autoResume = false;
                resume();
            }
        } else if (state == PlayerState.Playing) {
            pause();
            // AUDIOFOCUS_LOSS gives false; the transient losses, with or without ducking, give
            // true.
            autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    private void setState(PlayerState newState) {
        // Broadcast on every call, even when the state is unchanged.
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist object, so code holding that playlist sees the same
            // state.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static String getNowPlayingText(AudioItem item) {
        // Example: an empty title with artist X gives the uri followed by (X); title T with no
        // artist gives T.
        String text = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        if (item.artist != null && item.artist.length() > 0) {
            text += " (" + item.artist + ")";
        }
        return text;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /**
     * In milliseconds, -1 before the track is prepared.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Ignored before the track is prepared; otherwise POSITION_CHANGED carries the requested
     * millis.
     */
    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", millis);
            broadcast(intent);
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat reads OFF and setting it is ignored, and shuffle reads
        // SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
