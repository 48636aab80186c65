package net.TaltaDex.LaguTembangKenangan80_90an;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles LOAD, EXPAND, SAVE and CANCEL requests one at a time on its worker
 * thread. It reports results by broadcast and persists the latest status so getStatus() works from
 * any component.
 */
public class Audio170292_PlaylistManager
	extends IntentService
{

	// Playlist currently being worked on
	private static Playlist currentPlaylist = null;

	// Playlist loader and expander
	private volatile Playlist.PlaylistFile playlistLoader;
	/**
	 * Volatile because onStartCommand() and onDestroy() touch these on the main thread while
	 * onHandleIntent() uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	// Flag set to cancel loading/expansion/saving operation
	private volatile boolean cancelled;

	// Status of last operation
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/*
	 * Static access methods used to manipulate the currently
	 * loaded playlist.
	 */

	static Playlist getCurrentPlaylist()
	{
		return (currentPlaylist);

	} // getCurrentPlaylist()


	/**
	 * Reads the status that setStatus() persisted, so no service instance is needed. Returns
	 * UNKNOWN until a status has been stored. A stored name that is not a PlaylistStatus constant
	 * makes valueOf() throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus (ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// The file name and the "STATUS" key must match those used in setStatus().
		SharedPreferences preferences =
			context.getSharedPreferences("net.TaltaDex.LaguTembangKenangan80_90an.Audio170292.PlaylistManager",
						     Context.MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains("STATUS") == true)
			{
				String statusName =
					preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());

				status = PlaylistStatus.valueOf(statusName);

			} // if ...
		} // if ...

		return (status);

	} // getStatus ()


	static boolean isExpanding (ContextWrapper context)
	{
		boolean	result = false;

		PlaylistStatus status = getStatus (context);

		if (status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}

		return (result);

	} // isExpanding ()


	static boolean isLoadingOrExpanding (ContextWrapper context)
	{
		boolean	result = false;

		PlaylistStatus status = getStatus (context);

		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
		{
			result = true;
		} // if ...

		return (result);

	} // isLoadingOrExpanding ()


	/**
	 * EXPANDING counts too, since an EXPAND request can end by calling savePlaylist().
	 */
	static boolean isSavingOrExpanding (ContextWrapper context)
	{
		boolean	result = false;

		PlaylistStatus status = getStatus (context);

		if ((status == PlaylistStatus.SAVING) ||
		    (status == PlaylistStatus.EXPANDING))
		{
			result = true;
		} // if ...

		return (result);

	} // isSavingOrExpanding ()


	/*
	 * Private methods used to perform the loading, expanding, and
	 * saving of playlists.
	 */

	private void savePlaylist (Playlist playlist, String filename)
	{
		// A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and
		// an ERROR broadcast, whose filename may be null.
		boolean saved = false;

		// If a valid playlist and filename were given, attempt to save it.
		if ((playlist != null) && (filename != null) && (!filename.equals ("")))
		{
			// Now save it.
			setStatus (PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile (playlist);

			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save (Audio170292_PlaylistManager.this, filename);
					// The status is stored before the broadcast, so receivers that call
					// getStatus() already see SAVED.
					setStatus (PlaylistStatus.SAVED);

					Intent finishedIntent = new Intent();
					finishedIntent.setAction
						("net.TaltaDex.LaguTembangKenangan80_90an.Audio170292." +
						 "PlaylistManager.broadcast.PLAYLIST_SAVED");
					finishedIntent.addCategory (Intent.CATEGORY_DEFAULT);
					finishedIntent.putExtra
						("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.FILENAME",
						 filename);
					Audio170292_PlaylistManager.this.sendBroadcast (finishedIntent);

					saved = true;

				} // try ...

				catch (IOException ioe)
				{
					// If there was any error while saving the playlist, print the error.
					ioe.printStackTrace ();
				}
			} // if ...
		} // if ...

		// If there was an error saving the playlist, broadcast a message indicating this.
		if (saved == false)
		{
			// Can't save the playlist
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (filename, null);
		}

	} // savePlaylist ()


	/**
	 * Returns a playlist only for a fresh, uncancelled, error-free load; otherwise returns null.
	 * The status is left as FRESH, STALE, NOT_FOUND or ERROR_LOADING. On cancel it keeps whatever
	 * the caller set.
	 */
	private Playlist loadPlaylist (String filename, long maxAge)
	{
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistFile();

		if (playlistLoader != null)
		{
			try
			{
				// Load the playlist...
				long now = System.currentTimeMillis();
				// now is taken before loading, so read time does not add to the computed age.
				playlistLoader.load (Audio170292_PlaylistManager.this, filename);

				if ((playlistLoader.isCancelled() == false) &&
				    (playlistLoader.hasFailed() == false))
				{
					// If the playlist wasn't cancelled and didn't have a read error,
					// see how old the playlist is.
					long age = now - playlistLoader.timestamp;

					// If the max age is specified and the playlist is too old,
					// don't use it.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
					{
						// Example: with maxAge 86400000 (one day), a file stamped 90000000 ms ago
						// is stale. A timestamp later than now gives a negative age and is also
						// stale. A maxAge of 0 or less accepts any age.
						setStatus (PlaylistStatus.STALE);
					}

					else
					{
						playlist = playlistLoader.createPlaylist (Audio170292_PlaylistManager.this);
						setStatus (PlaylistStatus.FRESH);

					} // else ...
				} // if ...

				else if (playlistLoader.hasFailed() == true)
				{
					// The file was read but holds no saved playlist.
					setStatus (PlaylistStatus.ERROR_LOADING);
				}
			} // try ...

			catch (FileNotFoundException fnfe)
			{
				// Can't open playlist file.
				setStatus (PlaylistStatus.NOT_FOUND);
			}

			catch (IOException ioe)
			{
				// Error reading playlist file.
				ioe.printStackTrace ();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		} // if ...

		return (playlist);

	} // loadPlaylist ()


	/**
	 * Reads the status field, so setStatus() must be called first. The source playlist id travels
	 * under the PLAYLIST_ID key, and each extra is added only when non-null.
	 */
	private void broadcastError (String filename, String playlistId)
	{
		// Send a broadcast indicating an error occurred.
		Intent loadErrorIntent = new Intent();
		loadErrorIntent.setAction
			("net.TaltaDex.LaguTembangKenangan80_90an.Audio170292." +
			 "PlaylistManager.broadcast.ERROR");
		loadErrorIntent.addCategory (Intent.CATEGORY_DEFAULT);
		loadErrorIntent.putExtra
			("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.STATUS",
			 status.name());
		if (filename != null)
		{
			loadErrorIntent.putExtra
				("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.FILENAME",
				 filename);
		}
		if (playlistId != null)
		{
			loadErrorIntent.putExtra
				("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.PLAYLIST_ID",
				 playlistId);
		}
		Audio170292_PlaylistManager.this.sendBroadcast (loadErrorIntent);

	} // broadcastError ()


	/**
	 * Replaces the shared playlist that later SAVE and EXPAND requests operate on.
	 */
	static void setCurrentPlaylist (Playlist playlist)
	{
		currentPlaylist = playlist;

	} // setCurrentPlaylist ()


	/**
	 * Updates both the instance field, read by broadcastError() and onDestroy(), and the persisted
	 * copy, read by the static getStatus().
	 */
	private void setStatus (PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences preferences =
			getSharedPreferences ("net.TaltaDex.LaguTembangKenangan80_90an.Audio170292.PlaylistManager",
					      Context.MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit() writes to storage before returning, so the status is persisted before
				// any broadcast that follows.
				editor.commit();

			} // if ...
		} // if ...

	} // setStatus ()

	/*
	 *  Mandatory constructor for instantiating the service
	 */
	public Audio170292_PlaylistManager()
	{
		// The name is used for the worker thread.
		super ("Audio170292_PlaylistManager");

	} // Audio170292_PlaylistManager ()

	@Override
	public void onCreate()
	{
		super.onCreate();

	} // onCreate ()

	/**
	 * Runs on the worker thread, one queued intent at a time. Unknown actions and a null intent
	 * are ignored.
	 */
	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction ();
			// FILENAME is required. MAX_AGE_MILLISECS defaults to 86400000 = 24 × 60 × 60 × 1000.
			if ("net.TaltaDex.LaguTembangKenangan80_90an.Audio170292.PlaylistManager.action.LOAD".equals(action))
			{
				// The name of the file containing the playlist to load.
				setStatus (PlaylistStatus.LOADING);
				String filename =
					intent.getStringExtra
						("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.FILENAME");
				// The maximum age defaults to one day.
				long maxAge =
					intent.getLongExtra
						("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.MAX_AGE_MILLISECS",
						 86400000L);

				Playlist playlist = null;

				// If the filename was given, load the playlist.
				if ((filename != null) && (!filename.equals("")))
				{
					// Cancellation is tested before the result, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist came back.
					playlist = loadPlaylist (filename, maxAge);

					// If the operation was not cancelled, and the playlist loaded successfully,
					// broadcast a loaded intent saying so.
					if ((cancelled == true) ||
					    ((playlistLoader != null) && (playlistLoader.isCancelled() == true)) ||
					    ((playlistExpander != null) && (playlistExpander.isCancelled() == true)))
					{
						// The operation was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError (filename, null);
					}

					else if (playlist == null)
					{
						// The STATUS extra tells receivers why nothing was loaded: STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction
							("net.TaltaDex.LaguTembangKenangan80_90an.Audio170292." +
							 "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra
							("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.STATUS",
							 status.name());
						notLoadedIntent.putExtra
							("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.FILENAME",
							 filename);
						Audio170292_PlaylistManager.this.sendBroadcast (notLoadedIntent);
					}

					else if (playlist != null)
					{
						Intent finishedIntent = new Intent();
						finishedIntent.setAction
							("net.TaltaDex.LaguTembangKenangan80_90an.Audio170292." +
							 "PlaylistManager.broadcast.PLAYLIST_LOADED");
						finishedIntent.addCategory (Intent.CATEGORY_DEFAULT);

						// The shared playlist is replaced only on success, and before the
						// broadcast, so receivers can read it at once.
						Audio170292_PlaylistManager.currentPlaylist = playlist;

						finishedIntent.putExtra
							("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.FILENAME",
							 filename);
						Audio170292_PlaylistManager.this.sendBroadcast (finishedIntent);

					} // else ...
				} // if ...

				else
				{
					// No filename was given.
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (filename, null);
				}
			} // if ...
			else if ("net.TaltaDex.LaguTembangKenangan80_90an.Audio170292.PlaylistManager.action.EXPAND".equals(action))
			{
				// Prepare to expand the currently loaded playlist.
				setStatus (PlaylistStatus.EXPANDING);
				// Expands whatever playlist is current now, so a LOAD or setCurrentPlaylist() must
				// come first.
				Playlist expandPlaylist = currentPlaylist;
				String playlistId = null;
				int filesId = 0;
				int titlesId = 0;
				int descriptionsId = 0;
				int trackTypesId = 0;
				String filename = null;
				boolean save = false;

				if (expandPlaylist != null)
				{
					playlistId = expandPlaylist.id;
					// Each array id defaults to 0. getStringArray() throws
					// Resources.NotFoundException for an id that does not exist.
					filesId =
						intent.getIntExtra
							("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.FILES_RES_ID",
							 0);
					titlesId =
						intent.getIntExtra
							("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.TITLES_RES_ID",
							 0);
					descriptionsId =
						intent.getIntExtra
							("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							 0);
					trackTypesId =
						intent.getIntExtra
							("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							 0);

					// The name of the file to save the expanded playlist in.
					filename =
						intent.getStringExtra
							("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.FILENAME");

					// If saving was requested and the filename isn't empty, set the save flag.
					if ((!"".equals(filename)) &&
						(intent.getBooleanExtra ("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) == true))
					{
						// The expanded playlist is saved only when SAVE_AFTER_EXPANDING is true
						// and FILENAME is not empty.
						save = true;

					} // if ...

					// Now attempt to expand the playlist.
					Playlist expandedPlaylist = null;

					if (cancelled == true)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, expandPlaylist.id);
						return;
					}

					else if (expandPlaylist != null)
					{
						Resources resources = getResources();

						if (resources != null)
						{
							// Set up the playlist expander object.
							playlistExpander = new Playlist.PlaylistExpander (expandPlaylist.id, expandPlaylist.title);

							if (playlistExpander != null)
							{
								// Initialize the file name, title, description, and media type arrays.
								String[] filenames        = resources.getStringArray (filesId);
								String[] titles           = resources.getStringArray (titlesId);
								String[] descriptions     = resources.getStringArray (descriptionsId);
								String[] mediaTypes       = resources.getStringArray (trackTypesId);

								// Pass the remaining settings of the playlist on to the expander object.
								playlistExpander.author     = expandPlaylist.author;
								playlistExpander.info       = expandPlaylist.info;
								playlistExpander.description = expandPlaylist.description;
								playlistExpander.image      = expandPlaylist.image;

								// Expand the playlist with the given arrays of filenames, titles, descriptions, media types.
								expandedPlaylist =
									playlistExpander.expand (filenames, titles, descriptions,
												  mediaTypes).build();
							} // if ...
						} // if ...
					} // else if ...

					// If the expansion was not cancelled, and the playlist expanded successfully,
					// broadcast an expanded intent saying so.
					if ((playlistExpander != null) && (playlistExpander.isCancelled() == true))
					{
						// The expansion operation was cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, playlistId);
					}

					else if (expandedPlaylist != null)
					{
						setStatus (PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null)
						{
							Intent finishedIntent = new Intent();
							finishedIntent.setAction
								("net.TaltaDex.LaguTembangKenangan80_90an.Audio170292." +
								 "PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							finishedIntent.addCategory (Intent.CATEGORY_DEFAULT);

							// The expanded playlist replaces the shared one before the broadcast
							// and before any save, so a later SAVE writes the expanded list.
							Audio170292_PlaylistManager.currentPlaylist = expandedPlaylist;

							finishedIntent.putExtra
								("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.PLAYLIST_ID",
								 expandedPlaylist.id);
							Audio170292_PlaylistManager.this.sendBroadcast (finishedIntent);

						} // if ...

						// Save the playlist, if specified.
						if (save == true)
						{
							// Saving runs after the PLAYLIST_EXPANDED broadcast, so receivers get
							// that first and then PLAYLIST_SAVED or ERROR.
							savePlaylist (expandedPlaylist, filename);

						} // if ...
					} // else if ...

					else
					{
						// There was an error while expanding the playlist.
						setStatus (PlaylistStatus.ERROR_EXPANDING);
						broadcastError (null, playlistId);
					}
				} // if ...

				else
				{
					// No playlist has been loaded, so there is nothing to expand.
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, null);
				}
			} // else if ...
			else if ("net.TaltaDex.LaguTembangKenangan80_90an.Audio170292.PlaylistManager.action.SAVE".equals(action))
			{
				// Save the playlist to the filename specified.
				setStatus (PlaylistStatus.SAVING);
				String filename =
					intent.getStringExtra
						("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.FILENAME");

				// A missing current playlist or filename ends in ERROR_SAVING.
				savePlaylist (currentPlaylist, filename);
			} // else if ...
			else if ("net.TaltaDex.LaguTembangKenangan80_90an.Audio170292.PlaylistManager.action.CANCEL".equals(action))
			{
				// Operation cancelled. The flag set in onStartCommand() will cause the
				// appropriate object's operation to stop soon.
			} // else if ...
		} // if ...

	} // onHandleIntent ()


	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
	 * request is still running. The queued CANCEL later reaches onHandleIntent() and does nothing
	 * there.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("net.TaltaDex.LaguTembangKenangan80_90an.Audio170292.PlaylistManager.action.CANCEL".equals(action))
			{
				// Nothing in this class sets the flag back to false, so it stays set for the life
				// of this service instance.
				cancelled = true;

				if (playlistLoader != null)
				{
					// Stop the playlist loader as soon as possible
					playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

				} // if ...

				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				} // if ...

				// Leads to onDestroy(), which also stops any worker still running.
				stopSelf();

			} // if ...
		} // if ...

		return (super.onStartCommand (intent, flags, startId));

	} // onStartCommand ()


	@Override
	public void onDestroy()
	{
		// The loader is left alone while the status is SAVING, so a save in progress can finish.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
		    ((playlistLoader.isPending() == true) || (playlistLoader.isRunning() == true)))
		{
			// Stop the playlist loader as soon as possible
			playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

		} // if ...

		if ((playlistExpander != null) &&
		    ((playlistExpander.isPending() == true) || (playlistExpander.isRunning() == true)))
		{
			// Stop the playlist expander as soon as possible
			playlistExpander.cancel();

		} // if ...

		super.onDestroy();

	} // onDestroy ()

	} // class Audio170292_PlaylistManager
