package net.mivorio.dev341420.app396730;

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
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Each step
 * writes its status to shared preferences under "STATUS", so other components can poll it through
 * readStatus without binding to the service.
 */
public class Audioplayer_1625710869_90664ada53_PlaylistManager extends IntentService {
	/**
	 * Action definitions
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev341420.app396730.Audioplayer_1625710869_90664ada53.PlaylistManager.action.";

	/**
	 * LOAD, SAVE and EXPAND are handled in onHandleIntent. CANCEL takes effect in onStartCommand,
	 * because that runs while onHandleIntent may still be busy with an earlier intent.
	 */
	static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	/**
	 * Extra data keys
	 */
	public static final String FILENAME = "net.mivorio.dev341420.app396730.PlaylistManager.extra.FILENAME";
	public static final String FILES_RES_ID = "net.mivorio.dev341420.app396730.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID = "net.mivorio.dev341420.app396730.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID = "net.mivorio.dev341420.app396730.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID = "net.mivorio.dev341420.app396730.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Private, so buildLoadIntent is the only place that sets it. A load intent without it gets
	 * ONE_DAY in onHandleIntent.
	 */
	private static final String MAX_AGE_MILLISECS = "net.mivorio.dev341420.app396730.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String SAVE_AFTER_EXPANDING = "net.mivorio.dev341420.app396730.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_ID = "net.mivorio.dev341420.app396730.PlaylistManager.extra.PLAYLIST_ID";
	private static final String STATUS = "net.mivorio.dev341420.app396730.PlaylistManager.extra.STATUS";

	/**
	 * Broadcast message identifiers
	 */
	private static final String BROADCAST_PREFIX = "net.mivorio.dev341420.app396730.Audioplayer_1625710869_90664ada53.PlaylistManager.broadcast.";

	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Preferences file name
	 */
	public static final String LOADER_PREFERENCES = "net.mivorio.dev341420.app396730.Audioplayer_1625710869_90664ada53.PlaylistManager";

	/**
	 * The number of milliseconds in 1 day
	 */
	public static final long ONE_DAY = 86400000L;

	/**
	 * The currently loaded playlist
	 */
	private static Playlist currentPlaylist;
	/**
	 * The Playlist object that loads and stores track data
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * The object that performs playlist expansion
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set to true when loading or expansion has been cancelled
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value persisted by setStatus. It is volatile because onDestroy reads it on
	 * the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1625710869_90664ada53_PlaylistManager() {
		super("Audioplayer_1625710869_90664ada53_PlaylistManager");
	}

	/**
	 * Builds an Intent instance that can be passed to PlaylistManger when
	 * requesting a playlist to be loaded.
	 * 
	 * @param context
	 *            The Context in which to create the Intent
	 * @param filename
	 *            The name of the file that contains the playlist
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1625710869_90664ada53_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		// A max age of 0 turns the staleness check off. Leaving this extra out would apply the
		// one-day default instead.
		intent.putExtra(MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * @return The prefix shared by the action and broadcast names of this
	 *         service
	 */
	public static String getActionPrefix() {
		// ACTION_PREFIX is this string plus "action." and BROADCAST_PREFIX is this string plus
		// "broadcast.".
		return "net.mivorio.dev341420.app396730.Audioplayer_1625710869_90664ada53.PlaylistManager.";
	}

	/**
	 * Loads a playlist object from file and returns it.
	 * 
	 * @param filename
	 *            Name of the file containing the playlist
	 * @param maxAge
	 *            The maximum age in milliseconds allowed for the playlist file.
	 *            If the file is older than this it will be treated as stale.
	 *            Set maxAge to 0 if the age should not be checked
	 * @return The playlist that was loaded or null if loading did not complete.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Kept in a field rather than a local so onStartCommand and onDestroy can switch it to
		// CANCEL mode while load runs.
		playlistStore = new Playlist.PlaylistLoader();

		try {
			/*
			 * Load the playlist file, noting the time so that the age of
			 * the file can be checked
			 */
			long time = System.currentTimeMillis();
			playlistStore.load(this, filename);

			/*
			 * Stop here if loading was cancelled or failed
			 */
			if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
				// A failure is ERROR_LOADING; a cancel leaves the status unchanged. The caller
				// then reports either a cancellation or NOT_LOADED.
				if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}

			// Example: with maxAge = 86,400,000 (one day) and a file stamped 25 hours earlier,
			// age = 90,000,000, which is over the limit, so the file is STALE. A negative age,
			// meaning a timestamp after the clock reading, also counts as stale when maxAge >
			// 0.
			long ageOfFile = time - playlistStore.timestamp;
			if (maxAge > 0
					&& (ageOfFile < 0 || ageOfFile > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			} else {
				// Status becomes FRESH and AudioService receives the playlist before
				// onHandleIntent broadcasts PLAYLIST_LOADED.
				playlist = playlistStore.createPlaylist(this);

				/*
				 * Set the status to fresh so that it is possible to
				 * determine later that this was a fresh load
				 */
				setStatus(playlistStore.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);

				/*
				 * Pass the newly loaded playlist to the audio service
				 */
				AudioService.onPlaylistLoaded(playlist);
			}
			return playlist;
		} catch (FileNotFoundException e) {
			// This catch must stay ahead of the IOException handler, because
			// FileNotFoundException is a subclass and would otherwise be unreachable.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the current status of the playlist loading without loading the
	 * playlist
	 * 
	 * @param context
	 *            The context to use to read the playlist status
	 * @return The status of the current playlist loading operation
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when nothing has been stored yet. valueOf throws for a stored name
		// that is no longer a PlaylistStatus constant, so renaming constants breaks values that
		// are already persisted.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				LOADER_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusStr = prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}

		return status;
	}

	/**
	 * Sends a broadcast message announcing that the playlist has finished
	 * saving.
	 */
	private void broadcastSaved(String filename) {
		Intent bcastMsg = new Intent();
		bcastMsg.setAction(BROADCAST_PLAYLIST_SAVED);
		bcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
		bcastMsg.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(bcastMsg);
	}

	/**
	 * Sends a broadcast message announcing that an error has occured.
	 * 
	 * @param filename
	 *            The name (without the path) of the file containing the
	 *            playlist, null if there is no playlist
	 * @param playlistId
	 *            The ID of the playlist, null if there is none
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcastMsg = new Intent();
		bcastMsg.setAction(BROADCAST_ERROR);
		bcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
		// The error carries the service's current status, so callers must call setStatus before
		// broadcastError.
		bcastMsg.putExtra(STATUS, status.name());
		if (filename != null) {
			bcastMsg.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			bcastMsg.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bcastMsg);
	}

	/**
	 * Saves the status of the playlist loading operation to persistent storage
	 * 
	 * @param key
	 *            The key to store the status under
	 * @param status
	 *            The status to save
	 */
	private void saveStatus(String key,
			PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(LOADER_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(key, status.name());
				// commit writes synchronously, so the status is persisted before the broadcast
				// that follows it.
				prefsEdit.commit();
			}
		}
	}

	/**
	 * Saves the supplied playlist as the current playlist defined by the
	 * application.
	 * 
	 * @param playlist
	 *            The playlist to make the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to file.
	 * 
	 * @param playlist
	 *            The playlist to save
	 * @param filename
	 *            The name to save the playlist under
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING. When
		// filename is null the error broadcast has no FILENAME extra.
		if (playlist != null && filename != null
				&& !"".equals(filename)) {
			/*
			 * Change the playlist loading status to show that saving is taking
			 * place
			 */
			setStatus(PlaylistStatus.SAVING);

			/*
			 * Save the playlist to file and broadcast the saved message
			 */
			playlistStore = new Playlist.PlaylistLoader(playlist);
			try {
				playlistStore.save(this, filename);
				// SAVED is stored before the broadcast, so receivers that call readStatus see the
				// finished state.
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/*
		 * Exception occurred while saving or no playlist was passed in
		 */
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the loading status for the current playlist
	 * 
	 * @param status
	 *            The new playlist status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * @return The currently in-memory defined playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Checks whether a playlist is being expanded
	 * 
	 * @param context
	 *            The context to use to read the playlist status
	 * @return True if playlist expansion is being performed, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether a playlist is being loaded or expanded
	 * 
	 * @param context
	 *            The context to use to read the playlist status
	 * @return True if a playlist is being loaded or expanded, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether a playlist is being saved or expanded
	 * 
	 * @param context
	 *            The context to use to read the playlist status
	 * @return True if a playlist is being saved or expanded, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled here, so destroying the service does not
		// interrupt a write in progress. An expander is always cancelled if it is running or
		// pending.
		if (status != PlaylistStatus.SAVING
				&& playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
			playlistStore.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles an intent passed as a result of a call to
	 * context.startService(intent). Note that this is executed on a worker
	 * thread in the same process as the rest of the app but may be blocked by
	 * processing of other intents that have already been started.
	 * 
	 * @param intent
	 *            The intent to process
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is validated, so isLoadingOrExpanding
				// reports true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME);
				long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, ONE_DAY);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				/*
				 * Attempt to load the playlist
				 */
				Playlist playlist = loadPlaylist(filename, maxAge);

				/*
				 * Abort now if loading was cancelled
				 */
				if (cancelled || (playlistStore != null && playlistStore.isCancelled())
						|| (playlistExpander != null && playlistExpander
								.isCancelled())) {
					// Checked after loadPlaylist returns, so a playlist that finished loading is
					// discarded if cancellation arrived meanwhile.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			
				/*
				 * Broadcast the fact that we loaded a new playlist
				 */
				if (playlist != null) {
					Intent bcastMsg = new Intent();
					bcastMsg.setAction(BROADCAST_PLAYLIST_LOADED);
					bcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the broadcast, so receivers that call
					// getCurrentPlaylist get the new playlist.
					currentPlaylist = playlist;
					bcastMsg.putExtra(FILENAME, filename);
					bcastMsg.putExtra(PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(bcastMsg);
				} else {
					Intent bcastMsg = new Intent();
					bcastMsg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why the load failed, for example STALE, NOT_FOUND
					// or ERROR_LOADING.
					bcastMsg.putExtra(STATUS, status.name());
					bcastMsg.putExtra(FILENAME, filename);
					broadcastManager.sendBroadcast(bcastMsg);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				/*
				 * Retrieve the playlist to expand and the resource IDs
				 * containing the file, title, description and type identifiers
				 * for the sub tracks
				 */

				boolean saveAfterExpanding;
				String filename;

				Playlist playlist = currentPlaylist;

				/*
				 * If we don't have a playlist just abort now
				 */
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// The original id is kept for error and cancellation broadcasts.
				String playlistId = playlist.id;
				// All four resource IDs must be supplied. The default of 0 is not a valid resource
				// ID, and getStringArray throws on it.
				int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(FILENAME);
				// Only an empty name turns saving off. A null name still honours
				// SAVE_AFTER_EXPANDING, and savePlaylist then ends in ERROR_SAVING.
				if ("".equals(filename)) {
					saveAfterExpanding = false;
				} else {
					saveAfterExpanding = intent.getBooleanExtra(
							SAVE_AFTER_EXPANDING, false);
				}

				Playlist result = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					/*
					 * Retrieve the resources for the sub track definitions from
					 * XML
					 */
					Resources res = getResources();
					if (res != null) {
						/*
						 * Instantiate the expander object
						 */
						playlistExpander = new Playlist.PlaylistExpander(playlist.id,
								playlist.name);
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res
								.getStringArray(descriptionsResId);
						String[] trackTypes = res
								.getStringArray(trackTypesResId);
						// The expanded playlist takes its description, artwork, author and
						// extras from the parent playlist.
						playlistExpander.description = playlist.description;
						playlistExpander.artwork = playlist.artwork;
						playlistExpander.author = playlist.author;
						playlistExpander.extras = playlist.extras;
						result = playlistExpander.expand(files, titles,
								descriptions, trackTypes).build();
					}
				}

				/*
				 * Report a cancellation, otherwise broadcast the information
				 * about the new, expanded playlist or the error
				 */
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (result != null) {
					// AudioService and currentPlaylist both get the expanded result. An optional
					// save then moves the status on to SAVING and SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);

					/*
					 * Pass the expanded playlist to the audio service
					 */
					AudioService.onPlaylistExpanded(result);

					/*
					 * Make the expanded playlist the current playlist
					 */
					Intent bcastMsg = new Intent();
					bcastMsg.setAction(BROADCAST_PLAYLIST_EXPANDED);
					bcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = result;
					bcastMsg.putExtra(PLAYLIST_ID,
							result.id);
					broadcastManager.sendBroadcast(bcastMsg);
					if (saveAfterExpanding) {
						savePlaylist(result, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				/*
				 * Retrieve the playlist to save and the name it should be saved
				 * under
				 */
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing, onStartCommand will handle the action
			}
		}

	}

	/**
	 * Performs onStartCommand as required and then handles the incoming
	 * command.
	 * 
	 * @param intent
	 *            The intent defining the command to execute
	 * @param flags
	 *            Value to describe the command - see AOSP documentation for
	 *            details
	 * @param startId
	 *            Value to use to terminate the command - see AOSP
	 *            documentation for details
	 * @return One of the IntentService.START_ constants - see AOSP
	 *         documentation for details
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/*
		 * Handle cancellation at a high level so it can occur for any action
		 */
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The flag stays set for the life of this service instance. The CANCEL intent still
			// goes to super and reaches onHandleIntent, where it does nothing.
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping the service runs onDestroy, which again cancels a loader or expander that
			// is still running or pending.
			stopSelf();
		}

		/*
		 * Have the super class take care of starting the service
		 */
		return super.onStartCommand(intent, flags, startId);
	}
}
