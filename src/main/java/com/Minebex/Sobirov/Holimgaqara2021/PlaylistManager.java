/*
 * Handles playlist load, expand, save and cancel requests. Load reads a file through a Serializer,
 * checks its age and makes the result the static current playlist. Expand rebuilds the current
 * playlist with tracks from four string-array resources through a Builder. Save writes the current
 * playlist to a file. A cancel is taken on the main thread in onStartCommand and reaches the
 * running work through the volatile serializer and builder fields. Each step records a
 * PlaylistStatus both in a field and in preferences and ends with a local broadcast.
 */
package com.Minebex.Sobirov.Holimgaqara2021;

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
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * each outcome as a local broadcast. Each status change is also written to shared preferences, so
 * other components can poll it with readStatus.
 */
public class PlaylistManager extends IntentService
{
	/**
	 * This string prefixes every action and broadcast name and also names the preferences file.
	 * Changing it stops existing receivers from matching and leaves any previously stored status
	 * unread.
	 */
	private static final String THIS_CLASS_NAME = "com.Alex.Sample.Holimgaqara2021.Audioplayer_1619405429_51d1619aaf.PlaylistManager";
	/**
	 * Actions are matched with equals in onHandleIntent and onStartCommand; an intent with any
	 * other action does nothing.
	 */
	private static final String ACTION_PREFIX = THIS_CLASS_NAME + ".action.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	/**
	 * Every broadcast adds CATEGORY_DEFAULT, so a receiver's filter must list that category as
	 * well as the full action name.
	 */
	private static final String BROADCAST_PREFIX = THIS_CLASS_NAME + ".broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "com.Alex.Sample.Holimgaqara2021.PlaylistManager.extra.";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * This extra and the one below are set only on outgoing broadcasts, never read from requests.
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Holds the name() of the status at the moment the broadcast was sent.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * The single preferences key under which setStatus stores the status name and readStatus reads
	 * it.
	 */
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the serializer of the latest load or save even after it ends, so onDestroy checks its
	 * state and not just whether it is set.
	 */
	private volatile Playlist.Serializer playlistSerializer;
	/**
	 * Holds the builder of the latest expansion and is never reset to null.
	 */
	private volatile Playlist.Builder playlistExpander;
	/**
	 * Set in onCreate, which must run before any method here sends a broadcast.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set only by a cancel request. Load and expand check it, but save does not.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so that expand and save requests work on the playlist loaded by an earlier request,
	 * even across service instances.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Returns the prefix shared by every action and broadcast name here, including the trailing
	 * dot.
	 */
	public static String getActionPrefix()
	{
		return(THIS_CLASS_NAME + ".");
	}

	public PlaylistManager()
	{
		super("PlaylistManager");
		return;
	} // end constructor

	static Intent createLoadIntent(Context context, String filename)
	{
		// Targets this service by class, and the action tells onHandleIntent what to do.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the age check in loadPlaylist, so a stored playlist is
		// accepted however old it is.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return(loadIntent);
	} // end createLoadIntent

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Fetched once per instance, before any intent reaches onHandleIntent.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		return;
	} // end onCreate

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				Playlist playlist;

				// Recorded before the filename is checked, so even a request without a filename
				// passes through LOADING.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default is 86400000 ms, which is 24 hours.
				long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A null or empty filename skips loading altogether and ends in ERROR_LOADING
				// below.
				if(filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMS);
					// Cancellation is checked after loading finishes, so a playlist read in full
					// is still discarded and currentPlaylist keeps its old value.
					if(cancelled == true || (playlistSerializer != null && playlistSerializer.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// A cancelled load is reported as an error broadcast carrying
						// CANCELLED_LOADING, not as PLAYLIST_NOT_LOADED.
						broadcastError(filename, null);
						return;
					}
					if(playlist != null)
					{
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast goes out, so a receiver that calls
						// getCurrentPlaylist sees the new playlist.
						currentPlaylist = playlist;

						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(playlistLoadedIntent);
						return;
					}
					// The status sent here is whatever loadPlaylist left behind: NOT_FOUND, STALE
					// or ERROR_LOADING, or still LOADING when the read failed or was cancelled
					// without throwing.
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
					return;
				}
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			else if(ACTION_EXPAND.equals(action))
			{
				Playlist playlist;

				setStatus(PlaylistStatus.EXPANDING);

				// Read once into a local, so a setCurrentPlaylist call during the expansion does
				// not change the playlist being expanded.
				playlist = currentPlaylist;
				if(playlist != null)
				{
					// Kept for the broadcasts below, which name the playlist that was being
					// expanded.
					String playlistId = playlist.id;

					// Every resource id must be supplied. A missing extra falls back to 0, and
					// getStringArray throws Resources.NotFoundException for id 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Used only for the save after expanding.
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test, but savePlaylist later rejects it with
					// ERROR_SAVING.
					if(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true)
					{
						saveAfterExpanding = true;
					}

					Playlist expandedPlaylist = null;
					// Checked once before the resources are read; a cancel that comes later is
					// seen through the builder instead.
					if(cancelled == true)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						Resources resources = getResources();
						if(resources != null)
						{
							// Kept in a field so onStartCommand and onDestroy can cancel the
							// expansion while it runs.
							playlistExpander = new Playlist.Builder(playlist.id, playlist.name);
							String[] filenames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Copies the playback state across so that expanding does not
							// reset repeat, shuffle, the current track or the position.
							playlistExpander.repeatMode = playlist.repeatMode;
							playlistExpander.shuffleMode = playlist.shuffleMode;
							playlistExpander.currentTrack = playlist.currentTrack;
							playlistExpander.currentPosition = playlist.currentPosition;
							// The builder starts with no tracks, so the result holds only the
							// tracks from the four arrays, and the current playlist's tracks are
							// not carried over.
							expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
						}
					}
					// This is also true after build returned null because a cancel arrived during
					// addTracks.
					if(playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if(expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is notified before the expanded playlist becomes current
						// and before the broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;

						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(playlistExpandedIntent);

						if(saveAfterExpanding == true)
						{
							// savePlaylist sets its own status and sends its own saved or error
							// broadcast.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						// Reached when getResources returned null, so no builder ran for this
						// request.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				// No playlist has been loaded or set, so there is nothing to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			else if(ACTION_SAVE.equals(action))
			{
				// SAVING is recorded here and again inside savePlaylist once its checks pass.
				setStatus(PlaylistStatus.SAVING);

				// If no playlist is current, or the filename is null or empty, the request ends in
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				return;
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
		return;
	} // end onHandleIntent

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here because onStartCommand runs at once on the main thread, while
		// onHandleIntent would queue it behind the work it is meant to stop. The cancelled flag is
		// never cleared in this instance, so loads and expansions still queued behind it also
		// report cancellation.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			// Marking a running load's serializer CANCELLED makes its read loop stop at the next
			// chunk. A running write does not check the state and still completes.
			if(playlistSerializer != null)
			{
				playlistSerializer.state = Playlist.Serializer.State.CANCELLED;
			}
			if(playlistExpander != null)
			{
				// A running addTracks stops before its next track, and build then returns null.
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return(super.onStartCommand(intent, flags, startId));
	} // end onStartCommand

	@Override
	public void onDestroy()
	{
		// A serializer that is writing is not marked cancelled on destroy, so an in-progress save
		// is left to finish.
		if(status != PlaylistStatus.SAVING)
		{
			if
			(
				playlistSerializer != null
				&&
				(
					playlistSerializer.state == Playlist.Serializer.State.PENDING
					||
					playlistSerializer.state == Playlist.Serializer.State.RUNNING
				)
			)
			{
				playlistSerializer.state = Playlist.Serializer.State.CANCELLED;
			}
		}
		// Unlike the serializer, a builder that is still pending or running is cancelled whatever
		// the current status.
		if(playlistExpander != null && (playlistExpander.state == Playlist.Builder.State.PENDING || playlistExpander.state == Playlist.Builder.State.RUNNING))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
		return;
	} // end onDestroy

	static void setCurrentPlaylist(Playlist playlist)
	{
		// Installs a playlist without loading a file; later expand and save requests act on it.
		currentPlaylist = playlist;

		return;
	} // end setCurrentPlaylist

	/**
	 * Each change is committed synchronously so that readStatus in other components sees it
	 * straight away.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field is set first because broadcastError reads it, so error broadcasts carry the
		// new status.
		status = newStatus;
		saveStatus(STATUS_KEY, status);
		return;
	} // end setStatus

	private void broadcastPlaylistSaved(String filename)
	{
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(playlistSavedIntent);
		return;
	} // end broadcastPlaylistSaved

	private void saveStatus(String key, PlaylistStatus newValue)
	{
		// Opens the same preferences file, by the same name and mode, as readStatus, so both work
		// on one store.
		SharedPreferences sharedPreferences = getSharedPreferences(THIS_CLASS_NAME, MODE_PRIVATE);
		if(sharedPreferences != null)
		{
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if(sharedPreferencesEditor != null)
			{
				sharedPreferencesEditor.putString(key, newValue.name());
				sharedPreferencesEditor.commit();
			}
		}
		return;
	} // end saveStatus

	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Always carries the current status name; the filename and playlist id are added only when
		// they are non-null.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(errorIntent);
		return;
	} // end broadcastError

	/**
	 * Returns UNKNOWN if no status was ever written. valueOf throws if the stored name is no
	 * longer a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper)
	{
		PlaylistStatus statusFromSP = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = ctxWrapper.getSharedPreferences(THIS_CLASS_NAME, MODE_PRIVATE);
		if(sharedPreferences != null)
		{
			if(sharedPreferences.contains(STATUS_KEY))
			{
				// The default given to getString is never used, since contains was checked first.
				statusFromSP = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return(statusFromSP);
	} // end readStatus

	static Playlist getCurrentPlaylist()
	{
		return(currentPlaylist);
	} // end getCurrentPlaylist

	static boolean isExpanding(ContextWrapper ctxWrapper)
	{
		return(readStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
	} // end isExpanding

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper ctxWrapper)
	{
		PlaylistStatus statusFromSP = readStatus(ctxWrapper);
		return(statusFromSP == PlaylistStatus.LOADING || statusFromSP == PlaylistStatus.EXPANDING);
	} // end isLoading

	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper)
	{
		PlaylistStatus statusFromSP = readStatus(ctxWrapper);
		return(statusFromSP == PlaylistStatus.SAVING || statusFromSP == PlaylistStatus.EXPANDING);
	} // end isSavingOrExpanding

	/**
	 * Returns null when the file is missing, reading fails, the read is cancelled or the playlist
	 * is stale. The status is left unchanged only for a cancelled read or a FAILED state.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS)
	{
		// Replaces any earlier serializer, so from here on a cancel request reaches this read.
		playlistSerializer = new Playlist.Serializer();
		try
		{
			// The time is taken before reading so that the time spent reading does not add to
			// the age.
			long currentTime = System.currentTimeMillis();

			// read returns normally when cancelled, so the checks below are what tell a cancelled
			// read from a finished one.
			playlistSerializer.read(this, filename);

			if(playlistSerializer.isCancelled() == true)
			{
				return(null);
			}

			if(playlistSerializer.state == Playlist.Serializer.State.FAILED)
			{
				return(null);
			}

			// Example: with maxAgeMS 86400000 and a timestamp 25 hours old, the age is
			// 90000000, which is STALE. A timestamp in the future gives a negative age and is
			// also STALE.
			long playlistAgeMS = currentTime - playlistSerializer.timestamp;
			// A maxAgeMS of 0 or less accepts a playlist of any age, including one with a future
			// timestamp.
			if(maxAgeMS > 0 && (playlistAgeMS < 0 || playlistAgeMS > maxAgeMS))
			{
				setStatus(PlaylistStatus.STALE);
				return(null);
			}
			else
			{
				// The constructor parses the serializer's JSON, and a missing or mistyped field
				// throws an IOException that is caught below as ERROR_LOADING.
				Playlist playlist = new Playlist(playlistSerializer, this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService is told before onHandleIntent makes the playlist current and
				// broadcasts it.
				AudioService.onPlaylistLoaded(playlist);

				return(playlist);
			}
		}
		catch(FileNotFoundException e)
		{
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// give NOT_FOUND.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return(null);
	} // end loadPlaylist

	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			// Set again here because this method also runs after an expansion, when the status is
			// EXPANDED.
			setStatus(PlaylistStatus.SAVING);

			// Kept in the same field as a load's serializer, so that a cancel request during the
			// save can reach it.
			playlistSerializer = new Playlist.Serializer(playlist);
			try
			{
				// A cancel during the write does not stop it, and SAVED is still recorded and
				// broadcast.
				playlistSerializer.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or a write that failed.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	} // end savePlaylist

} // end class PlaylistManager
