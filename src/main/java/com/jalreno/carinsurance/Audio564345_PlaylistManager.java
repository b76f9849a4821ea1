/*
 * Runs playlist jobs in a background service: LOAD reads a playlist file, EXPAND builds a larger
 * playlist from string-array resources on top of the current one, and SAVE writes the current
 * playlist to a path. IntentService passes each request to onHandleIntent on a single worker
 * thread, in the order they arrive. Each status change is stored both in a field and in shared
 * preferences, so the static helpers can answer from any context, and each outcome is announced by
 * a local broadcast. The current playlist sits in a static field. CANCEL is acted on in
 * onStartCommand, on the main thread.
 */
package com.jalreno.carinsurance;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio564345_PlaylistManager extends IntentService {
    /**
     * Set in onCreate, and every broadcast below goes through it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Shared by all instances and the static accessors; a successful load or expansion replaces
     * it, and so does setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; it is
     * mirrored in preferences under STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile so that a CANCEL handled on the main thread reaches the loader or expander the
     * worker is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so after a CANCEL, later LOAD and EXPAND jobs in this instance are
     * reported as cancelled when they reach their cancel checks.
     */
    private volatile boolean cancelled;

    public Audio564345_PlaylistManager() {
        super( "Audio564345_PlaylistManager" );
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist and overrides the 24-hour
     * default that applies when the extra is absent.
     */
    static Intent createLoadIntent( Context mainContext, String filePath ) {
        Intent theIntent = new Intent( "com.jalreno.carinsurance.Audio564345.PlaylistManager.action.LOAD", null, mainContext, Audio564345_PlaylistManager.class );
        theIntent.putExtra( "com.jalreno.carinsurance.PlaylistManager.extra.FILENAME", filePath );
        theIntent.putExtra( "com.jalreno.carinsurance.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
        return theIntent;
    }

    /**
     * Returns a playlist only when the load ends neither failed nor cancelled and the cache is not
     * too old. Every other outcome returns null after recording a status, except a cancelled load,
     * which records none and leaves the cancel check to onHandleIntent. The loader is stored in
     * the field before loading so that a CANCEL can reach it.
     */
    private Playlist loadPlaylist( String filePath, long cacheExpiry_MilliSecs ) {
        Playlist aPlaylist = null;
        loader = new Playlist.PlaylistLoader();

        if( loader != null ) {
            try {
                long loadTime = System.currentTimeMillis();
                loader.load( this, filePath );

                if( !loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoaderState.FAILED ) {
                    long cacheAge = loadTime - loader.timestamp;

                    // A negative age, where the loader timestamp is later than the load start,
                    // also counts as stale. Example: with the 86,400,000 ms default and a
                    // timestamp 25 hours old, the age of 90,000,000 ms is too large, so the result
                    // is null and the status is STALE. An expiry of 0 or less never expires.
                    if( cacheExpiry_MilliSecs > 0 && (cacheAge < 0 || cacheAge > cacheExpiry_MilliSecs) ) {
                        aPlaylist = null;
                        setStatus( PlaylistStatus.STALE );
                    }
                    else {
                        aPlaylist = new Playlist( loader, this );

                        setStatus( PlaylistStatus.FRESH );

                        // AudioService hears of the playlist before onHandleIntent stores it and
                        // broadcasts.
                        AudioService.onPlaylistLoaded( aPlaylist );
                    }
                }
                else if( loader.state == Playlist.PlaylistLoader.LoaderState.FAILED ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                }
            }
            catch( FileNotFoundException e ) {
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch( IOException e ) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return aPlaylist;
    }

    /**
     * Reads the stored status rather than the field, so no running service is needed; UNKNOWN is
     * returned when nothing is stored. valueOf throws IllegalArgumentException if the stored
     * string is not a constant name.
     */
    static PlaylistStatus getStatus( ContextWrapper appInstance ) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sP;

        sP = appInstance.getSharedPreferences( "com.jalreno.carinsurance.Audio564345.PlaylistManager", 0 );

        if( sP != null )
            if( sP.contains("STATUS") )
                result = PlaylistStatus.valueOf( sP.getString("STATUS", PlaylistStatus.UNKNOWN.name()) );

        return result;
    }

    /**
     * Action and broadcast names start with this prefix; the extra keys use a different one.
     */
    public static String getActionPrefix() {
        return "com.jalreno.carinsurance.Audio564345.PlaylistManager.";
    }

    static void setCurrentPlaylist( Playlist whatPlaylist ) {
        currentPlaylist = whatPlaylist;
    }

    /**
     * A null playlist, or a null or empty path, skips the save and reports ERROR_SAVING with an
     * ERROR broadcast, and an IOException does the same. On success the status becomes SAVED and
     * PLAYLIST_SAVED carries the path.
     */
    private void savePlaylist( Playlist thisPlaylist, String playlistPath ) {
        boolean success = false;

        if( thisPlaylist != null && playlistPath != null && !"".equals( playlistPath ) ) {
            setStatus( PlaylistStatus.SAVING );

            loader = new Playlist.PlaylistLoader( thisPlaylist );

            if( loader == null )
                return;

            try {
                loader.save( this, playlistPath );
                success = true;
                setStatus( PlaylistStatus.SAVED );
                sendSaved( playlistPath );
            }
            catch( IOException e ) {
                e.printStackTrace();
            }
        }

        if( !success ) {
            setStatus( PlaylistStatus.ERROR_SAVING );
            sendError( playlistPath, null );
        }
    }

    /**
     * Every status change goes through here, which keeps the field and the stored copy read by
     * getStatus equal.
     */
    private void setStatus( PlaylistStatus newStatus ) {
        status = newStatus;
        saveStatus( "STATUS", status );
    }

    private void sendSaved( String filePath ) {
        Intent broadcastIntent;

        broadcastIntent = new Intent();
        broadcastIntent.setAction( "com.jalreno.carinsurance.Audio564345.PlaylistManager.broadcast.PLAYLIST_SAVED" );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

        broadcastIntent.putExtra( "com.jalreno.carinsurance.PlaylistManager.extra.FILENAME", filePath );
        broadcaster.sendBroadcast( broadcastIntent );
    }

    private void saveStatus( String keyName, PlaylistStatus theStatus ) {
        SharedPreferences sP = getSharedPreferences( "com.jalreno.carinsurance.Audio564345.PlaylistManager", 0 );

        if( sP != null ) {
            SharedPreferences.Editor sPEditor = sP.edit();

            if( sPEditor != null ) {
                sPEditor.putString( keyName, theStatus.name() );
                // commit writes synchronously on the worker thread before the next step runs.
                sPEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the current status, so callers set the status first; FILENAME and
     * PLAYLIST_ID are added only when they are non-null.
     */
    private void sendError( String filePath, String playlistID ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( "com.jalreno.carinsurance.Audio564345.PlaylistManager.broadcast.ERROR" );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

        broadcastIntent.putExtra( "com.jalreno.carinsurance.PlaylistManager.extra.STATUS", status.name() );

        if( filePath != null )
            broadcastIntent.putExtra( "com.jalreno.carinsurance.PlaylistManager.extra.FILENAME", filePath );

        if( playlistID != null )
            broadcastIntent.putExtra( "com.jalreno.carinsurance.PlaylistManager.extra.PLAYLIST_ID", playlistID );

        broadcaster.sendBroadcast( broadcastIntent );
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, so they report the last recorded step even after the
     * service has stopped.
     */
    static boolean isExpanding( ContextWrapper appInstance ) {
        return getStatus( appInstance ) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding( ContextWrapper appInstance ) {
        PlaylistStatus status = getStatus( appInstance );
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding( ContextWrapper appInstance ) {
        PlaylistStatus status = getStatus( appInstance );
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy() {
        // A running save is left alone; a load that has started or is running is marked cancelled
        // by setting its state directly.
        if( status != PlaylistStatus.SAVING && loader != null ) {
            if( loader.state == Playlist.PlaylistLoader.LoaderState.STARTED || loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING )
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is stopped through cancel() instead, before super.onDestroy runs.
        if( expander != null )
            if( expander.state == Playlist.PlaylistExpander.ExpanderState.STARTED || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING )
                expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        if( intent != null ) {
            final String action = intent.getAction();

            if( "com.jalreno.carinsurance.Audio564345.PlaylistManager.action.LOAD".equals( action ) ) {
                boolean sendStatus = false;
                // LOADING is recorded before the path is checked, so getStatus reports it from the
                // start of the job.
                setStatus( PlaylistStatus.LOADING );

                String path = intent.getStringExtra( "com.jalreno.carinsurance.PlaylistManager.extra.FILENAME" );
                long cacheExpiry_MilliSecs = intent.getLongExtra( "com.jalreno.carinsurance.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L );  // 86400000L = 24 hours of milliseconds
                Playlist loadedPlaylist;
                Intent broadcastIntent;

                // A missing or empty path fails at once with ERROR_LOADING, followed only by an
                // ERROR broadcast and not by PLAYLIST_NOT_LOADED.
                if( path == null || "".equals( path ) ) {
                    loadedPlaylist = null;
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    sendStatus = true;
                }
                else {
                    loadedPlaylist = loadPlaylist( path, cacheExpiry_MilliSecs );

                    // Cancellation is checked after the load, and an expander left over from an
                    // earlier EXPAND in this instance counts as well.
                    if( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        sendStatus = true;
                    }
                }
                if( sendStatus ) {
                    sendError( path, null );
                    return;
                }

                if( loadedPlaylist != null ) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction( "com.jalreno.carinsurance.Audio564345.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    // The current playlist is replaced before the broadcast, so receivers that
                    // call getCurrentPlaylist see the new one.
                    currentPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra( "com.jalreno.carinsurance.PlaylistManager.extra.FILENAME", path );
                    broadcastIntent.putExtra( "com.jalreno.carinsurance.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id );
                    broadcaster.sendBroadcast( broadcastIntent );
                }
                else {

                    // A null result without cancellation carries, in its STATUS extra, the status
                    // that loadPlaylist recorded, such as STALE or NOT_FOUND.
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction( "com.jalreno.carinsurance.Audio564345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    broadcastIntent.putExtra( "com.jalreno.carinsurance.PlaylistManager.extra.STATUS", status.name() );
                    broadcastIntent.putExtra( "com.jalreno.carinsurance.PlaylistManager.extra.FILENAME", path );
                    broadcaster.sendBroadcast( broadcastIntent );
                }
            }
            else if( "com.jalreno.carinsurance.Audio564345.PlaylistManager.action.EXPAND".equals( action ) ) {
                setStatus( PlaylistStatus.EXPANDING );
                // EXPAND needs a current playlist supplied by a LOAD, an earlier EXPAND or
                // setCurrentPlaylist.
                Playlist basePlaylist = currentPlaylist;

                if( basePlaylist == null ) {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    sendError( null, null );
                    return;
                }

                String rootExpansionID = basePlaylist.id;
                // Each id must name a string array; 0, the default, names no resource, and
                // getStringArray throws Resources.NotFoundException for it.
                int filesRes_id = intent.getIntExtra( "com.jalreno.carinsurance.PlaylistManager.extra.FILES_RES_ID", 0 );
                int titlesRes_id = intent.getIntExtra( "com.jalreno.carinsurance.PlaylistManager.extra.TITLES_RES_ID", 0 );
                int descriptionsRes_id = intent.getIntExtra( "com.jalreno.carinsurance.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                int trackTypesRes_id = intent.getIntExtra( "com.jalreno.carinsurance.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
                String savePath = intent.getStringExtra( "com.jalreno.carinsurance.PlaylistManager.extra.FILENAME" );
                // Only the empty string is excluded here, so a null path with the flag set reaches
                // savePlaylist, which reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals( savePath ) && intent.getBooleanExtra( "com.jalreno.carinsurance.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

                Playlist expandedPlaylist = null;
                Intent broadcastIntent;

                // A CANCEL that arrived earlier ends the job before any resource is read.
                if( cancelled ) {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    sendError( null, basePlaylist.id );
                    return;
                }
                else {
                    Resources resources = getResources();

                    if( resources != null ) {
                        expander = new Playlist.PlaylistExpander( basePlaylist.id, basePlaylist.name );
                        if( expander != null ) {
                            String files[] = resources.getStringArray( filesRes_id );
                            String titles[] = resources.getStringArray( titlesRes_id );
                            String descriptions[] = resources.getStringArray( descriptionsRes_id );
                            String trackTypes[] = resources.getStringArray( trackTypesRes_id );
                            expander.metadata = basePlaylist.metadata;
                            expander.extras = basePlaylist.extras;
                            expander.options = basePlaylist.options;
                            expander.attributes = basePlaylist.attributes;
                            expandedPlaylist = expander.expand( files, titles, descriptions, trackTypes ).build();
                        }
                    }
                }

                // A cancel during expansion takes precedence, so any built playlist is dropped.
                if( expander != null && expander.isCancelled() ) {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    sendError( null, rootExpansionID );
                    return;
                }

                if( expandedPlaylist != null ) {
                    setStatus( PlaylistStatus.EXPANDED );
                    // AudioService is given the base playlist before currentPlaylist switches to
                    // the expanded one.
                    AudioService.onPlaylistExpanded( basePlaylist );

                    broadcastIntent = new Intent();
                    broadcastIntent.setAction( "com.jalreno.carinsurance.Audio564345.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra( "com.jalreno.carinsurance.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );
                    broadcaster.sendBroadcast( broadcastIntent );

                    // Saving runs after the EXPANDED broadcast, so the stored status then moves to
                    // SAVING and on to SAVED or ERROR_SAVING.
                    if( saveAfterExpanding )
                        savePlaylist( expandedPlaylist, savePath );
                }
                else {
                    // Reached when there are no resources or when the build returns null.
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    sendError( null, rootExpansionID );
                }
            }
            else if( "com.jalreno.carinsurance.Audio564345.PlaylistManager.action.SAVE".equals( action ) ) {
                // savePlaylist sets SAVING again when its inputs are valid; a null current
                // playlist ends as ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );
                savePlaylist( currentPlaylist, intent.getStringExtra( "com.jalreno.carinsurance.PlaylistManager.extra.FILENAME" ) );
            }
            else if( "com.jalreno.carinsurance.Audio564345.PlaylistManager.action.CANCEL".equals( action ) ) {
            }
        }
    }

    /**
     * Runs on the main thread for each start request before IntentService queues it, so a CANCEL
     * acts at once instead of waiting behind queued jobs.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        if( intent != null ) {
            final String action = intent.getAction();

            if( "com.jalreno.carinsurance.Audio564345.PlaylistManager.action.CANCEL".equals( action ) ) {
                // Remembered so that requests still queued are reported as cancelled
                cancelled = true;

                if( loader != null )
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if( expander != null )
                    expander.cancel();

                // Requests a stop, and onDestroy then cancels again whatever is still started or
                // running.
                stopSelf();
            }
        }
        // The superclass queues every intent for onHandleIntent, CANCEL included, and the CANCEL
        // branch there does nothing.
        return super.onStartCommand( intent, flags, startId );
    }
}
