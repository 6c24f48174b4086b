/*
 * Tests a playlist manager service that is driven by action intents and answers with broadcasts.
 * Each test starts the manager through the host with a request and waits for a named broadcast. It
 * then checks the status extra, the manager's current playlist, the playlist shared with
 * AudioService, or the status kept in shared preferences. setUp clears the static current playlist
 * and writes the same road.playlist file, so every test starts from one known state. The last test
 * drives the playlist expander directly to check how it picks and orders tracks.
 */
package com.GarvoNex.tamer;

import static com.GarvoNex.tamer.Host.PLAYLISTS;
import static com.GarvoNex.tamer.Host.PLAYLIST_EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private static final Class<Audioplayer_1601493133_c13842162b_PlaylistManager> MANAGER = Audioplayer_1601493133_c13842162b_PlaylistManager.class;

    /**
     * Built fresh in setUp and closed in tearDown. Its app context, start, await, settle and
     * broadcasts list are the tests' only way to reach the manager.
     */
    private Host host;

    @Before
    public void setUp() throws IOException
    {
        this.host = new Host();
        // The current playlist is static, so it must be cleared here. Otherwise a playlist loaded
        // by an earlier test would let the expand and save error cases succeed, depending on test
        // order.
        Audioplayer_1601493133_c13842162b_PlaylistManager.setCurrentPlaylist( null );
        // Holds a comment line plus id, name, filter and sort lines; the expand test later expects
        // the filter value to survive a save.
        writePlaylist( "road.playlist", "# made by hand\nid=road\nname=On the road\nfilter=music\nsort=title\n" );
    }

    @After
    public void tearDown()
    {
        this.host.close();
    }

    private File writePlaylist( String filename, String text ) throws IOException
    {
        // Only the bare filename is passed to the manager, so the file goes in the app's private
        // files directory.
        File file = this.host.app.getFileStreamPath( filename );
        // Files.write replaces an existing file, so writing the same name again gives new contents
        // and a new modification time.
        Files.write( file.toPath(), text.getBytes( StandardCharsets.UTF_8 ) );
        return file;
    }

    private Intent intent( String action, String filename )
    {
        // For example, action "LOAD" becomes PLAYLISTS + "action.LOAD". A null filename is still
        // put as an extra, which the null-filename cases rely on.
        return new Intent( PLAYLISTS + "action." + action ).putExtra( PLAYLIST_EXTRA + "FILENAME", filename );
    }

    private Intent expandIntent( String filename, boolean save )
    {
        // The four resource ids name parallel arrays of files, titles, descriptions and types; the
        // flag asks for a save once expansion is done.
        return intent( "EXPAND", filename )
                .putExtra( PLAYLIST_EXTRA + "FILES_RES_ID", R.array.track_files )
                .putExtra( PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.track_titles )
                .putExtra( PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions )
                .putExtra( PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types )
                .putExtra( PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", save );
    }

    private String status( Intent broadcast )
    {
        return broadcast.getStringExtra( PLAYLIST_EXTRA + "STATUS" );
    }

    private static List<String> titles( Playlist playlist )
    {
        List<String> titles = new ArrayList<String>();
        // Titles are kept in playlist order, so comparing the joined list also checks the order.
        for ( Playlist.Track track : playlist.tracks ) titles.add( track.title );
        return titles;
    }

    private void load( String filename )
    {
        // Uses the manager's own createLoadIntent and waits for PLAYLIST_LOADED, so the next step
        // sees the new current playlist.
        this.host.start( MANAGER, Audioplayer_1601493133_c13842162b_PlaylistManager.createLoadIntent( this.host.app, filename ) );
        this.host.await( PLAYLISTS + "broadcast.PLAYLIST_LOADED" );
    }

    @Test
    public void loadTellsFreshFromStaleAndMissing() throws IOException
    {
        this.host.start( MANAGER, intent( "LOAD", "road.playlist" ) );
        Intent loaded = this.host.await( PLAYLISTS + "broadcast.PLAYLIST_LOADED" );
        assertEquals( "road", loaded.getStringExtra( PLAYLIST_EXTRA + "PLAYLIST_ID" ) );
        assertEquals( "On the road", Audioplayer_1601493133_c13842162b_PlaylistManager.getCurrentPlaylist().name );
        // A successful load also sets AudioService.playlist, so the player and the manager hold
        // the same playlist.
        assertEquals( "road", AudioService.playlist.id );
        assertEquals( PlaylistStatus.FRESH, Audioplayer_1601493133_c13842162b_PlaylistManager.getStatus( this.host.app ) );

        File old = writePlaylist( "old.playlist", "id=old\n" );
        // Moves the file back 25 hours. setLastModified returns false if the time could not be
        // set, so the assert keeps the STALE check from running on a fresh file.
        assertTrue( old.setLastModified( System.currentTimeMillis() - 25 * 3600 * 1000L ) );
        this.host.start( MANAGER, intent( "LOAD", "old.playlist" ) );
        // A plain LOAD reports stale, unreadable and missing files on PLAYLIST_NOT_LOADED, with
        // the reason in the STATUS extra.
        assertEquals( "STALE", status( this.host.await( PLAYLISTS + "broadcast.PLAYLIST_NOT_LOADED" ) ) );

        // Has no key=value lines, so loading it ends in ERROR_LOADING rather than NOT_FOUND.
        writePlaylist( "bad.playlist", "not a playlist\n" );
        this.host.start( MANAGER, intent( "LOAD", "bad.playlist" ) );
        assertEquals( "ERROR_LOADING", status( this.host.await( PLAYLISTS + "broadcast.PLAYLIST_NOT_LOADED" ) ) );

        this.host.start( MANAGER, intent( "LOAD", "none.playlist" ) );
        assertEquals( "NOT_FOUND", status( this.host.await( PLAYLISTS + "broadcast.PLAYLIST_NOT_LOADED" ) ) );

        // A null filename is reported on the general ERROR broadcast, not on PLAYLIST_NOT_LOADED.
        this.host.start( MANAGER, intent( "LOAD", null ) );
        assertEquals( "ERROR_LOADING", status( this.host.await( PLAYLISTS + "broadcast.ERROR" ) ) );

        // An explicit load takes a file of any age
        load( "old.playlist" );
        assertEquals( "old", Audioplayer_1601493133_c13842162b_PlaylistManager.getCurrentPlaylist().id );
    }

    @Test
    public void expandBuildsTheTracksAndSavesThemWhenAsked() throws IOException
    {
        load( "road.playlist" );
        // An empty filename still expands the current playlist, whose id comes from the loaded
        // road file.
        this.host.start( MANAGER, expandIntent( "", true ) );
        assertEquals( "road", this.host.await( PLAYLISTS + "broadcast.PLAYLIST_EXPANDED" ).getStringExtra( PLAYLIST_EXTRA + "PLAYLIST_ID" ) );
        // Expansion replaces the tracks in both the manager and AudioService. Evening comes before
        // Morning, in line with road's sort=title.
        assertEquals( "[Evening, Morning]", titles( Audioplayer_1601493133_c13842162b_PlaylistManager.getCurrentPlaylist() ).toString() );
        assertEquals( "[Evening, Morning]", titles( AudioService.playlist ).toString() );

        this.host.start( MANAGER, expandIntent( "expanded.playlist", true ) );
        this.host.await( PLAYLISTS + "broadcast.PLAYLIST_EXPANDED" );
        // PLAYLIST_EXPANDED is awaited before PLAYLIST_SAVED, matching the order the manager sends
        // them.
        assertEquals( "expanded.playlist", this.host.await( PLAYLISTS + "broadcast.PLAYLIST_SAVED" ).getStringExtra( PLAYLIST_EXTRA + "FILENAME" ) );
        assertEquals( PlaylistStatus.SAVED, Audioplayer_1601493133_c13842162b_PlaylistManager.getStatus( this.host.app ) );

        load( "expanded.playlist" );
        Playlist saved = Audioplayer_1601493133_c13842162b_PlaylistManager.getCurrentPlaylist();
        assertEquals( "[Evening, Morning]", titles( saved ).toString() );
        // Reloading the saved file shows that the track paths and the filter line both survived
        // the save.
        assertEquals( "music/evening.mp3", saved.tracks.get( 0 ).file );
        assertEquals( "music", saved.filter );
    }

    @Test
    public void expandAndSaveWithoutAPlaylistOrNameAreErrors()
    {
        // No playlist is loaded, since setUp cleared it, so expansion fails on the ERROR
        // broadcast.
        this.host.start( MANAGER, expandIntent( "x.playlist", false ) );
        assertEquals( "ERROR_EXPANDING", status( this.host.await( PLAYLISTS + "broadcast.ERROR" ) ) );

        this.host.start( MANAGER, intent( "SAVE", "x.playlist" ) );
        assertEquals( "ERROR_SAVING", status( this.host.await( PLAYLISTS + "broadcast.ERROR" ) ) );

        load( "road.playlist" );
        // Even with a playlist loaded, a save with no filename fails.
        this.host.start( MANAGER, intent( "SAVE", null ) );
        assertEquals( "ERROR_SAVING", status( this.host.await( PLAYLISTS + "broadcast.ERROR" ) ) );

        this.host.start( MANAGER, intent( "SAVE", "copy.playlist" ) );
        // The FILENAME extra echoes the name the playlist was saved under.
        assertEquals( "copy.playlist", this.host.await( PLAYLISTS + "broadcast.PLAYLIST_SAVED" ).getStringExtra( PLAYLIST_EXTRA + "FILENAME" ) );
    }

    @Test
    public void cancelStopsALoadAndAnExpansionInProgress()
    {
        Audioplayer_1601493133_c13842162b_PlaylistManager manager =
                this.host.start( MANAGER, Audioplayer_1601493133_c13842162b_PlaylistManager.createLoadIntent( this.host.app, "road.playlist" ) );
        this.host.await( PLAYLISTS + "broadcast.PLAYLIST_LOADED" );
        Playlist loaded = Audioplayer_1601493133_c13842162b_PlaylistManager.getCurrentPlaylist();

        // The worker is held, so each request is still in hand when CANCEL comes
        Looper worker = ReflectionHelpers.getField( manager, "mServiceLooper" );
        // Pausing the worker looper queues LOAD, EXPAND and CANCEL before any of them runs. The
        // looper is read from the manager's private mServiceLooper field.
        shadowOf( worker ).pause();
        this.host.start( MANAGER, intent( "LOAD", "road.playlist" ) );
        this.host.start( MANAGER, expandIntent( "", false ) );
        this.host.start( MANAGER, new Intent( PLAYLISTS + "action.CANCEL" ) );
        shadowOf( worker ).unPause();

        // The two cancellation errors arrive in the order the requests were queued.
        assertEquals( "CANCELLED_LOADING", status( this.host.await( PLAYLISTS + "broadcast.ERROR" ) ) );
        assertEquals( "CANCELLED_EXPANDING", status( this.host.await( PLAYLISTS + "broadcast.ERROR" ) ) );
        // settle lets all queued work finish before counting, so any late broadcast from a
        // cancelled request would change the count of 3.
        this.host.settle();
        assertEquals( 3, this.host.broadcasts.size() );
        // The stored status is the one from the later request, the cancelled expansion.
        assertEquals( PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1601493133_c13842162b_PlaylistManager.getStatus( this.host.app ) );
        // The cancelled load did not replace the playlist loaded before the worker was paused.
        assertEquals( loaded, Audioplayer_1601493133_c13842162b_PlaylistManager.getCurrentPlaylist() );
    }

    @Test
    public void statusIsReadFromAnyContext()
    {
        Context context = this.host.app;
        // With nothing stored yet, the status reads as UNKNOWN.
        assertEquals( PlaylistStatus.UNKNOWN, Audioplayer_1601493133_c13842162b_PlaylistManager.getStatus( this.host.app ) );

        // Writes STATUS straight into the preferences file the manager reads. commit finishes the
        // write before the checks run.
        context.getSharedPreferences( "com.example.tamer.Audioplayer_1601493133_c13842162b.PlaylistManager", Context.MODE_PRIVATE )
               .edit().putString( "STATUS", "EXPANDING" ).commit();
        // EXPANDING counts as expanding, loading-or-expanding and saving-or-expanding.
        assertTrue( Audioplayer_1601493133_c13842162b_PlaylistManager.isExpanding( this.host.app ) );
        assertTrue( Audioplayer_1601493133_c13842162b_PlaylistManager.isLoadingOrExpanding( this.host.app ) );
        assertTrue( Audioplayer_1601493133_c13842162b_PlaylistManager.isSavingOrExpanding( this.host.app ) );

        context.getSharedPreferences( "com.example.tamer.Audioplayer_1601493133_c13842162b.PlaylistManager", Context.MODE_PRIVATE )
               .edit().putString( "STATUS", "LOADING" ).commit();
        // LOADING counts only as loading-or-expanding.
        assertFalse( Audioplayer_1601493133_c13842162b_PlaylistManager.isExpanding( this.host.app ) );
        assertTrue( Audioplayer_1601493133_c13842162b_PlaylistManager.isLoadingOrExpanding( this.host.app ) );
        assertFalse( Audioplayer_1601493133_c13842162b_PlaylistManager.isSavingOrExpanding( this.host.app ) );
    }

    @Test
    public void theDefinitionPicksAndOrdersTheTracks()
    {
        // Parallel arrays: index i in each array describes one track.
        String[] files = { "b/x.mp3", "a/y.mp3", "ab/z.mp3" };
        String[] titles = { "X", "Y", "Z" };
        String[] descriptions = { "3", "1", "2" };
        String[] types = { "music", "speech", "music" };

        Playlist.PlaylistExpander byFolder = new Playlist.PlaylistExpander( "id", "name" );
        // Folder "a" picks a/y.mp3 but not ab/z.mp3, so a folder must match a whole path part, not
        // just a prefix.
        byFolder.folder = "a";
        assertEquals( "[Y]", titles( byFolder.expand( files, titles, descriptions, types ).build() ).toString() );

        Playlist.PlaylistExpander byFile = new Playlist.PlaylistExpander( "id", "name" );
        // A file setting picks only the track with exactly that path.
        byFile.file = "ab/z.mp3";
        assertEquals( "[Z]", titles( byFile.expand( files, titles, descriptions, types ).build() ).toString() );

        Playlist.PlaylistExpander sorted = new Playlist.PlaylistExpander( "id", "name" );
        // Sorting by description orders "1", "2", "3", which are Y, Z and X.
        sorted.sort = "description";
        assertEquals( "[Y, Z, X]", titles( sorted.expand( files, titles, descriptions, types ).build() ).toString() );

        Playlist.PlaylistExpander unknownSort = new Playlist.PlaylistExpander( "id", "name" );
        unknownSort.sort = "colour";
        // An unknown sort key makes build return null.
        assertNull( unknownSort.expand( files, titles, descriptions, types ).build() );

        Playlist.PlaylistExpander unequal = new Playlist.PlaylistExpander( "id", "name" );
        // A types array of length 1 against three files makes build return null.
        assertNull( unequal.expand( files, titles, descriptions, new String[ 1 ] ).build() );

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander( "id", "name" );
        cancelled.cancel();
        // Cancelling before expand makes build return null.
        assertNull( cancelled.expand( files, titles, descriptions, types ).build() );
    }
}
