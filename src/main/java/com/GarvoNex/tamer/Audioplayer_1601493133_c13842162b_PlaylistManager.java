/*
 * Runs playlist loading, expanding and saving as queued background work, driven by LOAD, EXPAND,
 * SAVE and CANCEL intents whose actions share one prefix. onHandleIntent handles one request at a
 * time on the worker thread, calls loadPlaylist or the expander and savePlaylist, and reports each
 * outcome as a local broadcast carrying filename, playlist id or status extras. The last loaded or
 * expanded playlist lives in a static field that EXPAND and SAVE read, so they need a prior LOAD,
 * EXPAND or setCurrentPlaylist call. Each status change is also written to private
 * SharedPreferences, which the static query methods read from any context.
 */
package com.GarvoNex.tamer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An ({@link android.app.IntentService}) to manage playlists in the background:
 * loading, saving and expanding them.
 */
public class Audioplayer_1601493133_c13842162b_PlaylistManager
    extends IntentService
{
    /**
     * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
     * broadcast.ERROR, so senders and receivers must build names from it.
     */
    public static String getActionPrefix()
    {
        return "com.example.tamer.Audioplayer_1601493133_c13842162b.PlaylistManager.";
    }


    /**
     * Shared across instances and threads: LOAD and EXPAND replace it on success, EXPAND and SAVE
     * read it, and it stays null until one of them or setCurrentPlaylist sets it.
     */
    private static Playlist currentPlaylist;
    /*package*/ static void setCurrentPlaylist( Playlist playlist )
    {
        currentPlaylist = playlist;
    }
    /*package*/ static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change its state to
     * cancel work that onHandleIntent is doing on the worker thread; it holds whichever file
     * object the latest load or save created.
     */
    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * Set only by EXPAND; main-thread cancel calls reach the running expander through this field.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the value last written to preferences; broadcastError and PLAYLIST_NOT_LOADED send
     * its name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;


    public Audioplayer_1601493133_c13842162b_PlaylistManager()
    {
        super( "Audioplayer_1601493133_c13842162b_PlaylistManager" );
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every broadcast goes through this manager, and onHandleIntent only runs after onCreate,
        // so it is set before first use.
        this.broadcastManager = LocalBroadcastManager.getInstance( this );
    }


    @Override
    public void onDestroy()
    {
        // A save in progress is left alone so its file is not marked cancelled; a load that is in
        // progress or reading is marked cancelled instead.
        if ( this.status != PlaylistStatus.SAVING )
        {
            if ( (this.playlistFile != null ) &&
                 ( this.playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.IN_PROGRESS ||
                   this.playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.READING ) )
            {
                this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }

        }

        // Stops an expansion that is starting or in progress.
        if ( (this.playlistExpander != null) &&
             ( this.playlistExpander.status == Playlist.PlaylistExpander.PlaylistExpanderState.IN_PROGRESS ||
               this.playlistExpander.status == Playlist.PlaylistExpander.PlaylistExpanderState.STARTING ) )
        {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }


    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while
        // onHandleIntent is still busy with an earlier request; the intent still goes to super and
        // later reaches onHandleIntent, which ignores it.
        if ( (intent != null) &&
             getActionPrefix().concat( "action.CANCEL" ).equals( intent.getAction() ) )
        {
            this.cancelled = true;

            if ( this.playlistFile != null )
                this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;

            if ( this.playlistExpander != null )
                this.playlistExpander.cancel();

            // Stops the service, which leads to onDestroy and its own cancel checks.
            stopSelf();
        }

        return super.onStartCommand( intent, flags, startId );
    }


    @Override
    protected void onHandleIntent( Intent intent )
    {
        if ( intent != null )
        {
            final String action = intent.getAction();

            // LOAD reads the file and broadcasts PLAYLIST_LOADED with the playlist id, or
            // PLAYLIST_NOT_LOADED with the status loadPlaylist set, such as NOT_FOUND or STALE.
            if ( getActionPrefix().concat( "action.LOAD" ).equals( action ) )
            {
                setStatus( PlaylistStatus.LOADING );
                final String filename = intent.getStringExtra( "com.example.tamer.PlaylistManager.extra.FILENAME" );
                // Defaults to 86400000 ms, one day (24 × 60 × 60 × 1000); zero or less turns the
                // age check off, as createLoadIntent does.
                final long maxAge = intent.getLongExtra( "com.example.tamer.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                         86400000L );

                // A missing or empty filename fails before any file object is created.
                if ( (filename == null) || "".equals( filename ) )
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                    return;
                }

                Playlist playlist = loadPlaylist( filename, maxAge );

                // Checked after loading so a cancel that arrived meanwhile wins: CANCELLED_LOADING
                // overwrites whatever status loadPlaylist set and no LOADED broadcast is sent,
                // even if a playlist was read.
                if ( this.cancelled ||
                     ( (this.playlistFile != null) && this.playlistFile.isCancelled() ) ||
                     ( (this.playlistExpander != null) && this.playlistExpander.isCancelled() ) )
                {
                    setStatus( PlaylistStatus.CANCELLED_LOADING );

                    broadcastError( filename, null );
                    return;
                }

                if ( playlist != null )
                {
                    final Intent bintent = new Intent();
                    bintent.setAction( getActionPrefix().concat( "broadcast.PLAYLIST_LOADED" ) );
                    bintent.addCategory( Intent.CATEGORY_DEFAULT );
                    // Becomes the target of later EXPAND and SAVE requests.
                    currentPlaylist = playlist;
                    bintent.putExtra( "com.example.tamer.PlaylistManager.extra.FILENAME", filename );
                    bintent.putExtra( "com.example.tamer.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
                    this.broadcastManager.sendBroadcast( bintent );
                }
                else
                {
                    final Intent bintent = new Intent();
                    bintent.setAction( getActionPrefix().concat( "broadcast.PLAYLIST_NOT_LOADED" ) );
                    bintent.addCategory( Intent.CATEGORY_DEFAULT );
                    bintent.putExtra( "com.example.tamer.PlaylistManager.extra.STATUS", this.status.name() );
                    bintent.putExtra( "com.example.tamer.PlaylistManager.extra.FILENAME", filename );
                    this.broadcastManager.sendBroadcast( bintent );
                }
            }
            else
            if ( getActionPrefix().concat( "action.EXPAND" ).equals( action ) )
            {
                setStatus( PlaylistStatus.EXPANDING );
                Playlist target = currentPlaylist;

                if ( target == null )
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                    return;
                }

                final String playlistId = target.id;

                // Resource ids of the string arrays handed to expand in files, titles,
                // descriptions, types order.
                int filesResId = intent.getIntExtra( "com.example.tamer.PlaylistManager.extra.FILES_RES_ID", 0 );
                int titlesResId = intent.getIntExtra( "com.example.tamer.PlaylistManager.extra.TITLES_RES_ID", 0 );
                int descsResId = intent.getIntExtra( "com.example.tamer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                int typesResId = intent.getIntExtra( "com.example.tamer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
                final String filename = intent.getStringExtra( "com.example.tamer.PlaylistManager.extra.FILENAME" );
                // An empty filename turns saving off even when SAVE_AFTER_EXPANDING is true.
                final boolean saveAfterExpanding = ( ! "".equals( filename ) ) &&
                                                   intent.getBooleanExtra( "com.example.tamer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

                Playlist playlist = null;

                if ( this.cancelled )
                {
                    // Cancelled before expanding. Don't even create the object.
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, target.id );
                    return;
                }
                else if ( target != null )
                {
                    Resources resources = getResources();

                    if ( resources != null )
                    {
                        // The expander is seeded with the target's id, name, file, filter, folder
                        // and sort before expand and build run on the resource arrays.
                        this.playlistExpander = new Playlist.PlaylistExpander( target.id, target.name );

                        if ( this.playlistExpander != null )
                        {
                            String[] files = resources.getStringArray( filesResId );
                            String[] titles = resources.getStringArray( titlesResId );
                            String[] descriptions = resources.getStringArray( descsResId );
                            String[] types = resources.getStringArray( typesResId );

                            this.playlistExpander.file = target.file;
                            this.playlistExpander.filter = target.filter;
                            this.playlistExpander.folder = target.folder;
                            this.playlistExpander.sort = target.sort;
                            playlist = this.playlistExpander.expand( files, titles, descriptions, types ).build();
                        }
                    }
                }

                // Cancellation is checked before the result, so a cancelled expansion reports
                // CANCELLED_EXPANDING even if build returned a playlist.
                if ( this.playlistExpander != null )
                {
                    if ( this.playlistExpander.isCancelled() )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );

                        broadcastError( null, playlistId );
                        return;
                    }
                }

                if ( playlist == null )
                {
                    // the playlistExpander was unable to expand
                    setStatus( PlaylistStatus.ERROR_EXPANDING );

                    broadcastError( null, playlistId );
                    return;
                }

                if ( playlist != null )
                {
                    setStatus( PlaylistStatus.EXPANDED );

                    // AudioService gets the expanded playlist before the broadcast goes out and
                    // before any save.
                    AudioService.playlistExpanded( playlist );

                    final Intent bintent = new Intent();
                    bintent.setAction( getActionPrefix().concat( "broadcast.PLAYLIST_EXPANDED" ) );
                    bintent.addCategory( Intent.CATEGORY_DEFAULT );
                    currentPlaylist = playlist;
                    bintent.putExtra( "com.example.tamer.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
                    this.broadcastManager.sendBroadcast( bintent );

                    // A failed save here sends ERROR after PLAYLIST_EXPANDED has already gone out
                    // and leaves the status ERROR_SAVING.
                    if ( saveAfterExpanding )
                        savePlaylist( playlist, filename );
                }
            }
            else if ( getActionPrefix().concat( "action.SAVE" ).equals( action ) )
            {
                // SAVE writes the current playlist; savePlaylist broadcasts PLAYLIST_SAVED or
                // ERROR, including when no playlist is current or the filename is empty.
                setStatus( PlaylistStatus.SAVING );
                Playlist target = currentPlaylist;
                final String filename = intent.getStringExtra( "com.example.tamer.PlaylistManager.extra.FILENAME" );
                savePlaylist( target, filename );
            } else if ( getActionPrefix().concat( "action.CANCEL" ).equals( action ) )
            {
                // nothing to do: cancel is intercepted in onStartCommand()
                // nothing is broadcasted: intent is used directly to cancel
            }
        }
    }


    /**
     * @return On success a valid {@link Playlist} object, otherwise {@code null};
     */
    private Playlist loadPlaylist( String playlistFilename, long maxAgeMillisecs )
    {
        Playlist target = null;

        // Kept in the field rather than a local so a CANCEL on the main thread can mark it
        // cancelled while load runs.
        this.playlistFile = new Playlist.PlaylistFile();

        if ( this.playlistFile != null )
        {
            try
            {
                // Taken before reading so the age is measured from when the load started.
                final long now = System.currentTimeMillis();

                this.playlistFile.load( this, playlistFilename );

                // A cancelled or unreadable file sets ERROR_LOADING here; onHandleIntent then
                // replaces it with CANCELLED_LOADING when it sees the cancel.
                if ( ( this.playlistFile.isCancelled() ) ||
                     ( this.playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.INVALID ) )
                {
                    // playlist was not loaded: it could not be read or is was cancelled
                    // (a cancel sets CANCELLED_LOADING afterwards)
                    setStatus( PlaylistStatus.ERROR_LOADING );
                }
                else
                {
                    final long age = now - this.playlistFile.timestamp;

                    // With maxAge 86400000, a file stamped 90000000 ms ago has age 90000000 >
                    // 86400000 and is STALE; a timestamp in the future gives a negative age and is
                    // STALE too, and either way null is returned.
                    if ( (maxAgeMillisecs > 0) &&
                         ( (age < 0) || (age > maxAgeMillisecs) ) )
                    {
                        // playlist was not loaded: it was older than the max age
                        setStatus( PlaylistStatus.STALE );
                    }
                    else
                    {
                        target = new Playlist( this.playlistFile, this );

                        setStatus( PlaylistStatus.FRESH );

                        // AudioService hears of the playlist here, before onHandleIntent's cancel
                        // check and broadcast.
                        AudioService.playlistLoaded( target );
                    }
                }
            }
            catch ( FileNotFoundException fnfx )
            {
                // playlist was not loaded: it does not exist
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch ( IOException iox )
            {
                // Other read failures map to ERROR_LOADING; FileNotFoundException, an IOException
                // subclass, is caught first and maps to NOT_FOUND.
                iox.printStackTrace();
                // playlist was not loaded: it could not be read due to some other IOException problem
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return target;
    }


    /**
     * Each path ends in one broadcast: PLAYLIST_SAVED with the filename on success, or ERROR with
     * status ERROR_SAVING when the target or filename is missing or the write throws.
     */
    private void savePlaylist( Playlist target, String newFilename )
    {
        if ( (target != null) &&
             (newFilename != null) && ! "".equals( newFilename ) )
        {
            setStatus( PlaylistStatus.SAVING );

            // Replaces the field, so onDestroy, seeing SAVING, leaves this file alone, while a
            // CANCEL intent can still mark it cancelled.
            this.playlistFile = new Playlist.PlaylistFile( target );

            if ( this.playlistFile != null )
            {
                try
                {
                    this.playlistFile.save( this, newFilename );

                    setStatus( PlaylistStatus.SAVED );

                    broadcastSaved( newFilename );

                    // Returns early so the shared error tail below runs only on failure.
                    return;  // success
                }
                catch ( IOException iox )
                {
                    iox.printStackTrace();
                }
            }
        }

        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( newFilename, null );
    }


    /**
     * Each status change goes to both the field and preferences, so components polling getStatus
     * see the same state.
     */
    private void setStatus( PlaylistStatus status )
    {
        this.status = status;

        saveStatus( "STATUS", status );
    }


    private void saveStatus( String prefsKey, PlaylistStatus status )
    {
        SharedPreferences prefs = getSharedPreferences( "com.example.tamer.Audioplayer_1601493133_c13842162b.PlaylistManager", Context.MODE_PRIVATE );

        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();

            if ( editor != null )
            {
                editor.putString( prefsKey, status.name() );
                // commit writes synchronously on the worker thread, so the stored status is
                // current before the next step or broadcast.
                editor.commit();
            }
        }
    }


    /*package*/ static PlaylistStatus getStatus( ContextWrapper contextWrapper )
    {
        // Falls back to UNKNOWN when no status has been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences( "com.example.tamer.Audioplayer_1601493133_c13842162b.PlaylistManager", Context.MODE_PRIVATE );

        if ( (prefs != null) &&
             prefs.contains( "STATUS" ) )
        {
            status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
        }

        return status;
    }


    /*package*/ static boolean isExpanding( ContextWrapper contextWrapper )
    {
        // Reads the persisted status, so it needs no service instance, only a ContextWrapper such
        // as an activity.
        return getStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
    }


    /*package*/ static boolean isLoadingOrExpanding( ContextWrapper contextWrapper )
    {
        PlaylistStatus status = getStatus( contextWrapper );

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    /*package*/ static boolean isSavingOrExpanding( ContextWrapper contextWrapper )
    {
        PlaylistStatus status = getStatus( contextWrapper );

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /*package*/ static Intent createLoadIntent( Context context, String filenameToLoad )
    {
        // MAX_AGE 0 disables the age check in loadPlaylist, so a file of any age is accepted.
        Intent intent = new Intent( getActionPrefix().concat( "action.LOAD" ),
                                    null, context, Audioplayer_1601493133_c13842162b_PlaylistManager.class );
        intent.putExtra( "com.example.tamer.PlaylistManager.extra.FILENAME", filenameToLoad );
        intent.putExtra( "com.example.tamer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l );
        return intent;
    }


    private void broadcastSaved( String filename )
    {
        final Intent bintent = new Intent();
        bintent.setAction( getActionPrefix().concat( "broadcast.PLAYLIST_SAVED" ) );
        bintent.addCategory( Intent.CATEGORY_DEFAULT );
        bintent.putExtra( "com.example.tamer.PlaylistManager.extra.FILENAME", filename );

        this.broadcastManager.sendBroadcast( bintent );
    }


    /**
     * STATUS is always included; FILENAME and PLAYLIST_ID only when non-null, so receivers must
     * allow them to be absent.
     */
    private void broadcastError( String filename, String playlistId )
    {
        final Intent bintent = new Intent();
        bintent.setAction( getActionPrefix().concat( "broadcast.ERROR" ) );
        bintent.addCategory( Intent.CATEGORY_DEFAULT );
        bintent.putExtra( "com.example.tamer.PlaylistManager.extra.STATUS", this.status.name() );
        if ( filename != null )
            bintent.putExtra( "com.example.tamer.PlaylistManager.extra.FILENAME", filename );
        if ( playlistId != null )
            bintent.putExtra( "com.example.tamer.PlaylistManager.extra.PLAYLIST_ID", playlistId );

        this.broadcastManager.sendBroadcast( bintent );
    }
}
