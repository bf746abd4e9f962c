/*
 * Models a playlist with a fixed id, name and track list, plus playback fields that can change.
 * Serializer moves a playlist to and from a JSON file and keeps its progress in a volatile state
 * that another thread can set to CANCELLED. Builder assembles a playlist from parallel arrays and
 * can be cancelled the same way. A playlist is loaded by calling Serializer.read first and then
 * passing that serializer to the constructor, which builds from the JSON the read left behind.
 */
package com.Minebex.Sobirov.Holimgaqara2021;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named list of tracks with its playback state. It is stored as one JSON object in the app's
 * private file of the playlist's file name.
 */
public class Playlist
{
	public static final class Track
	{
		public final String file;
		public final String title;
		public final String description;
		public final String trackType;

		Track(String file, String title, String description, String trackType)
		{
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
			return;
		} // end constructor

	} // end class Track

	public final String id;
	public final String name;
	public int repeatMode;
	public boolean shuffleMode;
	/**
	 * An index into tracks, which is not checked against the list's size in this class.
	 */
	public int currentTrack;
	public long currentPosition;
	/**
	 * Unmodifiable in every instance, so changing the tracks means building a new playlist.
	 */
	public final List<Track> tracks;

	/**
	 * Builds the playlist from what the serializer read.
	 */
	public Playlist(Serializer serializer, Context context) throws IOException
	{
		try
		{
			// Needs a serializer whose read parsed the file completely; after a cancelled read,
			// json still holds whatever it held before.
			JSONObject json = serializer.json;
			// Any missing or mistyped field throws JSONException, which is turned into an
			// IOException below.
			id = json.getString("id");
			name = json.getString("name");
			repeatMode = json.getInt("repeatMode");
			shuffleMode = json.getBoolean("shuffleMode");
			currentTrack = json.getInt("currentTrack");
			currentPosition = json.getLong("currentPosition");
			List<Track> list = new ArrayList<Track>();
			JSONArray array = json.getJSONArray("tracks");
			for(int i=0; i<array.length(); i++)
			{
				JSONObject track = array.getJSONObject(i);
				// All four track fields are required strings, and one track missing a field fails
				// the whole playlist.
				list.add(new Track(track.getString("file"), track.getString("title"), track.getString("description"), track.getString("trackType")));
			}
			tracks = Collections.unmodifiableList(list);
		}
		catch(JSONException e)
		{
			throw new IOException(e);
		}
		return;
	} // end constructor

	private Playlist(Builder builder)
	{
		id = builder.id;
		name = builder.name;
		repeatMode = builder.repeatMode;
		shuffleMode = builder.shuffleMode;
		currentTrack = builder.currentTrack;
		currentPosition = builder.currentPosition;
		// The builder's list is copied, so later additions to the builder do not reach this
		// playlist.
		tracks = Collections.unmodifiableList(new ArrayList<Track>(builder.tracks));
		return;
	} // end constructor

	/**
	 * Reads a playlist file, or writes a playlist to one. The file holds the time it was written,
	 * which read returns in timestamp.
	 */
	public static class Serializer
	{
		public enum State
		{
			PENDING,
			RUNNING,
			CANCELLED,
			FAILED,
			FINISHED
		} // end enum State

		/**
		 * Volatile so that a CANCELLED set from another thread is seen by the read loop.
		 */
		public volatile State state = State.PENDING;
		/**
		 * Set by read from the file, and by write to the time of writing in milliseconds since the
		 * epoch.
		 */
		public long timestamp;
		/**
		 * Kept after read so that the Playlist constructor can build from it.
		 */
		private JSONObject json;
		/**
		 * Null for a serializer made to read; write needs it to be set.
		 */
		private final Playlist playlist;

		public Serializer()
		{
			playlist = null;
			return;
		} // end constructor

		public Serializer(Playlist playlist)
		{
			this.playlist = playlist;
			return;
		} // end constructor

		public boolean isCancelled()
		{
			return(state == State.CANCELLED);
		} // end isCancelled

		/**
		 * Throws FileNotFoundException when the file is missing and IOException when its content
		 * is not a playlist.
		 */
		public void read(Context context, String filename) throws IOException
		{
			// begin only moves PENDING to RUNNING, so a serializer cancelled before read starts
			// stays CANCELLED.
			begin();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try(FileInputStream in = context.openFileInput(filename))
			{
				byte[] buffer = new byte[8192];
				int count;
				// Cancellation is checked after each chunk of up to 8192 bytes, so a large file
				// can stop partway, and the chunk just read is dropped.
				while((count = in.read(buffer)) > 0 && !isCancelled())
				{
					bytes.write(buffer, 0, count);
				}
			}
			// A cancelled read returns normally without throwing, leaving json unchanged and the
			// state CANCELLED.
			if(isCancelled())
			{
				return;
			}
			try
			{
				json = new JSONObject(bytes.toString("UTF-8"));
				// The timestamp is required, so a file without it counts as not a playlist.
				timestamp = json.getLong("timestamp");
			}
			catch(JSONException e)
			{
				state = State.FAILED;
				throw new IOException("Not a playlist: " + filename, e);
			}
			// finish only moves RUNNING to FINISHED, so a cancel that arrives after the check
			// above keeps the state CANCELLED.
			finish();
			return;
		} // end read

		public void write(Context context, String filename) throws IOException
		{
			begin();
			try
			{
				JSONArray array = new JSONArray();
				// playlist is null for a serializer made with the no-argument constructor, so
				// write works only on one made from a playlist.
				for(Track track : playlist.tracks)
				{
					array.put(new JSONObject().put("file", track.file).put("title", track.title).put("description", track.description).put("trackType", track.trackType));
				}
				// Taken before the JSON is built, and stored both in the timestamp field and in
				// the file.
				timestamp = System.currentTimeMillis();
				json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
					.put("repeatMode", playlist.repeatMode).put("shuffleMode", playlist.shuffleMode)
					.put("currentTrack", playlist.currentTrack).put("currentPosition", playlist.currentPosition)
					.put("tracks", array).put("timestamp", timestamp);
			}
			catch(JSONException e)
			{
				state = State.FAILED;
				throw new IOException(e);
			}
			// write never checks for cancellation. A serializer set to CANCELLED still writes the
			// file and stays CANCELLED afterwards.
			try(FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
			{
				out.write(json.toString().getBytes("UTF-8"));
			}
			catch(IOException e)
			{
				state = State.FAILED;
				throw e;
			}
			finish();
			return;
		} // end write

		/**
		 * A serializer that already ended FAILED or FINISHED keeps that state when it is used
		 * again.
		 */
		private void begin()
		{
			if(state == State.PENDING)
			{
				state = State.RUNNING;
			}
			return;
		} // end begin

		private void finish()
		{
			if(state == State.RUNNING)
			{
				state = State.FINISHED;
			}
			return;
		} // end finish

	} // end class Serializer

	/**
	 * Makes a playlist from string arrays of track data. The playback fields are copied into the
	 * built playlist.
	 */
	public static class Builder
	{
		public enum State
		{
			PENDING,
			RUNNING,
			CANCELLED,
			FINISHED
		} // end enum State

		/**
		 * Volatile so that a cancel from another thread is seen by the addTracks loop.
		 */
		public volatile State state = State.PENDING;
		/**
		 * These playback fields are copied into the playlist by build, so they have to be set
		 * before building.
		 */
		public int repeatMode;
		public boolean shuffleMode;
		public int currentTrack;
		public long currentPosition;
		private final String id;
		private final String name;
		/**
		 * Grows across addTracks calls and is copied by build.
		 */
		private final List<Track> tracks = new ArrayList<Track>();

		public Builder(String id, String name)
		{
			this.id = id;
			this.name = name;
			return;
		} // end constructor

		public void cancel()
		{
			state = State.CANCELLED;
			return;
		} // end cancel

		public boolean isCancelled()
		{
			return(state == State.CANCELLED);
		} // end isCancelled

		/**
		 * The four arrays are read side by side, one track per file.
		 */
		public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			if(state == State.PENDING)
			{
				state = State.RUNNING;
			}
			// Stops at the first index after a cancel. The other arrays must be at least as long
			// as files: with three files and two titles, two tracks are added and then index 2
			// throws ArrayIndexOutOfBoundsException.
			for(int i=0; i<files.length && !isCancelled(); i++)
			{
				tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			// Returns this so that build can be chained onto the call.
			return(this);
		} // end addTracks

		/**
		 * Returns null when the builder was cancelled.
		 */
		public Playlist build()
		{
			if(isCancelled())
			{
				return(null);
			}
			// A builder that never had tracks added still builds, with an empty track list, and
			// build can be called again to get another playlist.
			state = State.FINISHED;
			return(new Playlist(this));
		} // end build

	} // end class Builder

} // end class Playlist
