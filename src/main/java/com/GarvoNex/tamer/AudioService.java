package com.GarvoNex.tamer;

/**
 * The player's side of the playlists: the playlist manager hands it each playlist that it loads
 * or expands, and it keeps the latest one for the player to use.
 */
public final class AudioService
{
    /*package*/ static volatile Playlist playlist;

    private AudioService()
    {
    }


    /*package*/ static void playlistLoaded( Playlist loaded )
    {
        playlist = loaded;
    }


    /*package*/ static void playlistExpanded( Playlist expanded )
    {
        playlist = expanded;
    }
}
