/*
 * Runs playlist work requested through intents on a single background worker: loading a playlist
 * from a file, expanding the current playlist from string-array resources, and saving it back to a
 * file. The shared static current playlist connects these actions: a successful load or expand
 * replaces it, and a save writes it out. Each step's status is kept in a field and also committed
 * to private SharedPreferences, so other components can poll it through the static helpers.
 * Results and failures are announced as broadcasts. A CANCEL intent is handled in onStartCommand
 * on the main thread, so it can reach work already running on the worker.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio170294_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread assigns the expander and loader while onStartCommand and
	 * onDestroy read and cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so every later LOAD or EXPAND
	 * on this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance for as long as the process lives and is
	 * shared by LOAD, EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	public Audio170294_PlaylistManager() {
		// The name passed to IntentService labels its worker thread.
		super("Audio170294_PlaylistManager");
		this.loader = null;
		this.expander = null;
		this.cancelled = false;
	}

	static Playlist getCurrentPlaylist() {
		return Audio170294_PlaylistManager.currentPlaylist;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader == null)
			return null;
		try {
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// The current time is taken before load() runs, so the time spent reading is not
				// counted. With the default 24-hour limit, a file stamped two hours ago gives
				// 7,200,000 ms, which is within 86,400,000, so it is FRESH. A negative elapsed
				// value, meaning a timestamp in the future, counts as STALE unless maxAgeMs is 0
				// or less.
				long timeElapsed = now - loader.timestamp;
				// a non-positive maximum age accepts a playlist of any age
				if (maxAgeMs <= 0
						|| (timeElapsed >= 0 && timeElapsed <= maxAgeMs)) {
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else
					setStatus(PlaylistStatus.STALE);
			} else if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// Null when the file is stale, missing or unreadable, or when the loader ends cancelled or
		// failed. A cancel leaves the status unchanged.
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. Otherwise it returns the name last
	 * committed by setStatus, possibly from an earlier run.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper
				.getSharedPreferences(
						"net.TaltaDex.LaguTembangKenangan80_90an.Audio170294.PlaylistManager",
						Context.MODE_PRIVATE);
		if (preferences != null
				&& preferences
						.contains("STATUS")) {
			return PlaylistStatus
					.valueOf(preferences
							.getString(
									"STATUS",
									PlaylistStatus.UNKNOWN.name()));
		}
		return defaultStatus;
	}

	/**
	 * Sends the status currently held in the field, so callers must call setStatus before this.
	 * Filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("net.TaltaDex.LaguTembangKenangan80_90an.Audio170294.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null)
			intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio170294_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or null filename or a null playlist fails at once, without touching the loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// A new file wrapper is built around the playlist and kept in the loader field, so a
		// cancel that arrives during the save can reach it.
		this.loader = new Playlist.PlaylistFile(playlist);
		if (loader == null)
			return;

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("net.TaltaDex.LaguTembangKenangan80_90an.Audio170294.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.FILENAME", filename);
			// PLAYLIST_SAVED carries only the filename.
			sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("net.TaltaDex.LaguTembangKenangan80_90an.Audio170294.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(
						"STATUS",
						status.name());
				// commit() writes synchronously, so the new status is visible to readStatus as
				// soon as this returns.
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so only a pending or running load
		// is marked cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to {@link android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Status LOADING is stored first so isLoadingOrExpanding reports true for the whole
			// load.
			if ("net.TaltaDex.LaguTembangKenangan80_90an.Audio170294.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.FILENAME");
				// If the extra is missing, the maximum age defaults to 86,400,000 ms, which is 24
				// hours.
				final long maxAgeMs = intent.getLongExtra(
						"net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMs);
				// A cancel can come from onStartCommand while loadPlaylist runs. In that case the
				// result is reported as CANCELLED_LOADING even if a playlist was read.
				if (!cancelled
						&& (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {
					// The broadcast carries the reason loadPlaylist stored, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					if (playlist == null) {
						Intent intentErrorLoading = new Intent();
						intentErrorLoading
								.setAction("net.TaltaDex.LaguTembangKenangan80_90an.Audio170294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intentErrorLoading.addCategory(Intent.CATEGORY_DEFAULT);
						intentErrorLoading.putExtra(
								"net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.STATUS",
								status.name());
						intentErrorLoading.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(intentErrorLoading);
					} else {
						if (playlist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent
									.setAction("net.TaltaDex.LaguTembangKenangan80_90an.Audio170294.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoadedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is stored before PLAYLIST_LOADED is sent, so
							// receivers can fetch it through getCurrentPlaylist.
							Audio170294_PlaylistManager
									.setCurrentPlaylist(playlist);
							playlistLoadedIntent.putExtra(
									"net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(playlistLoadedIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if ("net.TaltaDex.LaguTembangKenangan80_90an.Audio170294.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = Audio170294_PlaylistManager
						.getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The input id is kept so the error broadcasts below name the playlist that was
				// being expanded.
				final String inputPlaylistId = currentPlaylist.id;
				// A missing resource id extra gives 0. getStringArray throws
				// Resources.NotFoundException for an id that names no string array.
				final int filesResourceId = intent.getIntExtra(
						"net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResourceId = intent.getIntExtra(
						"net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResourceId = intent.getIntExtra(
						"net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResourceId = intent.getIntExtra(
						"net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent
						.getStringExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.FILENAME");
				// The save only happens when the SAVE_AFTER_EXPANDING flag is set. A null filename
				// passes the empty check here, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(
								"net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(currentPlaylist.id,
								currentPlaylist.title);
						if (expander != null) {
							final String[] files = resources
									.getStringArray(filesResourceId);
							final String[] titles = resources
									.getStringArray(titlesResourceId);
							final String[] descriptions = resources
									.getStringArray(descriptionsResourceId);
							final String[] trackTypes = resources
									.getStringArray(trackTypesResourceId);
							// The expanded playlist keeps the current playlist's metadata. Only
							// its tracks come from the four resource arrays.
							expander.description = currentPlaylist.description;
							expander.author = currentPlaylist.author;
							expander.category = currentPlaylist.category;
							expander.language = currentPlaylist.language;
							playlist = expander.expand(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is checked after expand returns because onStartCommand may call
				// expander.cancel() while it is running.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction("net.TaltaDex.LaguTembangKenangan80_90an.Audio170294.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before PLAYLIST_EXPANDED
						// is broadcast.
						Audio170294_PlaylistManager
								.setCurrentPlaylist(playlist);
						expandedIntent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						sendBroadcast(expandedIntent);
					}
					if (saveAfterExpanding) {
						// The save runs after the EXPANDED broadcast and moves the stored status
						// on to SAVING, then SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, inputPlaylistId);
				}
			} else if ("net.TaltaDex.LaguTembangKenangan80_90an.Audio170294.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent
						.getStringExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.FILENAME");
				// Saves whatever is current at the time, whether it came from a load or an expand.
				// A null current playlist becomes ERROR_SAVING.
				savePlaylist(Audio170294_PlaylistManager.getCurrentPlaylist(),
						filename);
			} else if ("net.TaltaDex.LaguTembangKenangan80_90an.Audio170294.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it reaches the loader
			// or expander the worker is using at that moment.
			if ("net.TaltaDex.LaguTembangKenangan80_90an.Audio170294.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf() leads to onDestroy, which cancels any loader or expander still
				// pending or running.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent later ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
