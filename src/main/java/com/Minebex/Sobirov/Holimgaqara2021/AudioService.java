/*
 * Holds the playlist most recently handed over by PlaylistManager, whether it was loaded or
 * expanded, in one static field.
 */
package com.Minebex.Sobirov.Holimgaqara2021;

/**
 * The playlist manager's hooks into playback. No playback engine is part of this code, so the
 * hooks only keep the playlist handed in as the one to play.
 */
public final class AudioService
{
	/**
	 * Written from PlaylistManager's worker thread; volatile makes the newest playlist visible to
	 * other threads.
	 */
	private static volatile Playlist playlist;

	private AudioService()
	{
		return;
	} // end constructor

	static void onPlaylistLoaded(Playlist loadedPlaylist)
	{
		playlist = loadedPlaylist;
		return;
	} // end onPlaylistLoaded

	static void onPlaylistExpanded(Playlist expandedPlaylist)
	{
		playlist = expandedPlaylist;
		return;
	} // end onPlaylistExpanded

} // end class AudioService
