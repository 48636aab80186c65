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
 * IntentService handles queued intents one at a time on a single worker thread through
 * onHandleIntent. The status is mirrored into shared preferences so other components can poll it
 * through the static helpers below.
 */
public class Audio170290_PlaylistManager extends IntentService
{
	/**
	 * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name, so only setStatus should write this key.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Must use the same preferences file name as setStatus, or this always reads UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences(
			"net.TaltaDex.LaguTembangKenangan80_90an.Audio170290.PlaylistManager",
			Context.MODE_PRIVATE
		);
		
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(
					prefs.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()
					)
				);
		}
		
		return status;
	}
	
	
	
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	
	
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	
	
	
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent writes these fields on the worker thread.
	 */
	private volatile boolean			cancelled;
	private volatile Playlist.PlaylistFile	loader;
	private volatile Playlist.PlaylistExpander			expander;
	private volatile PlaylistStatus		status = PlaylistStatus.UNKNOWN;
	
	
	
	
	/**
	 * Static and not synchronized, so it is shared by every instance. Receivers of the broadcasts
	 * below read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	
	
	
	public Audio170290_PlaylistManager()
	{
		super("Audio170290_PlaylistManager");
	}
	
	
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	
	
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while a long
	 * task is still running in onHandleIntent. cancelled is never cleared, so later intents on
	 * this instance also see it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// If cancellation requested.
		if ((intent != null)
		&&  "net.TaltaDex.LaguTembangKenangan80_90an.Audio170290.PlaylistManager.action.CANCEL".equals(
			intent.getAction()
		))
		{
			cancelled = true;
			
			if (loader != null)
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			
			if (expander != null)
				expander.cancel();
			
			stopSelf();
		}
		
		// The CANCEL intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	
	
	@Override
	public void onDestroy()
	{
		// Cancel the running tasks, except the file task while the playlist is being saved.
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	
	
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// If loading a playlist.
			if ("net.TaltaDex.LaguTembangKenangan80_90an.Audio170290.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename_arg = 		intent.getStringExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.FILENAME");
				// Defaults to 86,400,000 ms, which is 24 hours. Zero or a negative value turns off
				// the age check in loadPlaylist.
				final long maxAgeMillisecs_arg =	intent.getLongExtra(
					"net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L
				);
				
				if ((filename_arg != null) && !"".equals(filename_arg))
				{
					// Try to load the playlist file.
					Playlist playlist = loadPlaylist(
						filename_arg,
						maxAgeMillisecs_arg
					);
					
					// Was the service or one of its tasks cancelled?
					if (cancelled
					||  (loader != null && loader.isCancelled())
					||  (expander != null && expander.isCancelled()))
					{
						// Any cancellation wins over a loaded playlist, which is dropped and not
						// stored. expander may still hold the builder from an earlier EXPAND on
						// this instance, and its cancellation counts here too.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename_arg,null);
					}
					
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								// Tell the service parent that the playlist has loaded.
								Intent notification = new Intent();
								notification.setAction("net.TaltaDex.LaguTembangKenangan80_90an.Audio170290.PlaylistManager.broadcast.PLAYLIST_LOADED");
								notification.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Keep the loaded playlist in a static member; the broadcast carries the filename.
								Audio170290_PlaylistManager.setCurrentPlaylist(playlist);
								notification.putExtra(
									"net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.FILENAME",
									filename_arg);
								
								// Sent after setCurrentPlaylist, so a receiver reading the static
								// member gets the new playlist.
								sendBroadcast(notification);
							}
						}
						
						else
						{
							// Tell the service parent that the playlist failed to load.
							Intent notification = new Intent();
                            // The STATUS extra says why nothing was returned: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            notification.setAction("net.TaltaDex.LaguTembangKenangan80_90an.Audio170290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notification.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Pass the status and the filename in the broadcast.
                            notification.putExtra(
        						"net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.STATUS",
        						status.name());
                            
                            notification.putExtra(
        						"net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.FILENAME",
        						filename_arg);
                            
                            sendBroadcast(notification);
						}
					}
				}
				
				else
				{
					// Reached for a null or empty filename; a null filename is left out of the
					// error broadcast.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename_arg,null);
				}
			}
			
			// If expanding the current playlist with the tracks from the given resource arrays.
			else if ("net.TaltaDex.LaguTembangKenangan80_90an.Audio170290.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlistToExpand = Audio170290_PlaylistManager.getCurrentPlaylist();
				
				if (playlistToExpand != null)
				{
					// Taken before expanding, so every later error broadcast names the playlist
					// that was being expanded.
					final String playlistId = playlistToExpand.id;
					
					// Resource IDs of the string arrays that make up the expanded playlist.
					final int filesArrayResId_arg = intent.getIntExtra(
						"net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.FILES_RES_ID",
						0
					);
					
					final int titlesArrayResId_arg = intent.getIntExtra(
						"net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.TITLES_RES_ID",
						0
					);
					
					final int descriptionsArrayResId_arg = intent.getIntExtra(
						"net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0
					);
					
					final int typesArrayResId_arg = intent.getIntExtra(
						"net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0
					);
					
					// Filename to save the expanded playlist to.
					final String filename_save_arg = intent.getStringExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.FILENAME");
					
					// Save after expanding if requested and the filename isn't empty.
					final boolean saveAfterExpanding =
						!"".equals(filename_save_arg)
					&&	 intent.getBooleanExtra(
							"net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false
						)
					;
					
					Playlist newPlaylist = null;
					
					// If cancellation requested.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistToExpand.id);
						return;
					}
					
					else if (playlistToExpand != null)
					{
						final Resources resources = getResources();
						
						if (resources != null)
						{
							// Kept in the field so a CANCEL in onStartCommand can reach the
							// builder while addTracks runs.
							expander = new Playlist.PlaylistExpander(
								playlistToExpand.id,
								playlistToExpand.title
							);
							
							if (expander != null)
							{
								// Look up the string arrays matching the resource IDs passed in.
								final String[] filesArray =			resources.getStringArray(filesArrayResId_arg);
								final String[] titlesArray =		resources.getStringArray(titlesArrayResId_arg);
								final String[] descriptionsArray =	resources.getStringArray(descriptionsArrayResId_arg);
								final String[] typesArray =			resources.getStringArray(typesArrayResId_arg);
								
								// The new playlist keeps the old ID, name and these fields, but
								// its tracks come only from the four arrays.
								expander.baseUrl = playlistToExpand.baseUrl;
								expander.author = playlistToExpand.author;
								expander.description = playlistToExpand.description;
								expander.version = playlistToExpand.version;
								
								newPlaylist = expander
									.expand(
										filesArray,			// Track files.
										titlesArray,        // Track titles.
										descriptionsArray,	// Track descriptions.
										typesArray			// Track types.
									)
									.build()
								;
							}
						}
					}
					
					// Was the expanding task cancelled or being cancelled?
					if ((expander != null) && expander.isCancelled())
					{
						// This is checked before newPlaylist, so a cancelled build is reported as
						// cancelled even if build returned a playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					}
					
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						if (newPlaylist != null)
						{
							// Tell the parent that expansion is done and the playlist
							// is now updated.
							Intent notification = new Intent();
							notification.setAction("net.TaltaDex.LaguTembangKenangan80_90an.Audio170290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Keep the expanded playlist in a static member; the broadcast carries its ID.
							Audio170290_PlaylistManager.setCurrentPlaylist(newPlaylist);
	                        
	                        notification.putExtra(
	    						"net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.PLAYLIST_ID",
	    						newPlaylist.id
	    					);
	                        
	                        sendBroadcast(notification);
						}
						
						// A missing filename extra is null rather than "", so saveAfterExpanding
						// can be true here. savePlaylist then reports ERROR_SAVING after EXPANDED
						// was already broadcast.
						if (saveAfterExpanding)
							this.savePlaylist(newPlaylist,filename_save_arg);
					}
					
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
				}
				
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			}
			
			else if ("net.TaltaDex.LaguTembangKenangan80_90an.Audio170290.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Saves the static current playlist. If none is set, or the filename is missing or
				// empty, ERROR_SAVING is broadcast.
				this.savePlaylist(
					currentPlaylist,
					intent.getStringExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.FILENAME")
				);
			}
			
			else if ("net.TaltaDex.LaguTembangKenangan80_90an.Audio170290.PlaylistManager.action.CANCEL".equals(action))
			{
				// Do nothing as the cancellation was handled in onStartCommand().
			}
		}
	}
	
	
	
	
	/**
	 * Sets the playlist manager status and saves to preferences,
	 * so external sources can have some idea of what's going on.
	 */
	
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field is set first, because broadcastError reads it for the STATUS extra.
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(
			"net.TaltaDex.LaguTembangKenangan80_90an.Audio170290.PlaylistManager",
			Context.MODE_PRIVATE
		);			
									
		if (prefs != null)
		{
			// Only called from onHandleIntent, so the blocking commit below runs on the worker
			// thread.
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if (prefsEditor != null)
			{
				prefsEditor.putString(
					"STATUS",
					newStatus.name()
				);
				
				// Saved synchronously.
				prefsEditor.commit();
			}
		}
	}
	
	
	
	
	/**
	 * Broadcasts an error notification carrying the current status and,
	 * when given, the filename and the playlist ID.
	 */
	
	private void broadcastError(final String filename, final String playlistId)
	{
		// Tell the service parent that something went wrong about the playlist.
		Intent notification = new Intent();
		// Every failure path sends this same action, so receivers must read STATUS to tell load,
		// expand and save errors apart.
		notification.setAction("net.TaltaDex.LaguTembangKenangan80_90an.Audio170290.PlaylistManager.broadcast.ERROR");
		notification.addCategory(Intent.CATEGORY_DEFAULT);
        
        notification.putExtra(
    		"net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.STATUS",
    		this.status.name()
    	);
        
        if (filename != null)
        	notification.putExtra(
        		"net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.FILENAME",
        		filename
        	);
        
        if (playlistId != null)
        	notification.putExtra(
        		"net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.PLAYLIST_ID",
        		playlistId
        	);
        
        sendBroadcast(notification);
	}
	
	
	
	/**
	 * Attempt to save a playlist to a file via the PlaylistFileTask class.
	 * Also sends a notification to the main activity so it can keep track
	 * when the playlist has been saved.
	 */
	
	private void savePlaylist(Playlist playlistToSave, String filenameToSaveTo)
	{
		final String filename = filenameToSaveTo;
		
		if ((playlistToSave == null) || (filenameToSaveTo == null) || "".equals(filenameToSaveTo))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
		
		else	// We have a playlist to save.
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Kept in loader so that onDestroy leaves this task uncancelled while the status is
			// SAVING.
			loader = new Playlist.PlaylistFile(playlistToSave);
				
			if (loader != null)
			{
				try
				{
					loader.save(this,filenameToSaveTo);
					
					// Reached only when save returns without throwing.
					setStatus(PlaylistStatus.SAVED);
					
					// Tell the parent activity that the playlist was saved.
					Intent notification = new Intent();
					notification.setAction("net.TaltaDex.LaguTembangKenangan80_90an.Audio170290.PlaylistManager.broadcast.PLAYLIST_SAVED");
					notification.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Store the saved playlist filename in a broadcast signal so the activity knows about it.
					notification.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.FILENAME", filename);
					
					sendBroadcast(notification);
				}
				
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename,null);
				}
			}
		}
	}
	
	
	
	
	/**
	 * Loads a playlist from a file. A file older than maxAgeMillisecs
	 * (when positive) is reported as stale and not returned.
	 */
	
	private Playlist loadPlaylist(String loaderFileNameArgument, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		{
			// Stored in the field so a CANCEL can mark this task cancelled during the load.
			loader = new Playlist.PlaylistFile();
			
			if (loader != null)
			{
				try
				{
					// The time is taken before loading, so the load duration does not add to the
					// age. A file stamped 90,000,000 ms (25 h) earlier exceeds the default
					// 86,400,000 ms and is STALE.
					long timeStamp = System.currentTimeMillis();
					
					loader.load(this,loaderFileNameArgument);
					
					// If the task was neither cancelled nor failed, check the file's age.
					if (!loader.isCancelled())
					{
						// A cancelled task returns null and leaves the status unchanged.
						if (!loader.hasFailed())
						{
							final long fileAge = timeStamp - loader.timestamp;
							
							// Playlist file is too old.
							if ((maxAgeMillisecs > 0) && (fileAge < 0 || fileAge > maxAgeMillisecs))
							{
								// A file stamp later than now gives a negative age and is also
								// treated as stale.
								setStatus(PlaylistStatus.STALE);
							}
							
							else
							{
								playlist = loader.createPlaylist(this);
								setStatus(PlaylistStatus.FRESH);
							}
						}
						
						else
							setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				
				catch (FileNotFoundException e1)
				{
					// This catch must stay above the IOException catch, since
					// FileNotFoundException is a subclass of it.
					setStatus(PlaylistStatus.NOT_FOUND);
				}
				
				catch (IOException e1)
				{
					e1.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		
		return playlist;
	}
}
