/*
 * Loads, expands and saves playlists on the service's worker thread, reporting each outcome
 * through local broadcasts and a persisted PlaylistStatus. A load reads a file with
 * Playlist.PlaylistLoader, checks its age, passes the result to AudioService and keeps it in the
 * static current playlist. An expand builds a new playlist from four string-array resources and
 * can save it afterwards, and a save writes the current playlist to a file. setStatus stores each
 * status both in a field and in private SharedPreferences, so the static query methods work
 * without a running instance. Cancel requests are acted on in onStartCommand, on the main thread,
 * by setting flags that the running job checks.
 */
package net.mivorio.dev341420.app396730;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 *
 */
public class Audioplayer_1625710869_967768a9a8_PlaylistManager extends IntentService
{
	public Audioplayer_1625710869_967768a9a8_PlaylistManager()
	{
		super( Audioplayer_1625710869_967768a9a8_PlaylistManager.class.getSimpleName() );
	}

	/**
	 * Each broadcast action below is built from this prefix, so receivers can match on it.
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev341420.app396730.Audioplayer_1625710869_967768a9a8.PlaylistManager.";

	static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	static final String BROADCAST_ACTION_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_ACTION_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	static final String BROADCAST_ACTION_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_ACTION_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

	/**
	 * Extras use a different prefix from the actions, so receivers must read them with these exact
	 * keys.
	 */
	private static final String EXTRA_PREFIX = "net.mivorio.dev341420.app396730.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * Equals 86,400,000 ms; it is the max age used only when a load intent carries no max-age
	 * extra.
	 */
	private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000L;

	private static final String PREFERENCES_NAME = "net.mivorio.dev341420.app396730.Audioplayer_1625710869_967768a9a8.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Sets a max age of 0, which loadPlaylist treats as no age limit, so loads started through
	 * this intent never end as STALE.
	 */
	static Intent createLoadIntent( Context context, String filename )
	{
		Intent intent = new Intent( ACTION_LOAD, null, context, Audioplayer_1625710869_967768a9a8_PlaylistManager.class );

		intent.putExtra( EXTRA_FILENAME, filename );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );

		return intent;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so the last loaded or expanded playlist outlives the service instance, which is
	 * destroyed once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Volatile because onStartCommand and onDestroy reach these objects from the main thread while
	 * the worker is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * Returns the playlist only when loading succeeds and the file is young enough; otherwise it
	 * returns null and the reason is in status. Example: max age 86,400,000 and a file timestamp
	 * two days before start gives age 172,800,000, which is too old, so the status becomes STALE.
	 * A negative age also counts as too old unless the max age is 0 or less.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMilliseconds )
	{
		// Stored in the field before loading starts so a cancel request can mark this loader while
		// load runs.
		loader = new Playlist.PlaylistLoader();

		try
		{
			long start = System.currentTimeMillis();

			loader.load( this, filename );

			if ( !loader.isCancelled() && !loader.hasFailed() )
			{
				long age = start - loader.timestamp;

				if ( maxAgeMilliseconds <= 0 || ( ( age >= 0 ) && ( age <= maxAgeMilliseconds ) ) )
				{
					Playlist playlist = loader.createPlaylist( this );

					// createPlaylist can fail without throwing; the playlist is still returned and
					// broadcast as loaded, but the status shows ERROR_LOADING.
					setStatus( loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH );

					// AudioService gets the playlist here, before onHandleIntent stores it as the
					// current playlist.
					AudioService.onPlaylistLoaded( playlist );

					return playlist;
				}
				else
				{
					setStatus( PlaylistStatus.STALE );
				}
			}
			else if ( loader.hasFailed() )
			{
				// A load that was cancelled without failing sets no status here; the status stays
				// LOADING until onHandleIntent sets CANCELLED_LOADING.
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		catch ( FileNotFoundException e )
		{
			setStatus( PlaylistStatus.NOT_FOUND );
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_LOADING );
		}

		return null;
	}

	/**
	 * Reads the persisted status, so any component with a context can query it; UNKNOWN when
	 * nothing has been stored yet.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );

		if ( ( pref != null ) && ( pref.contains( PREF_STATUS ) ) )
		{
			status = PlaylistStatus.valueOf( pref.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name() ) );
		}

		return status;
	}

	private void broadcastSaved( String fileName )
	{
		Intent intent = new Intent();

		intent.setAction( BROADCAST_ACTION_SAVED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );

		intent.putExtra( EXTRA_FILENAME, fileName );

		broadcaster.sendBroadcast( intent );
	}

	private void broadcastError( String fileName, String playlistID )
	{
		Intent intent = new Intent();

		intent.setAction( BROADCAST_ACTION_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );

		// Sends the status field, so callers set the status first to give receivers the reason for
		// the error.
		intent.putExtra( EXTRA_STATUS, status.name() );

		if ( fileName != null )
		{
			intent.putExtra( EXTRA_FILENAME, fileName );
		}
		if ( playlistID != null )
		{
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistID );
		}

		broadcaster.sendBroadcast( intent );
	}

	private void saveStatus( String key, PlaylistStatus status )
	{
		SharedPreferences sharedPreferences = getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );

		if ( sharedPreferences != null )
		{
			SharedPreferences.Editor ed = sharedPreferences.edit();

			if ( ed != null )
			{
				ed.putString( key, status.name() );
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows it.
				ed.commit();
			}
		}
	}

	static void setCurrentPlaylist( Playlist p )
	{
		currentPlaylist = p;
	}

	/**
	 * Null or empty arguments end at ERROR_SAVING with an error broadcast. Otherwise the playlist
	 * is wrapped in a loader held in the field, which lets onStartCommand reach it.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		if ( ( playlist == null ) || ( filename == null ) || ( "".equals( filename ) ) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );

			return;
		}

		setStatus( PlaylistStatus.SAVING );

		loader = new Playlist.PlaylistLoader( playlist );

		try
		{
			loader.save( this, filename );

			setStatus( PlaylistStatus.SAVED );
			broadcastSaved( filename );
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}

	/**
	 * Keeps the in-memory and persisted status together; every state change in the service goes
	 * through here.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		saveStatus( PREF_STATUS, status );
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding( ContextWrapper context )
	{
		return ( readStatus( context ) == PlaylistStatus.EXPANDING );
	}

	/**
	 * These checks read the stored status rather than the field, so they work from outside the
	 * service instance.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );

		return ( ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ) );
	}

	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );

		return ( ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ) );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Created here because the handler thread sends every broadcast through it.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy()
	{
		// A loader is marked cancelled only when no save is in progress, so shutting down does not
		// interrupt a save.
		if ( status != PlaylistStatus.SAVING && loader != null && ( loader.isLoading() || loader.isSaving() ) )
		{
			loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
		}

		if ( ( expander != null ) && ( expander.isPending() || expander.isRunning() ) )
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 * Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent( Intent intent )
	{
		// A null intent is ignored.
		if ( intent == null )
		{
			return;
		}

		final String action = intent.getAction();

		if ( ACTION_LOAD.equals( action ) )
		{
			setStatus( PlaylistStatus.LOADING );

			String filename = intent.getStringExtra( EXTRA_FILENAME );
			// Intents from createLoadIntent carry 0, which means no age limit; without the extra a
			// one-day limit applies.
			long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS );

			if ( ( filename != null ) && ( !"".equals( filename ) ) )
			{
				Playlist playlist = loadPlaylist( filename, maxAgeMillis );

				// The load counts as cancelled if the cancel flag is set or if the loader or a
				// leftover expander reports cancellation.
				if ( !cancelled && ( ( loader == null ) || ( !loader.isCancelled() ) ) &&
					( ( this.expander == null ) || ( !this.expander.isCancelled() ) ) )
				{
					if ( playlist != null )
					{
						Intent loadedIntent = new Intent();

						loadedIntent.setAction( BROADCAST_ACTION_LOADED );
						loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );

						// The current playlist is replaced only after a successful, uncancelled
						// load.
						currentPlaylist = playlist;

						loadedIntent.putExtra( EXTRA_FILENAME, filename );
						loadedIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

						broadcaster.sendBroadcast( loadedIntent );
					}
					else
					{
						Intent notLoadedIntent = new Intent();

						notLoadedIntent.setAction( BROADCAST_ACTION_NOT_LOADED );
						notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );

						// The status set by loadPlaylist, such as NOT_FOUND or STALE, tells
						// receivers why nothing was loaded.
						notLoadedIntent.putExtra( EXTRA_STATUS, status.name() );
						notLoadedIntent.putExtra( EXTRA_FILENAME, filename );

						broadcaster.sendBroadcast( notLoadedIntent );
					}
				}
				else
				{
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
				}
			}
			else
			{
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
			}
		}
		else if ( ACTION_EXPAND.equals( action ) )
		{
			setStatus( PlaylistStatus.EXPANDING );

			Playlist expandedPlaylist = null;
			// Expansion always starts from the current playlist, so a load or an earlier expand
			// must have set it first.
			Playlist playlist = currentPlaylist;

			if ( playlist != null )
			{
				String playlistId = playlist.id;

				// A missing resource-id extra gives 0, so callers must supply all four ids for the
				// arrays to be read.
				int filesResID = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
				int titlesResID = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
				int descriptionsResID = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
				int typesResID = intent.getIntExtra( EXTRA_TYPES_RES_ID, 0 );
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = ( !"".equals( filename ) ) &&
					intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

				if ( cancelled )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlist.id );
					return;
				}
				else if ( playlist != null )
				{
					Resources res = getResources();

					if ( res != null )
					{
						// The new expander copies the parent, owner, source and mode of the
						// current playlist, so the expanded playlist keeps them.
						this.expander = new Playlist.PlaylistExpander( playlist.id, playlist.folder );

						String[] files = res.getStringArray( filesResID );
						String[] titles = res.getStringArray( titlesResID );
						String[] descriptions = res.getStringArray( descriptionsResID );
						String[] types = res.getStringArray( typesResID );

						this.expander.parentId = playlist.parentId;
						this.expander.owner = playlist.owner;
						this.expander.source = playlist.source;
						this.expander.mode = playlist.mode;

						expandedPlaylist = this.expander.expand( files, titles, descriptions, types ).build();
					}
				}

				// Cancellation wins even if expand already produced a playlist, and the playlist
				// id read before expanding is reported.
				if ( ( this.expander != null ) && ( this.expander.isCancelled() ) )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlistId );
				}
				else if ( expandedPlaylist != null )
				{
					setStatus( PlaylistStatus.EXPANDED );

					AudioService.onPlaylistExpanded( expandedPlaylist );

					Intent expandedIntent = new Intent();

					expandedIntent.setAction( BROADCAST_ACTION_EXPANDED );
					expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );

					// The expanded playlist becomes current, so a later save or expand uses it.
					currentPlaylist = expandedPlaylist;

					expandedIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );

					broadcaster.sendBroadcast( expandedIntent );

					if ( saveAfterExpanding )
					{
						savePlaylist( expandedPlaylist, filename );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, playlistId );
				}
			}
			else
			{
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
			}
		}
		else if ( ACTION_SAVE.equals( action ) )
		{
			// Setting SAVING here as well marks the request at once; savePlaylist may then change
			// it to ERROR_SAVING.
			setStatus( PlaylistStatus.SAVING );
			savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
		}
		else if ( ACTION_CANCEL.equals( action ) )
		{
			// Cancellation is handled in onStartCommand.
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, which lets a cancel
	 * reach a job already running. The cancel flag is never reset on this instance; a new instance
	 * starts with it false. The cancel intent is still queued by super and does nothing there.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();

			if ( ACTION_CANCEL.equals( action ) )
			{
				cancelled = true;

				if ( loader != null )
				{
					loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				}

				if ( expander != null )
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand( intent, flags, startId );
	}
}
