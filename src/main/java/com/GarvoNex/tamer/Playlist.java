package com.GarvoNex.tamer;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * <p>A playlist: its id and name, its definition, and the tracks that the definition picks.
 * <p>The definition sets conditions on the tracks, each left empty for none: file, the one track
 * file; filter, the type of track; folder, the folder the track files lie in; sort, the track
 * field (file, title, description or type) that orders them.
 */
public class Playlist
{
    public final String id;
    public final String name;
    public final String file;
    public final String filter;
    public final String folder;
    public final String sort;
    public final List<Track> tracks;


    public Playlist( PlaylistFile playlistFile, Context context )
    {
        this( playlistFile.id, playlistFile.name, playlistFile.file, playlistFile.filter,
              playlistFile.folder, playlistFile.sort, playlistFile.tracks );
    }


    private Playlist( String id, String name, String file, String filter, String folder, String sort, List<Track> tracks )
    {
        this.id = id;
        this.name = name;
        this.file = file;
        this.filter = filter;
        this.folder = folder;
        this.sort = sort;
        this.tracks = Collections.unmodifiableList( new ArrayList<Track>( tracks ) );
    }


    public static final class Track
    {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track( String file, String title, String description, String type )
        {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }


    /**
     * <p>A playlist as the app stores it: a private file of plain UTF-8 text, a line for each
     * field and each track, which a person can write too. Blank lines and lines starting with #
     * are skipped:
     * <pre>
     * id=road
     * name=On the road
     * filter=music
     * sort=title
     * track=music/morning.mp3|Morning|A quiet start|music
     * </pre>
     * <p>Its timestamp is the time the file was last saved.
     */
    public static final class PlaylistFile
    {
        public enum PlaylistFileState { IN_PROGRESS, READING, CANCELLED, INVALID, DONE }

        public volatile PlaylistFileState state = PlaylistFileState.IN_PROGRESS;
        public long timestamp;

        String id = "";
        String name = "";
        String file = "";
        String filter = "";
        String folder = "";
        String sort = "";
        final List<Track> tracks = new ArrayList<Track>();


        public PlaylistFile()
        {
        }


        public PlaylistFile( Playlist playlist )
        {
            this.id = playlist.id;
            this.name = playlist.name;
            this.file = playlist.file;
            this.filter = playlist.filter;
            this.folder = playlist.folder;
            this.sort = playlist.sort;
            this.tracks.addAll( playlist.tracks );
        }


        public boolean isCancelled()
        {
            return this.state == PlaylistFileState.CANCELLED;
        }


        /**
         * Reads the app's private file of that name. A state set to CANCELLED meanwhile stops the
         * reading; content that is no playlist leaves the state INVALID.
         * @throws java.io.FileNotFoundException When there is no such file
         */
        public void load( Context context, String filename ) throws IOException
        {
            if ( isCancelled() ) return;
            this.state = PlaylistFileState.READING;

            BufferedReader reader = new BufferedReader( new InputStreamReader( context.openFileInput( filename ), StandardCharsets.UTF_8 ) );
            try
            {
                String line;
                while ( ( line = reader.readLine() ) != null )
                {
                    if ( isCancelled() ) return;

                    if ( ! readLine( line ) )
                    {
                        this.state = PlaylistFileState.INVALID;
                        return;
                    }
                }
            }
            finally
            {
                reader.close();
            }

            if ( "".equals( this.id ) )
            {
                this.state = PlaylistFileState.INVALID;
                return;
            }

            this.timestamp = context.getFileStreamPath( filename ).lastModified();
            if ( ! isCancelled() ) this.state = PlaylistFileState.DONE;
        }


        /**
         * @return False when the line is neither a known field nor a track
         */
        private boolean readLine( String line )
        {
            if ( line.trim().isEmpty() || line.startsWith( "#" ) ) return true;

            int equals = line.indexOf( '=' );
            if ( equals < 0 ) return false;

            String key = line.substring( 0, equals ).trim();
            String value = line.substring( equals + 1 ).trim();

            switch ( key )
            {
                case "id": this.id = value; return true;
                case "name": this.name = value; return true;
                case "file": this.file = value; return true;
                case "filter": this.filter = value; return true;
                case "folder": this.folder = value; return true;
                case "sort": this.sort = value; return true;
                case "track":
                    String[] fields = value.split( "\\|", -1 );
                    if ( fields.length != 4 ) return false;
                    this.tracks.add( new Track( fields[0], fields[1], fields[2], fields[3] ) );
                    return true;
                default:
                    return false;
            }
        }


        /**
         * Writes the playlist to the app's private file of that name, with the time now.
         */
        public void save( Context context, String filename ) throws IOException
        {
            this.state = PlaylistFileState.IN_PROGRESS;

            Writer writer = new OutputStreamWriter( context.openFileOutput( filename, Context.MODE_PRIVATE ), StandardCharsets.UTF_8 );
            try
            {
                writer.write( "id=" + this.id + "\nname=" + this.name + "\nfile=" + this.file + "\nfilter=" + this.filter
                              + "\nfolder=" + this.folder + "\nsort=" + this.sort + "\n" );
                for ( Track track : this.tracks )
                {
                    writer.write( "track=" + track.file + "|" + track.title + "|" + track.description + "|" + track.type + "\n" );
                }
            }
            finally
            {
                writer.close();
            }

            this.timestamp = System.currentTimeMillis();
            this.state = PlaylistFileState.DONE;
        }
    }


    /**
     * Builds a playlist's tracks from the app's track arrays, as its definition says.
     */
    public static final class PlaylistExpander
    {
        public enum PlaylistExpanderState { STARTING, IN_PROGRESS, CANCELLED, DONE }

        public volatile PlaylistExpanderState status = PlaylistExpanderState.STARTING;
        public String file;
        public String filter;
        public String folder;
        public String sort;

        private final String id;
        private final String name;
        private volatile boolean cancelled;
        private List<Track> tracks;


        public PlaylistExpander( String id, String name )
        {
            this.id = id;
            this.name = name;
        }


        public void cancel()
        {
            this.cancelled = true;
            this.status = PlaylistExpanderState.CANCELLED;
        }


        public boolean isCancelled()
        {
            return this.cancelled;
        }


        /**
         * Picks the tracks from four parallel arrays, one entry a track. Arrays of unequal length,
         * or a sort by no track field, expand to nothing.
         */
        public PlaylistExpander expand( String[] files, String[] titles, String[] descriptions, String[] types )
        {
            if ( isCancelled() ) return this;
            this.status = PlaylistExpanderState.IN_PROGRESS;

            Comparator<Track> order = order( this.sort );
            if ( ( order != null ) &&
                 ( files.length == titles.length ) && ( files.length == descriptions.length ) && ( files.length == types.length ) )
            {
                List<Track> picked = new ArrayList<Track>();
                for ( int i = 0; i < files.length; i++ )
                {
                    if ( isCancelled() ) return this;

                    Track track = new Track( files[i], titles[i], descriptions[i], types[i] );
                    if ( isEmpty( this.file ) || this.file.equals( track.file ) )
                        if ( isEmpty( this.filter ) || this.filter.equals( track.type ) )
                            if ( isEmpty( this.folder ) || track.file.startsWith( this.folder.endsWith( "/" ) ? this.folder : this.folder + "/" ) )
                                picked.add( track );
                }
                Collections.sort( picked, order );
                this.tracks = picked;
            }

            if ( ! isCancelled() ) this.status = PlaylistExpanderState.DONE;
            return this;
        }


        /**
         * @return The expanded playlist, or null when it could not expand or was cancelled
         */
        public Playlist build()
        {
            if ( isCancelled() || ( this.tracks == null ) ) return null;

            return new Playlist( this.id, this.name, this.file, this.filter, this.folder, this.sort, this.tracks );
        }


        private static boolean isEmpty( String value )
        {
            return ( value == null ) || value.isEmpty();
        }


        /**
         * @return The order that sort names, keeping the arrays' order where it names none, or
         * null when it names no track field
         */
        private static Comparator<Track> order( String sort )
        {
            if ( isEmpty( sort ) ) return ( a, b ) -> 0;

            switch ( sort )
            {
                case "file": return ( a, b ) -> a.file.compareToIgnoreCase( b.file );
                case "title": return ( a, b ) -> a.title.compareToIgnoreCase( b.title );
                case "description": return ( a, b ) -> a.description.compareToIgnoreCase( b.description );
                case "type": return ( a, b ) -> a.type.compareToIgnoreCase( b.type );
                default: return null;
            }
        }
    }
}
