package com.jalreno.carinsurance;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as click listener for its own transport buttons and as both item-click and context-menu
 * listener for the AudioListAdapter it creates in refreshPlaylistView.
 */
public class Audio564345 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemContextMenuListener {

    /**
     * Static, so one helper is shared by every instance of this activity; it is consulted only by
     * isParentReachable with the "material" key.
     */
    private static AndromoActivity.ReachabilityHelper reachabilityHelper = new AndromoActivity.ReachabilityHelper();
    private static boolean enabled = true;

    /**
     * The six trackInfo strings hold what the track info dialog displays; showTrackInfo fills
     * them, onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog
     * hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info dialog, captured from its ScrollView when state is saved
     * and reapplied by a posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for each
     * new dialog.
     */
    int trackInfoScrollY;
    /**
     * The metadata lookup currently running for the progress dialog; cancelled in onDestroy or
     * when the progress dialog is cancelled, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it, onPrepareDialog fills the view only when it is set, and onCreate skips the long
     * playlist max age when it was restored as true.
     */
    boolean showingTrackInfo;
    /**
     * Position of this class in the activity_000_classes array, found once in onCreate; it stays
     * -1 when no entry matches and is passed to ShareLinks.forActivity when a share message has no
     * track text.
     */
    int activityIndex = -1;
    /**
     * Track whose details are being fetched; onContextItemSelected sets it before showDialog so
     * onPrepareDialog can read it, and a non-null value restored from the bundle tells onCreate
     * that a lookup was in progress.
     */
    AudioItem pendingItem;
    /**
     * Uri compared against in isNewTrackInfo; a live stream whose uri equals it skips the stream
     * status lookup and shows its info with an empty result. It is saved and restored under the
     * key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Pending set-as-sound request: the type is one of the ITEM_ constants and the item a track
     * index, both -1 when nothing is pending. They survive the round trip through the permission
     * prompt or system settings screen and are cleared once that round trip ends.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    /**
     * These three values serve twice: as context-menu group ids in onCreateItemContextMenu and as
     * the runtime permission request codes, which is why onRequestPermissionsResult can switch on
     * the request code to pick the sound type.
     */
    private static final int ITEM_RINGTONE = 1;
    private static final int ITEM_NOTIFICATION_SOUND = 2;
    private static final int ITEM_ALARM_SOUND = 3;

    /**
     * Managed dialog ids passed to showDialog and removeDialog and matched in onCreateDialog and
     * onPrepareDialog.
     */
    static final int TRACK_INFO_ID = 2;
    static final int GETTING_TRACK_INFO_ID = 3;

    /**
     * Whether the playlist comes through the playlist manager; when false it is built straight
     * from resources, and onStop, onRestart and the refresh action only touch the manager when it
     * is true.
     */
    private boolean playlistExpandable;
    /**
     * Remembers that the refresh animation was requested while refreshMenuItem did not exist yet;
     * onCreateOptionsMenu starts it once the item is found. Saved under the key
     * StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Generic autoplay request for track 0, consumed once when both playlist and service are
     * available; an explicit autoPlayTrack takes precedence over it.
     */
    private boolean autoPlayPending;
    /**
     * The activity's copy of the playlist; onServiceConnected can swap it for the service's own
     * copy when both describe the same playlist, and PlaylistManagerReceiver replaces it with each
     * loaded or expanded playlist.
     */
    private Playlist playlist;
    /**
     * Obtained from the binder in onServiceConnected and dropped in onDestroy; almost every
     * playback method checks it for null first because it is unset until the bind completes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioCacheController cacheLoader;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set from bindService's return value, so it turns true as soon as the bind request is
     * accepted, before onServiceConnected runs; this keeps onStart from binding a second time and
     * onStop from skipping the unbind.
     */
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Single reusable toast for mode changes, so a new message replaces the previous one instead
     * of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the transport controls and time labels, recomputed by applyThemeColor;
     * indicatorColor is the dimmer tint used for shuffle and repeat while they are off.
     */
    private int themeColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Background cache reconciliation started each time the cache service connects and cancelled
     * in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and read again by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * serviceBinding is set before bindService and serviceBound once the connection arrives;
     * onStart binds only when both are false, and onStop unbinds and clears both when either is
     * set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate which context menu entries are offered and whether the selected ones act;
     * shareAsAction moves the share menu item into the toolbar.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareAsAction = true;
    /**
     * Set when the framework retains state for a configuration change and cleared again in
     * onPause.
     */
    private boolean configurationChanging;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Next visibility the blinker applies to the current time label; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity and bound to its thread's looper; showTrackInfo and the metadata
     * fallbacks post through it so dialog work runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Self-rescheduling seek bar refresher: each run reads the service position and, while the
     * service is playing, posts itself again one second later through the seek bar, so the chain
     * ends by itself on the first run after playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none; the label then reads 0:00, and
                // ProgressBar clamps the -1 progress to its minimum.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    private String statusText;
    /**
     * Blinks the current time label while playback is paused: startBlinking posts the task on the
     * timer's handler and stopBlinking stops it and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private int displayRotation = -1;
    /**
     * Track index requested by the launch intent's AutoPlayTrack extra, -1 when absent; whichever
     * of onServiceConnected or refreshPlaylistView first has both a playlist and a service plays
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * On connection, takes the service from the binder, refreshes the controls, reconciles the
     * activity and service playlists, consumes any pending autoplay request and then updates the
     * shuffle and repeat indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service; its get() result can be null, which
            // is why later steps check audioService again.
            ServiceBinder playerBinder = (ServiceBinder) iBinder;
            audioService = (AudioService) playerBinder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlists are reconciled; updatePlaybackUi itself falls back to the
            // no-track state when the service is playing another playlist.
            updatePlaybackUi();
            if (audioService != null) {
                // A paused service on this playlist resumes the blinking time label that a fresh
                // activity would otherwise not show.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            }

            // Three outcomes: the service has a non-empty playlist that is the same one, so the
            // activity adopts the service's copy; it has a non-empty different one, so neither
            // side changes; or it has none or an empty one, so the activity's playlist is handed
            // to the service.
            if (playlist != null && audioService != null) {
                Playlist otherPlaylist = audioService.getPlaylist();
                if (otherPlaylist != null && otherPlaylist.size() != 0) {
                    if (playlist.isSame(otherPlaylist)) {
                        // service is playing this playlist, take over its copy
                        playlist = otherPlaylist;
                        // Each time the activity hands over or adopts a playlist, the service's
                        // retry counter is reset and auto-resume turned off.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(otherPlaylist);
                        }
                    }
                } else {
                    // set the playlist on the service
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit AutoPlayTrack index from the launch intent takes precedence over the
                // generic autoplay of track 0. Each is consumed once.
                // As in refreshPlaylistView, it plays only on a stopped service, or one paused on
                // another playlist, so a recreated screen does not replace the track that plays.
                if (autoPlayTrack >= 0) {
                    // Operator precedence makes this stopped || (paused && not this playlist): a
                    // service stopped on any playlist plays the requested track, and so does one
                    // paused on another playlist, while one playing or paused on this playlist
                    // keeps its track.
                    if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist()) {
                        playTrackAt(autoPlayTrack);
                    }
                    // The request is dropped even when the condition above refused it, so a
                    // recreated screen does not retry it later.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Track 0 is played here without the stopped or paused check used for an
                    // explicit track.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are refreshed last because getRepeatMode and getShuffleMode can fall back
            // to the service's modes once it is set.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On connection, points the cache service at the shared cache file, asks for the per-activity
     * cache file to be merged into it, and starts a CacheSyncTask to reconcile cache entries with
     * this playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder cacheBinder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) cacheBinder.serviceReference.get();
            cacheBound = true;

            String cacheFile = "audio_cache.dat";
            if (cacheFile.length() > 0) {
                // Three cases: no cache object loaded, so the shared file is selected with false;
                // a cache loaded from no named file, so it is selected with true; a cache loaded
                // from another named file, so that file is saved first and the cache dropped
                // before selecting.
                if (cacheService.cache != null) {
                    if (!cacheFile.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.selectCache(cacheFile, true);
                        } else {
                            // save and release the previous cache before switching
                            cacheService.saveCache(cacheService.currentFilename);
                            // The in-memory cache is dropped after saving so the previous file's
                            // entries are not carried into the newly selected one.
                            cacheService.cache = null;
                            cacheService.selectCache(cacheFile, false);
                        }
                    }
                } else {
                    cacheService.selectCache(cacheFile, false);
                }
            }

            String mergeFile = "Audio564345_cache.dat";
            // The per-activity cache file is merged into the shared cache by AudioCacheLoader, and
            // MERGE_AND_DELETE asks for it to be deleted afterwards. This is skipped when it is
            // already merged away (marked not found) or is the file in use.
            if (mergeFile.length() > 0 && !AudioCacheService.isNotFound(cacheService, mergeFile)
                    && !mergeFile.equals(cacheService.currentFilename)) {
                // The loader runs as a separate service started from the cache service's context,
                // with the file name and the merge-and-delete flag passed as extras.
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.sampleapps.carinsurance.extra.FILENAME", mergeFile);
                intent.putExtra("com.sampleapps.carinsurance.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // A new task per connection; its activity field must be set before execute because
            // doInBackground reads every field through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio564345.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Lowercases the literal type name and appends "_event", giving "audio_event".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Negative indexes from the adapter are ignored; any other index goes straight to playTrackAt,
     * which does its own checks.
     */
    @Override
    public void onPlaylistItemClicked(int index) {
        if (index < 0) return;
        playTrackAt(index);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one track: every entry's item id is the track index and its
     * group id the action, which onContextItemSelected decodes. An invalid index produces no menu
     * entries, and a null item gets a generic header and no track info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) return;
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, index, Menu.NONE,
                    com.jalreno.carinsurance.R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(com.jalreno.carinsurance.R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio, since hasPhoneService reports false on
        // devices whose phone type is none.
        if (ringtoneAllowed && hasPhoneService()) {
            contextMenu.add(ITEM_RINGTONE,
                    index, Menu.NONE, com.jalreno.carinsurance.R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            contextMenu.add(ITEM_NOTIFICATION_SOUND,
                    index, Menu.NONE, com.jalreno.carinsurance.R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            contextMenu.add(ITEM_ALARM_SOUND, index, Menu.NONE,
                    com.jalreno.carinsurance.R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            // Group 4 is the share action, decoded under the same number in onContextItemSelected.
            contextMenu.add(4,
                    index, Menu.NONE, com.jalreno.carinsurance.R.string.audio_context_menu_share);
        }
    }

    /**
     * Records the request, then either runs it at once when storage write permission is already
     * granted, asks the system directly, or first explains the need in a confirm dialog when the
     * platform says a rationale should be shown. Whatever path is taken, the pending pair ends up
     * cleared here or in onRequestPermissionsResult.
     */
    private void setAsWithPermission(int type, int item) {
        pendingPermissionType = type;
        pendingPermissionItem = item;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Only the positive button goes on to the system prompt; the negative button, any
                // other button and cancelling all drop the pending request.
                showConfirmDialog(getString(com.jalreno.carinsurance.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // The default label is listed first but only matches buttons other
                                // than the two named cases, since case order does not affect a
                                // Java switch.
                                switch (which) {
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show permission UI
                                        ActivityCompat.requestPermissions(Audio564345.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                // Show permission UI
                ActivityCompat.requestPermissions(Audio564345.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is granted, continue with the action.
            switch (type) {
                // With permission in hand the ITEM_ type maps to the RingtoneManager type; a type
                // outside the three constants falls through with nothing done.
                case ITEM_RINGTONE:
                    setAsSound(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ITEM_NOTIFICATION_SOUND:
                    setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ITEM_ALARM_SOUND:
                    setAsSound(item, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here because this path never reaches onRequestPermissionsResult.
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid item at the index,
     * the item not a live stream, and for ringtones a phone radio; only when all pass is
     * SetRingtoneService started with the item, the playlist folder and the RingtoneManager type.
     * Each failed check shows its own toast.
     */
    private void setAsSound(int index, int type) {
        if (isStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams have no file to copy, so they are refused for every sound type.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(com.jalreno.carinsurance.R.string.unable_to_set_live_stream,
                                        getRingtoneLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs a phone radio; notification and alarm
                        // sounds are set on devices without one.
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.jalreno.carinsurance.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.jalreno.carinsurance.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            ringtoneIntent.putExtra("com.jalreno.carinsurance.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, com.jalreno.carinsurance.R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    // Leaves before the error toasts below, which belong to the missing item and
                    // missing playlist cases.
                    return;
                } else {
                    Toast.makeText(this, com.jalreno.carinsurance.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.jalreno.carinsurance.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(com.jalreno.carinsurance.R.string.unable_to_set_no_external_storage,
                            getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label for messages; any other type throws
     * IllegalArgumentException, and setAsSound is only called here with the three handled types.
     */
    private String getRingtoneLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(com.jalreno.carinsurance.R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(com.jalreno.carinsurance.R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(com.jalreno.carinsurance.R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * Wires the controls, finds this activity's index, restores dialog and title state, then
     * obtains the playlist either by asking the playlist manager to load it or by building it from
     * resources, unless the manager is already working on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean createdDialog = false;

        // The base class sets the content view, so the lookups below need to come after this call.
        super.onCreate(savedInstanceState);
        // Local broadcasts are used for every receiver this activity registers, keeping them
        // inside the app's process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.jalreno.carinsurance.R.string.Audio564345_activity_title);

        // Setting the inflated id to NO_ID lets the inflated layout keep its own root id, which
        // onToolbarSwatchReady later looks up as music_controls.
        ViewStub stub = (ViewStub) findViewById(com.jalreno.carinsurance.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.jalreno.carinsurance.R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields so updatePlayPauseButtons can toggle them without
        // repeated lookups; a layout without them leaves the fields null and the null checks skip
        // them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.jalreno.carinsurance.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.jalreno.carinsurance.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(com.jalreno.carinsurance.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(com.jalreno.carinsurance.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(com.jalreno.carinsurance.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(com.jalreno.carinsurance.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(com.jalreno.carinsurance.R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when only item contents change,
        // which fits the many notifyDataSetChanged calls here.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Entries in activity_000_classes are class names relative to the package name; for
        // example an entry "Audio564345" matches when getClass().getName() equals getPackageName()
        // plus "." plus that entry.
        if (activityIndex == -1) {
            // find this activity's position in the list of activity classes
            String[] classNames = getResources()
                    .getStringArray(com.jalreno.carinsurance.R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classNames.length; i++) {
                if (name.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        // Restores what onSaveInstanceState stored, using the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingItem means a track info lookup was running, so the playlist load
            // below is told not to use the long max age.
            createdDialog = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is put back immediately so the controls do not flash the
            // placeholder before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack is read on every creation, so a recreated activity sees the same launch
        // intent extra again; the service-state checks at play time decide whether it still
        // applies.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on each creation so a recreation does not restart track 0.
        autoPlayPending = false;

        // When the manager is already loading or expanding, a result broadcast for this playlist
        // will arrive later, so no new request is sent.
        if (!Audio564345_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // An expandable playlist gets the refresh action in the options menu.
                needRefreshAction = true;
                // The max age is 86400000 ms, that is 24 x 60 x 60 x 1000, when neither a track
                // info dialog nor a pending lookup is being restored, and 0 otherwise.
                boolean forceRefresh = !showingTrackInfo && !createdDialog;
                // one day
                loadPlaylist(forceRefresh ? 86400000L : 0L);
            } else {
                // build the playlist from the array resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio564345" + "/" + "playlist_0";
                expander.state = Playlist.PlaylistExpander.ExpanderState.FROM_RESOURCES;
                Resources res = getResources();
                expander.setTracks(res.getStringArray(R.array.Audio564345_track_files),
                        res.getStringArray(R.array.Audio564345_track_titles),
                        res.getStringArray(R.array.Audio564345_track_descriptions),
                        res.getStringArray(R.array.Audio564345_track_types));
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                // Modes come from the saved preferences when available, so a rebuilt playlist
                // starts with the user's last shuffle and repeat choice.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                // Builds or refreshes the adapter and applies any autoplay request that can
                // already be served.
                refreshPlaylistView();
            }

        } else {
            // Only on a fresh start; a recreation keeps the values restored from the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the refresh animation, which may be deferred until the
            // menu exists.
            if (Audio564345_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(com.jalreno.carinsurance.R.id.contentAdLayout));

        // The display rotation is recorded once at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Color.WHITE is the sentinel that makes applyThemeColor derive the colors from the
        // toolbar theme.
        applyThemeColor(Color.WHITE);

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.jalreno.carinsurance.R.string.Audio564345_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {

        setContentView(com.jalreno.carinsurance.R.layout.audio_main);

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Derives two tints and applies them: themeColor to play, pause, previous, next and the time
     * and title labels, indicatorColor to the shuffle and repeat indicators. When the toolbar
     * theme attribute does not resolve, themeColor keeps its previous value and indicatorColor
     * equals it.
     */
    @SuppressWarnings("deprecation")
    private void applyThemeColor(int color) {

        // Color.WHITE (-1) means "derive the color from the toolbar theme"
        if (color == Color.WHITE) {
            int res = ThemeUtils.resolveResourceId(this, com.jalreno.carinsurance.R.attr.toolbar_theme);
            if (res != 0) {
                color = ThemeUtils.getActiveColor(ThemeUtils.getToolbarTheme(this, res));
                // Only overwritten when the theme resolves; otherwise the field default or last
                // applied color stays.
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        indicatorColor = themeColor;
        // The inactive tint is derived from the same toolbar theme and the active color, so the
        // indicators stay visibly dimmer than the main controls.
        int res = ThemeUtils.resolveResourceId(this, com.jalreno.carinsurance.R.attr.toolbar_theme);
        if (res != 0) {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarTheme(this, res), themeColor);
        }

        ImageView imageView = (ImageView) findViewById(com.jalreno.carinsurance.R.id.play);
        if (imageView != null) imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(com.jalreno.carinsurance.R.id.pause);
        if (imageView != null) imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(com.jalreno.carinsurance.R.id.track_title);
        if (textView != null) textView.setTextColor(themeColor);

        textView = (TextView) findViewById(com.jalreno.carinsurance.R.id.time_current);
        if (textView != null) textView.setTextColor(themeColor);

        imageView = (ImageView) findViewById(com.jalreno.carinsurance.R.id.prev);
        if (imageView != null) imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(com.jalreno.carinsurance.R.id.next);
        if (imageView != null) imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(com.jalreno.carinsurance.R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(com.jalreno.carinsurance.R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(com.jalreno.carinsurance.R.id.time_total);
        if (textView != null) textView.setTextColor(themeColor);

    }

    /**
     * Called with the toolbar's palette colors; a white background is ignored, otherwise it
     * becomes the music controls' background, and the text color then re-tints every control
     * through applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {

        if (bgColor != Color.WHITE) {
            toolbarColor = bgColor;
            LinearLayout musicControls =
                    (LinearLayout) findViewById(com.jalreno.carinsurance.R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }
        // A white text color also routes through the theme-derived branch of applyThemeColor.
        applyThemeColor(textColor);
    }

    /**
     * Last non-white toolbar background reported by onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * The same class list that onCreate searches to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.jalreno.carinsurance.R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when the framework keeps state across a configuration change, which marks the coming
     * destruction as a recreation.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Coming back from the stopped state, an expandable playlist is refreshed from the manager's
     * last status: EXPANDED re-expands from resources, SAVED reloads the saved file with the one
     * day max age, and any other status leaves it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio564345_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // one day
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(com.jalreno.carinsurance.R.id.contentAdLayout));
    }

    /**
     * Scroll position and current track are written on each pause, so they survive even when the
     * activity is killed before onStop.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configurationChanging = false;
    }

    /**
     * Cancels any running metadata lookup and drops references before the base class tears the
     * activity down.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores dialog, title and refresh state under the keys onCreate reads back; pendingItem is
     * written only when set, so a missing key restores as null.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.jalreno.carinsurance.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers; each step is guarded so a
     * repeated onStart without an onStop does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The preference value is read on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and a player type of 0; BIND_AUTO_CREATE
            // creates the service when it is not running.
            Intent intent = new Intent("com.jalreno.carinsurance.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.jalreno.carinsurance.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent intent = new Intent("com.sampleapps.carinsurance.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            // A failed bind returns false, leaving cacheBound false so the next onStart tries
            // again.
            cacheBound = bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback state, now-playing text, position, track change and error broadcasts all feed
        // AudioServiceReceiver, which ignores them unless the service is playing this playlist.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jalreno.carinsurance.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.jalreno.carinsurance.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jalreno.carinsurance.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jalreno.carinsurance.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jalreno.carinsurance.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Result broadcasts from the ringtone service started by setAsSound.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.jalreno.carinsurance.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.jalreno.carinsurance.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Result broadcasts for the load, save and expand requests this activity sends to the
        // playlist manager.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.jalreno.carinsurance.Audio564345.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.jalreno.carinsurance.Audio564345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.jalreno.carinsurance.Audio564345.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.jalreno.carinsurance.Audio564345.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.jalreno.carinsurance.Audio564345.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before the service connection arrives, so with audioService still null it shows the
        // no-track state; onServiceConnected refreshes again once bound.
        updatePlaybackUi();
    }

    /**
     * Synchronises the seek bar, time labels, title and play and pause buttons with the service.
     * When the service is missing or plays another playlist everything is reset to the no-track
     * state; otherwise values come from the prepared player, and a progress refresher is scheduled
     * while it plays.
     */
    private void updatePlaybackUi() {
        // Looked up on each call because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(com.jalreno.carinsurance.R.id.seekbar);
        if (seekBar == null) return;

        // The reset path also notifies the adapter so list rows drop any playing highlight.
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(com.jalreno.carinsurance.R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        } else {
            seekBar.setEnabled(true);
        }

        int max;
        int progress;
        String timeText;
        // Duration and position are only read from a prepared player; before that the bar simply
        // stays at zero.
        if (audioService.isPrepared()) {
            max = audioService.getDuration();
            seekBar.setMax(max);

            // The service's now-playing text only replaces the title when none is shown yet or the
            // placeholder is, so an error or status message set earlier is kept.
            if (titleView == null
                    || statusText == null
                    || statusText.equals(getString(com.jalreno.carinsurance.R.string.no_track))) {

                String title = audioService.getNowPlayingText();
                setTrackTitle(title);
            }
            progress = audioService.getPosition();
            if (progress != -1) {
                seekBar.setProgress(progress);
                timeText = TimeFormat.format(progress);
                setCurrentTimeText(timeText);

            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            // A duration of -1 means unknown and shows 0:00 rather than a formatted time.
            max = audioService.getDuration();
            timeText = max != -1
                    ? TimeFormat.format(max)
                    : "0:00";
            setTotalTimeText(timeText);
            // Starts the one-second progressUpdater chain.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // Replaced on every call; only drags by the user act, and they seek the service only when
        // it plays this playlist, otherwise just the label follows the thumb.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (audioService != null) {
                        String text;
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                            text = TimeFormat.format(progress);
                            setCurrentTimeText(text);

                        } else {
                            text = TimeFormat.format(progress);
                            setCurrentTimeText(text);
                        }
                    }
                }
            }
        });

        // The buttons end up showing pause only when the service is playing this playlist.
        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);
    }

    /**
     * Saves the playlist through the manager when it is idle, then releases everything onStart
     * acquired, so the two methods stay paired.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding, since that work writes the playlist
        // itself.
        if (playlistExpandable && !Audio564345_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling lets the reconciliation loop stop at its next isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that has not connected yet is released too.
        if (serviceBound || serviceBinding) {
            // Also covers a bind requested but not yet connected, so no pending connection
            // outlives the stop.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes the next start look them up again, and a null titleView
        // lets updatePlaybackUi replace the title with the service's text.
        titleView = null;
        seekBar = null;

        // Also clears refreshAnimating, so a spinner interrupted by the stop is not resumed by the
        // next menu creation.
        stopRefreshAnimation();
    }

    /**
     * Inflates the options menu, then keeps or moves the share item and keeps the refresh item
     * only for an expandable playlist.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.jalreno.carinsurance.R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(com.jalreno.carinsurance.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.jalreno.carinsurance.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.jalreno.carinsurance.R.id.share);
        }
        // The found refresh item is kept for start and stopRefreshAnimation; a deferred start
        // requested earlier runs now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.jalreno.carinsurance.R.id.refresh);
            if (refreshAnimating) startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.jalreno.carinsurance.R.id.refresh);
        }
        // Delegates to the base class's three-argument variant rather than the platform one.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Null until the menu is created and whenever the refresh item is removed; the animation
     * methods treat null as not ready.
     */
    private MenuItem refreshMenuItem;

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(com.jalreno.carinsurance.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Every mode other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? com.jalreno.carinsurance.R.id.shuffle_mode_off
                        : com.jalreno.carinsurance.R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(com.jalreno.carinsurance.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any unlisted repeat mode check the repeat-off entry.
                int checkedId = com.jalreno.carinsurance.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = com.jalreno.carinsurance.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = com.jalreno.carinsurance.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; items left unhandled here, including the shuffle choices, also go
     * to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {

            // This entry only reports that there is no current track.
            case com.jalreno.carinsurance.R.id.goto_current_track:
                Toast.makeText(this, com.jalreno.carinsurance.R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case com.jalreno.carinsurance.R.id.refresh:
                // The scroll position is saved before expanding so refreshPlaylistView can restore
                // it when the expanded playlist arrives.
                saveListState();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case com.jalreno.carinsurance.R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                // Reported as unhandled, so the base class also receives the shuffle selection
                // after the mode is applied.
                handled = false;
                break;

            case com.jalreno.carinsurance.R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        null);
                handled = false;
                break;

            // Repeat changes are only accepted when a playlist exists; otherwise the base class
            // sees the item.
            case com.jalreno.carinsurance.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case com.jalreno.carinsurance.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case com.jalreno.carinsurance.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case com.jalreno.carinsurance.R.id.stop:
                if (audioService != null) {
                    // Stopping is requested by starting the service with its own stop action
                    // rather than by calling it directly.
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;

            // Builds the share text: from the service's now-playing text plus the current item's
            // shareable uri when the player is prepared, otherwise from the playlist's current
            // item, and falls back to the listening_to text around the activity's share link when
            // both are empty.
            case com.jalreno.carinsurance.R.id.share: {
                String streamMessage = "";
                if (audioService != null && audioService.isPrepared()) {
                    String msg = audioService.getNowPlayingText();
                    if (msg != null && msg.length() > 0
                            && !msg.equals(getString(com.jalreno.carinsurance.R.string.no_track))) {
                        streamMessage = getString(com.jalreno.carinsurance.R.string.listening_to, msg);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        // A space separates the now-playing text from the uri only when some text
                        // came before it.
                        if (streamMessage.length() > 0) streamMessage += " ";
                        streamMessage += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // getNowPlayingText already wraps its text in listening_to, so this branch
                    // yields a non-empty message.
                    streamMessage = getNowPlayingText(playlist.getCurrentItem());
                }

                String msg = streamMessage.length() == 0
                        ? getString(com.jalreno.carinsurance.R.string.listening_to,
                        ShareLinks.forActivity(this, activityIndex))
                        : streamMessage;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
            }

            default:
                handled = false;
                break;
        }

        // An item handled here is not passed on to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; the answer arrives as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand from resources
     * instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.jalreno.carinsurance.Audio564345.PlaylistManager.action.LOAD", null,
                this, Audio564345_PlaylistManager.class);
        intent.putExtra("com.jalreno.carinsurance.PlaylistManager.extra.FILENAME", "Audio564345_playlist.json");
        // maxAgeMillis is passed through unchanged; onCreate and onRestart pass either 86400000
        // (one day) or 0.
        intent.putExtra("com.jalreno.carinsurance.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save the
     * result to the JSON file; a PLAYLIST_EXPANDED or ERROR broadcast later ends the refresh
     * animation started here.
     */
    private void expandPlaylist() {

        // extract urls, titles from res file
        Intent intent = new Intent("com.jalreno.carinsurance.Audio564345.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio564345_PlaylistManager.class);

        // Only identity and modes are set on this expander; the tracks are passed to the manager
        // by resource id.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio564345" + "/" + "playlist_0";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The manager reads the shared static playlist, so it is set before the service is
        // started.
        Audio564345_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.jalreno.carinsurance.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio564345_track_files);
        intent.putExtra("com.jalreno.carinsurance.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio564345_track_titles);
        intent.putExtra("com.jalreno.carinsurance.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio564345_track_descriptions);
        intent.putExtra("com.jalreno.carinsurance.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio564345_track_types);
        intent.putExtra("com.jalreno.carinsurance.PlaylistManager.extra.FILENAME",
                "Audio564345_playlist.json");
        // Saving after expanding means a later loadPlaylist finds the expanded result.
        intent.putExtra("com.jalreno.carinsurance.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Collapsing the action view ends the animation; the flag is cleared even when no menu item
     * exists, cancelling any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Expands the refresh item's action view as the animation, or defers it through
     * refreshAnimating until onCreateOptionsMenu finds the item.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            // the menu item is not ready yet, start once it is
            refreshAnimating = true;
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's, persists it,
     * updates the indicator and optionally toasts. When shuffling, the service's copy takes this
     * playlist's order if the sizes allow, so the list and playback agree.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist otherPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (otherPlaylist != null) {
            otherPlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {

                // reuse this playlist's shuffle order when the track counts match
                boolean shuffled = false;
                if (playlist != null) {
                    // The order is copied when the service playlist has no items or the same
                    // count; for example 10 shuffled indexes fit a 10-track service playlist, but
                    // a 12-track one is shuffled on its own.
                    if (playlist.shuffleOrder != null
                            && (otherPlaylist.items == null
                            || otherPlaylist.items.size() == 0
                            || playlist.shuffleOrder.size() == otherPlaylist.items.size())) {
                        // A fresh list, so later reshuffles of one playlist do not alter the
                        // other's order.
                        otherPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        shuffled = true;
                    }
                }
                if (!shuffled) {
                    otherPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        // Persisted with commit, which writes synchronously; getShuffleMode reads this value first
        // from then on.
        SharedPreferences.Editor editor = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Pushes a repeat mode to the service and the activity's playlist, then updates the indicator,
     * persists the mode under REPEAT_MODE and optionally toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences.Editor editor = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Ignores null and empty messages; the toast is created once with empty text and re-texted on
     * each use.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Routes the control buttons: transport buttons act through service intents, previous and next
     * move only the local selection when the service plays another playlist, and the shuffle and
     * repeat indicators cycle their modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == com.jalreno.carinsurance.R.id.play) {
            if (audioService != null) {
                // The activity's playlist is handed over before each play, so pressing play
                // switches the service to this playlist.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // Plays the playlist's current index, or index 0 when there is no playlist.
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.jalreno.carinsurance.extra.TRACK_INDEX", index);
                intent.putExtra("com.jalreno.carinsurance.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventAction();
                getActivityTitleForAnalytics();
            }

        } else if (id == com.jalreno.carinsurance.R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }

        } else if (id == com.jalreno.carinsurance.R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }

        } else if (id == com.jalreno.carinsurance.R.id.prev) {
            // When another playlist is playing, previous only moves this playlist's current index
            // and redraws the list; nothing is played.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));

            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, com.jalreno.carinsurance.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else if (id == com.jalreno.carinsurance.R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));

            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, com.jalreno.carinsurance.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else if (id == com.jalreno.carinsurance.R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes based on the saved mode, not on the playlist
            // field.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(com.jalreno.carinsurance.R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(com.jalreno.carinsurance.R.string.audio_shuffle_is_off));
            }

        } else if (id == com.jalreno.carinsurance.R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(com.jalreno.carinsurance.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(com.jalreno.carinsurance.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(com.jalreno.carinsurance.R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Selects the track locally, then plays it through the service only when the adapter has an
     * item at that index and the service is connected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The adapter check keeps an index outside the displayed list from being sent to the
        // service.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.jalreno.carinsurance.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view lets the next updatePlaybackUi show the new track's
            // text.
            titleView = null;
            // When the connection was lost, the service is bound again with the same intent and
            // the UI update is left to onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState and
     * updatePlaybackUi still see the current title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(com.jalreno.carinsurance.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            // The running flag keeps repeated pauses from posting the first tick more than once.
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * Does nothing until the time label has been looked up, so the blinker is left as it is in
     * that case.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again if onStop dropped it, then zeroes it and the time label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.jalreno.carinsurance.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * A request to show the playing state is downgraded when the service plays another playlist;
     * afterwards exactly one of play and pause is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying) {
            isPlaying = isPlayingThisPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.jalreno.carinsurance.R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.jalreno.carinsurance.R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when either side is missing; otherwise Playlist.isSame decides, and the service's
     * playlist may itself be null.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null) return false;
        if (playlist == null) return false;
        Playlist otherPlaylist = audioService.getPlaylist();
        return playlist.isSame(otherPlaylist);
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.jalreno.carinsurance.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.jalreno.carinsurance.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Both indicators use the resolved modes, saved preferences first.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive tint and SHUFFLE the active tint on the
     * existing icon; any other mode falls back to the inactive look and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(com.jalreno.carinsurance.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int filterColor;
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(com.jalreno.carinsurance.R.drawable.ic_shuffle_black_24dp));
                    filterColor = indicatorColor;
                    break;
                case SHUFFLE:
                    filterColor = themeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(com.jalreno.carinsurance.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active and ALL_TRACKS the
     * repeat icon active; the final setColorFilter after the switch sets the tint for each of
     * these cases.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator =
                (ImageView) findViewById(com.jalreno.carinsurance.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int filterColor;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(com.jalreno.carinsurance.R.drawable.ic_repeat_black_24dp));
                    filterColor = indicatorColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(com.jalreno.carinsurance.R.drawable.ic_repeat_one_black_24dp));
                    filterColor = themeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(com.jalreno.carinsurance.R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, com.jalreno.carinsurance.R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(color);
                    filterColor = themeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(com.jalreno.carinsurance.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The manager saves the shared static playlist, so this activity's playlist is placed there
     * before the SAVE request is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.jalreno.carinsurance.Audio564345.PlaylistManager.action.SAVE",
                null, this, Audio564345_PlaylistManager.class);
        intent.putExtra("com.jalreno.carinsurance.PlaylistManager.extra.FILENAME",
                "Audio564345_playlist.json");
        Audio564345_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Private preferences file holding the persisted PLAYLIST_MODE and REPEAT_MODE values.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.jalreno.carinsurance.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved value wins; the playlist, then the service, then OFF are used only when
     * loadSavedRepeatMode returns null, which happens only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode: saved value, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = loadSavedShuffleMode();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            // With no stored key the default name is parsed, giving OFF; a stored name that is not
            // a RepeatMode constant makes valueOf throw.
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * With no stored key the default gives SEQUENTIAL; a stored name that is not a ShuffleMode
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return playlistMode;
    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current track in
     * this activity's own preferences file.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as with an empty list, is stored as 0 so restoreListScroll always gets
            // a valid start.
            if (itemIndex == RecyclerView.NO_POSITION) {
                itemIndex = 0;
            }
            SharedPreferences.Editor editor = null;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the stored row, defaulting to the top when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int itemIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemIndex);
            }
        }
    }

    /**
     * Below API level 23 there is no separate write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; otherwise only a phone type of NONE, as
     * on a device without a radio, returns false.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = false;
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        hasPhone = phone == null
                || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhone;
    }

    /**
     * Only fully mounted storage counts; read-only media fails this check.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog refills them each time
     * they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_ID:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields later.
                trackInfoView =
                        LayoutInflater.from(this).inflate(com.jalreno.carinsurance.R.layout.audio_track_info,
                        null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // set the dialog title
                builder.setTitle(com.jalreno.carinsurance.R.string.track_info_dialog_title);
                // Both dismissing with OK and cancelling clear showingTrackInfo, so a later
                // recreation does not reopen the dialog.
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_TRACK_INFO_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.jalreno.carinsurance.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog so the
                // next request creates a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the track info dialog from the trackInfo fields, or starts the matching metadata
     * lookup when the progress dialog is about to show.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_ID) {
            // Only filled while the dialog is meant to show; otherwise the view keeps what it had.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(com.jalreno.carinsurance.R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(com.jalreno.carinsurance.R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(com.jalreno.carinsurance.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.jalreno.carinsurance.R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(com.jalreno.carinsurance.R.id.artist_text);
                // Each optional section follows one pattern: heading, divider line and text become
                // visible when its string is non-empty, and all three are GONE otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(com.jalreno.carinsurance.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.jalreno.carinsurance.R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(com.jalreno.carinsurance.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(com.jalreno.carinsurance.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.jalreno.carinsurance.R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(com.jalreno.carinsurance.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(com.jalreno.carinsurance.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.jalreno.carinsurance.R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(com.jalreno.carinsurance.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading =
                        trackInfoView.findViewById(com.jalreno.carinsurance.R.id.description_heading);
                View descriptionLine =
                        trackInfoView.findViewById(com.jalreno.carinsurance.R.id.description_line);
                TextView descriptionText =
                        (TextView) trackInfoView.findViewById(com.jalreno.carinsurance.R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll position is only restored for a dialog that shows a
                        // description.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(com.jalreno.carinsurance.R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers scrollTo until after the layout pass queued by the
                            // visibility and text changes above.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_ID) {
            // A null pendingItem, for example after the progress dialog was cancelled, leads to
            // the failure runnable instead of a lookup.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A live stream gets a status lookup on its uri unless isNewTrackInfo rejects
                    // it, in which case the dialog shows the item's own title and description with
                    // an empty result.
                    if (isNewTrackInfo(item.uri)) {
                        pendingItem = item;

                        StreamStatusListener listener =
                                new StreamStatusListener(this, item);
                        StreamStatusTask statusTask = new StreamStatusTask(listener);
                        metadataTask = statusTask;
                        statusTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    pendingItem = item;

                    TrackInfoCallback callback =
                            new TrackInfoCallback(this, item);
                    // Bundled asset tracks are read through a file descriptor; other tracks are
                    // fetched by uri in RemoteMetadataTask.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        metadataTask = assetTask;

                        try {
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            // A non-empty playlist folder is prefixed, so folder "audio" and uri
                            // "intro.mp3" open "audio/intro.mp3".
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            // openFd throws an IOException subclass when the asset is missing or
                            // stored compressed, which the catch below turns into the fallback.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The failed lookup is forgotten and ItemInfoFallback is posted rather
                            // than run inline, so it runs after onPrepareDialog returns.
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ItemInfoFallback(this, item));
                            }
                            return;
                        }

                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Posted so the failure handling runs after the dialog preparation finishes.
                if (handler != null) {
                    handler.post(new TrackInfoFailure(this));
                }
            }

        }
    }

    /**
     * Receives a lookup result, clears the pending state at once, and posts the work of closing
     * the progress dialog and opening the track info dialog to the UI thread.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult result) {
        metadataTask = null;
        pendingItem = null;
        if (handler == null) return;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed rather than dismissed, so the next lookup builds
                // a new one through onCreateDialog.
                removeDialog(GETTING_TRACK_INFO_ID);
                String statusMessage = "";
                // The empty result is recognised by reference, so only real lookup results produce
                // status lines.
                if (result != null && result != LoadResult.empty()) {
                    String lineSeparator = System.getProperty("line.separator");
                    // A stream title is appended after a blank line, so item "Morning Show" with
                    // stream title "News" becomes "Morning Show", an empty line, then "News".
                    if (result.getStreamTitle().length() > 0) {
                        trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + result.getStreamTitle();
                    } else {
                        trackInfoTitle = audioItem.title;
                    }

                    // Five lines separated by the line separator: online or offline status,
                    // current and unique listeners, peak listeners, maximum listeners and bitrate.
                    statusMessage =
                            getString(((result.onlineStatus != 0)
                                            ? com.jalreno.carinsurance.R.string.metadata_status_online
                                            : com.jalreno.carinsurance.R.string.metadata_status_offline))
                                    + lineSeparator
                                    + (getString(com.jalreno.carinsurance.R.string.metadata_current_listeners,
                                    result.currentListeners, result.uniqueListeners))
                                    + lineSeparator
                                    + (getString(com.jalreno.carinsurance.R.string.metadata_peak_listeners,
                                    result.peakListeners))
                                    + lineSeparator
                                    + (getString(com.jalreno.carinsurance.R.string.metadata_max_listeners,
                                    result.maxListeners))
                                    + lineSeparator
                                    + (getString(com.jalreno.carinsurance.R.string.metadata_bitrate,
                                    result.bitrate));
                } else {
                    trackInfoTitle = audioItem.title;
                }
                trackInfoShoutcast = statusMessage;
                // Artist, album and year are cleared so values from an earlier dialog do not
                // reappear; the dialog then hides those sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                // A new dialog always opens at the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_ID);
                isNewTrackInfo(audioItem.uri);
            }
        };
        handler.post(runnable);
    }

    /**
     * Null yields false; any other uri yields true unless it equals lastBadHtml, so with
     * lastBadHtml null every non-null uri counts as new.
     */
    private boolean isNewTrackInfo(String fileName) {
        boolean newTrackInfo = false;
        if (fileName != null) {
            newTrackInfo = !fileName.equals(lastBadHtml);
        }
        return newTrackInfo;
    }

    /**
     * Explains the need for the write-settings permission and, on OK, opens the system screen for
     * this app with request code 50; onActivityResult then resumes the pending request. Other
     * outcomes clear it.
     */
    private void requestWriteSettings(int type, int item) {
        pendingPermissionType = type;
        pendingPermissionItem = item;
        showConfirmDialog(getString(com.jalreno.carinsurance.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.jalreno.carinsurance"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // When the permission is now granted the pending request moves on to the storage
                // permission step, which can still prompt again.
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    setAsWithPermission(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                // A refusal drops the request without a message.
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the ITEM_ type passed to requestPermissions, so a grant resumes
     * setAsSound with the stored track index; an empty grantResults, as when the prompt is
     * interrupted, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ITEM_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case ITEM_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ITEM_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, granted or not, so a stale request is never replayed.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Decodes a long-press choice: the item id is the track index and the group id the action.
     * Track info, sound, share, download, cancel, play, pause, stop, position reset and delete are
     * handled here; unknown groups and a -1 id go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // -1 comes from items not created with a track index and goes straight to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    // Set before showDialog because onPrepareDialog reads it to start the lookup.
                    pendingItem = audioItem;
                    showDialog(GETTING_TRACK_INFO_ID);
                }
            }
            return true;
        }

        Intent intent = null;
        switch (groupId) {
            case ITEM_RINGTONE:
                if (ringtoneAllowed) {
                    // The write-settings permission is checked first and the storage permission
                    // second, so the sound is only set after both.
                    if (canWriteSettings()) {
                        setAsWithPermission(ITEM_RINGTONE, itemId);
                    } else {
                        requestWriteSettings(ITEM_RINGTONE, itemId);
                    }
                }
                break;

            case ITEM_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsWithPermission(ITEM_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettings(ITEM_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;

            case ITEM_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsWithPermission(ITEM_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettings(ITEM_ALARM_SOUND, itemId);
                    }
                }
                break;

            // Group 4 shares one track's text, falling back to the activity's share link when that
            // text is empty.
            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String streamMessage = getNowPlayingText(audioItem);
                            if (streamMessage.length() == 0) {
                                streamMessage = getString(com.jalreno.carinsurance.R.string.listening_to,
                                        ShareLinks.forActivity(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, streamMessage);
                        } else {
                            Toast.makeText(this,
                                    com.jalreno.carinsurance.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.jalreno.carinsurance.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Group 11 downloads a track and asks for it to be played when the download finishes,
            // through a PendingIntent handed to the cache service.
            case 11:
                // download, then play once cached
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null
                            && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own request code, because the platform
                        // matches PendingIntents by intent and request code while ignoring extras,
                        // so reusing a code could return an earlier one with stale extras.
                        int requestCode = RequestCodes.next();

                        String title = selectedItem.title;

                        // The play intent carries the track index, player type, playlist id, the
                        // manager's action prefix, the title when there is one, and a pending load
                        // intent for the saved playlist file.
                        Intent playIntent = new Intent("com.jalreno.carinsurance.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.jalreno.carinsurance.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.jalreno.carinsurance.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.jalreno.carinsurance.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.jalreno.carinsurance.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio564345_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.jalreno.carinsurance.extra.TITLE", title);
                        }

                        Intent loadIntent =
                                Audio564345_PlaylistManager.createLoadIntent(this, "Audio564345_playlist.json");
                        playIntent.putExtra("com.jalreno.carinsurance.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A connected cache service starts the download directly; otherwise
                            // the same request goes out as a DOWNLOAD intent with autoplay on.
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.sampleapps.carinsurance.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sampleapps.carinsurance.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.sampleapps.carinsurance.extra.AUTOPLAY", true);
                                intent.putExtra("com.sampleapps.carinsurance.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            getEventAction();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    com.jalreno.carinsurance.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Group 12 downloads without playing afterwards, directly or through a DOWNLOAD intent
            // with autoplay off.
            case 12:
                // download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null
                            && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("com.sampleapps.carinsurance.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.sampleapps.carinsurance.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.sampleapps.carinsurance.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.requestDownload(selectedItem.uri);
                        }
                    }
                }
                break;

            // Group 13 cancels a download, but only for an entry that is queued or downloading and
            // only while the cache service is connected.
            case 13:
                // cancel a queued or running download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if (cacheService.cache != null && uri != null && uri.length() > 0) {
                            CacheItem.Status state = cacheService.cache.getState(uri);
                            if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent(
                                        "com.sampleapps.carinsurance.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.sampleapps.carinsurance.extra.FROM_URI", uri);
                                // The cancel intent also names the current cache file and carries
                                // the current time as its timestamp.
                                cancelIntent.putExtra("com.sampleapps.carinsurance.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.sampleapps.carinsurance.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFilename);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;

            // Groups 14 and 15 both play the selected track.
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventAction();
                getActivityTitleForAnalytics();
                break;

            // Group 16 pauses, and only when the service is on this playlist with the selected
            // track current; otherwise nothing happens.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            // Group 17 stops under the same conditions as pause.
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Group 18 resets a track's playback position: the playing track is also sought back
            // to 0, and the stored position in the cache is zeroed whenever the cache service is
            // connected.
            case 18:
                // clear the playback position
                if (audioService != null && playlist != null) {
                    boolean execute = false;
                    boolean same = playlist.isSame(audioService.getPlaylist());
                    if (same && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getItemUri(itemId), 0);
                        }
                        execute = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getItemUri(itemId), 0);
                            execute = true;
                        }
                    }

                    // The list is redrawn only when some position was actually reset.
                    if (execute) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Group 19 deletes the cached copy, directly through the service or with a DELETE
            // intent when it is not connected.
            case 19:
                // delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.sampleapps.carinsurance.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.sampleapps.carinsurance.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above reports true, even when its checks left it doing nothing.
        return true;
    }

    /**
     * Before a newly loaded playlist goes to the service, compares the activity's playlist with
     * the service's; when they differ but the service still plays the same playlist, its current
     * track is located in the new list so playback position carries over. The service's player
     * state is copied and the new playlist handed to the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist otherPlaylist = audioService.getPlaylist();
            // With no service playlist the comparison is skipped and the new playlist is handed
            // over directly.
            if (otherPlaylist != null) {
                Playlist.verify();
                boolean equal = true;
                // The same object counts as equal; otherwise every listed field, including items
                // and shuffle order, must match.
                if (playlist != otherPlaylist) {
                    if (playlist != null) {
                        if (!EqualsUtil.areEqual(otherPlaylist.title, playlist.title)
                                || !EqualsUtil.areEqual(otherPlaylist.id, playlist.id)
                                || !EqualsUtil.areEqual(otherPlaylist.source, playlist.source)
                                || !EqualsUtil.areEqual(otherPlaylist.folder, playlist.folder)
                                || !EqualsUtil.areEqual(otherPlaylist.shuffleMode, playlist.shuffleMode)
                                || !EqualsUtil.areEqual(otherPlaylist.updateMode, playlist.updateMode)
                                || !EqualsUtil.areEqual(otherPlaylist.repeatMode, playlist.repeatMode)
                                || !EqualsUtil.areEqual(otherPlaylist.version, playlist.version)
                                || !EqualsUtil.areEqual(otherPlaylist.items, playlist.items)
                                || !EqualsUtil.areEqual(otherPlaylist.shuffleOrder, playlist.shuffleOrder)) {
                            equal = false;
                        }
                    } else {
                        equal = false;
                    }
                }
                if (!equal) {
                    // A service playing an unrelated playlist is left untouched and keeps its own
                    // playlist.
                    if (!otherPlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    int currentTrack = otherPlaylist.getCurrentIndex();
                    // The stored index is trusted only when it still points at the service's
                    // current item; otherwise the item is searched for in the new list.
                    if (currentTrack == -1
                            || !AudioItem.sameTrack(otherPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        // find the service's current track in the new playlist
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        // The search tries equals first and then a case-insensitive uri match; for
                        // example a playing item with uri "Intro.MP3" at index 2 that reappears as
                        // "intro.mp3" at index 5 makes 5 the current track.
                        currentTrack = -1;
                        if (currentTrackItem != null) {
                            if (newPlaylist.items != null) {
                                int count = newPlaylist.items.size();
                                for (int i = 0; i < count; i++) {
                                    if (currentTrackItem.equals(newPlaylist.items.get(i))) {
                                        currentTrack = i;
                                        break;
                                    }
                                }
                            }
                            if (currentTrack == -1) {
                                String fileName = currentTrackItem.uri;
                                if (newPlaylist.items != null && fileName != null) {
                                    int count = newPlaylist.items.size();
                                    for (int i = 0; i < count; i++) {
                                        if (fileName.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            currentTrack = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A track not found stays -1, fails the validity check and leaves the new
                    // playlist's index as it was.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Runs whenever the service has a playlist, equal or not.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Mirrors playback broadcasts onto the controls, but only while the service plays this
     * playlist; broadcasts about any other playlist are ignored.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.jalreno.carinsurance.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlayerState constant; valueOf throws for anything
                // else, including a missing extra.
                String extra = intent.getStringExtra("com.jalreno.carinsurance.extra.STATE");
                intent.getIntExtra("com.jalreno.carinsurance.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(extra)) {
                    // Preparing shows the new track's text and the pause button and zeroes the
                    // progress, since no position exists yet.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and buttons; the title is emptied unless it is
                    // already the placeholder.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(com.jalreno.carinsurance.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes everything through updatePlaybackUi, which also restarts
                    // the progress refresher.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // notify the list adapter that the data has changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Each state change redraws the list so rows can show the new state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.jalreno.carinsurance.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar and label directly, between progressUpdater
                // ticks.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.jalreno.carinsurance.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }

            } else if ("com.jalreno.carinsurance.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.jalreno.carinsurance.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to the placeholder; with the service stopped and a real
                // title already showing, incoming text is shown as empty instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(com.jalreno.carinsurance.R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(com.jalreno.carinsurance.R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.jalreno.carinsurance.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.jalreno.carinsurance.broadcast.ERROR".equals(action)) {
                // An error message takes over the title line until the next title update.
                String message = intent.getStringExtra("com.jalreno.carinsurance.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts; onReceive only
     * checks the action and changes nothing on screen.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.jalreno.carinsurance.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jalreno.carinsurance.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist replaces the activity's, gets
     * the saved modes, is reconciled with the service and shown; a failed load triggers an
     * expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalreno.carinsurance.Audio564345.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // update the service too unless it is playing another playlist
                boolean updateService = true;
                // Decided before the playlist field is replaced: with && binding tighter than ||,
                // the service is updated unless it is missing or holds a playlist other than the
                // old one; a service with no playlist is updated.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes its result through this shared static playlist, the same
                // slot setCurrentPlaylist fills before a request.
                Playlist loadedPlaylist = Audio564345_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The saved modes override whatever the file or resources held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The adopted playlist, with the modes just applied, is saved back to the JSON
                    // file through the manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // After the hand-over the controls and the paused-state blinking are refreshed
                    // the same way onServiceConnected does.
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.jalreno.carinsurance.Audio564345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A missing or outdated saved file falls back to rebuilding from resources.
                expandPlaylist();
            } else if ("com.jalreno.carinsurance.Audio564345.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as PLAYLIST_LOADED except no save, since expandPlaylist already asks
                // the manager to save after expanding, and the refresh animation is stopped even
                // when no playlist came back.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio564345_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.jalreno.carinsurance.Audio564345.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.jalreno.carinsurance.Audio564345.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.jalreno.carinsurance.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on first use with this activity as both listeners, otherwise gives it
     * the new playlist, restores the saved scroll row, and consumes any autoplay request the
     * current service state allows.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            // An explicit track plays only on a stopped service or one paused on another playlist,
            // the same rule onServiceConnected applies, and the request is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an explicit track or a generic request there is nothing to consume, and
                // autoPlayPending is left untouched.
                if (!autoPlayPending) {
                    return;
                }
                boolean same = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrackAt(0);
                }
            }
            // Cleared after either kind of request has been handled.
            autoPlayPending = false;
        }
    }

    /**
     * Builds share text for one track and wraps it in listening_to: the title, any artist, album
     * and year in parentheses separated by commas, then the shareable uri. Without a title the
     * bare uri is used; a null item wraps an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            boolean addParens = false;
            String streamTitle = item.title;
            if (streamTitle != null && streamTitle.length() > 0) {
                nowPlaying = streamTitle;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // For example title "Intro", artist "Band" and album "Live" with no year give
                // "Intro (Band, Live)".
                if (hasArtist || hasAlbum || hasYear) {
                    addParens = true;
                    nowPlaying += " (";
                }
                if (hasArtist) {
                    nowPlaying += artist;
                    if (hasAlbum) {
                        nowPlaying += ", " + album;
                    }
                    if (hasYear) {
                        nowPlaying += ", " + year;
                    }
                } else if (hasAlbum) {
                    nowPlaying += album;
                    if (hasYear) {
                        nowPlaying += ", " + year;
                    }
                } else if (hasYear) {
                    nowPlaying += year;
                }
                if (addParens) {
                    nowPlaying += ")";
                }
                // The uri is appended only on the titled path; the untitled path uses the uri as
                // the whole text.
                if (item.hasShareableUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }

            } else {
                streamTitle = item.uri;
                if (streamTitle != null && streamTitle.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return this.getString(com.jalreno.carinsurance.R.string.listening_to, nowPlaying);
    }

    /**
     * Reconciles the cache service's entries for this playlist with files on disk and with
     * playback, off the UI thread, and redraws the list afterwards when any entry changed. It
     * reads the activity's fields through the activity reference set before execute.
     */
    final class CacheSyncTask
            extends AsyncTask {

        /**
         * Assigned by the cache connection callback before execute; doInBackground dereferences it
         * without a null check.
         */
        Audio564345 activity;

        @Override
        protected final void onCancelled() {

        }

        /**
         * Walks every track of the playlist until cancelled; with a service connected it also
         * re-requests queued downloads and updates playing marks, without one it only checks
         * files. Returns a Boolean telling whether anything was changed.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                int count;
                int i;
                boolean cacheEnabled;
                String cacheState = Environment.getExternalStorageState();
                // Read-only media still counts, because only the existence of cached files is
                // checked.
                boolean storageExists = Environment.MEDIA_MOUNTED.equals(cacheState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(cacheState);
                // Queued downloads are only requested again while the network is connected.
                cacheEnabled = NetworkUtil.isConnected();
                if (activity.audioService != null) {
                    AudioItem playingTrack;
                    boolean playingThis;
                    playingThis = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service plays another playlist a placeholder item stands in, so no
                    // track of this playlist counts as playing.
                    playingTrack = playingThis
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    count = activity.playlist.size();
                    // Stops early once cancelled; the changes already made are kept.
                    for (i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item;
                        boolean playingThisTrack;
                        String fileName;
                        item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        fileName = item.uri;
                        playingThisTrack = false;
                        // Uris are normalized and compared ignoring case, so two spellings of the
                        // same location match.
                        if (playingTrack != null && item.uri != null && playingTrack.uri != null) {
                            playingThisTrack = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
                                    AudioItem.normalizeUri(playingTrack.uri));
                        }
                        // Tracks without a cache entry skip the file checks but can still be
                        // marked as playing below.
                        if (activity.cacheService.isItemAvailable(fileName)) {
                            CacheItem cacheItem;
                            cacheItem = activity.cacheService.getItem(fileName);
                            // An entry flagged as cached whose file is gone is marked as not
                            // downloaded.
                            if (cacheItem.cached) {
                                boolean exists;
                                exists =
                                        storageExists
                                        && activity.cacheService != null
                                        && cacheItem.localFileName != null
                                        && cacheItem.localFileName.length() > 0
                                        && new File(activity.cacheService.getItemPath(fileName)).exists();
                                if (!exists) {
                                    activity.cacheService.setItemDownloaded(fileName, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                // An entry in DOWNLOADED state without the cached flag is
                                // confirmed when its file exists and reset to NONE when it does
                                // not; either way counts as a change.
                                boolean exists;
                                exists =
                                        storageExists
                                        && activity.cacheService != null
                                        && cacheItem.localFileName != null
                                        && cacheItem.localFileName.length() > 0
                                        && new File(activity.cacheService.getItemPath(fileName)).exists();
                                if (exists) {
                                    activity.cacheService.setItemDownloaded(fileName, true);
                                } else {
                                    activity.cacheService.setItemStatus(fileName,
                                            CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                            // Read from the entry fetched above, before this pass changed
                            // anything.
                            CacheItem.Status state = cacheItem.state;
                            // Only downloadable, non-live tracks are queued again.
                            if (cacheEnabled && state == CacheItem.Status.QUEUED) {
                                if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                    activity.cacheService.requestDownload(item.uri);
                                }
                            } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
                                    && (!playingThis || !playingThisTrack)) {
                                // An entry still marked playing or streaming for a track the
                                // service is no longer playing is set to STOPPED.
                                activity.cacheService.setItemStatus(fileName,
                                        CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }
                        // The track the service is playing from this playlist is marked STREAMING,
                        // PLAYING or PAUSED from the service's state; a track in none of those
                        // states keeps its entry as it is.
                        if (playingThis && playingThisTrack) {
                            if (activity.audioService.isPlaying()) {
                                activity.cacheService.setItemStatus(
                                        fileName,
                                        activity.audioService.isStreaming()
                                                ? CacheItem.Status.STREAMING
                                                : CacheItem.Status.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(fileName,
                                        CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }

                } else {
                    // Without a service only the file-existence checks run.
                    count = activity.playlist.size();
                    for (i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fileName = item.uri;
                        if (!activity.cacheService.isItemAvailable(fileName)) {
                            continue;
                        }
                        CacheItem cacheItem = activity.cacheService.getItem(fileName);
                        if (cacheItem.cached) {
                            boolean exists;
                            exists =
                                    storageExists
                                    && activity.cacheService != null
                                    && cacheItem.localFileName != null
                                    && cacheItem.localFileName.length() > 0
                                    && new File(activity.cacheService.getItemPath(fileName)).exists();
                            if (!exists) {
                                activity.cacheService.setItemDownloaded(fileName, false);
                            } else {
                                // A cached entry whose file exists needs no change and does not
                                // set the changed flag.
                                continue;
                            }
                        } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                            boolean exists =
                                    storageExists
                                    && activity.cacheService != null
                                    && cacheItem.localFileName != null
                                    && cacheItem.localFileName.length() > 0
                                    && new File(activity.cacheService.getItemPath(fileName)).exists();
                            if (exists) {
                                activity.cacheService.setItemDownloaded(fileName, true);
                            } else {
                                activity.cacheService.setItemStatus(fileName,
                                        CacheItem.Status.NONE);
                            }
                        } else {
                            // Entries neither cached nor in DOWNLOADED state are left alone.
                            continue;
                        }
                        // Reached only after one of the corrections above.
                        changed = true;
                    }
                }
            }
            // Returned as a Boolean object that onPostExecute unboxes.
            return changed;
        }

        /**
         * Runs on the UI thread after the pass and redraws the list only when entries changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            if (!isCancelled()
                    && ((Boolean) result).booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
