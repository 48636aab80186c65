/*
 * Runs a screen that lists a playlist of tracks, binds to a playback service and a cache service,
 * and drives the play, pause, seek, previous, next, shuffle and repeat controls. The playlist is
 * either built directly from resource arrays or loaded, expanded and saved by a separate manager
 * service. The activity starts that service with intents, and its results come back as broadcasts
 * that replace the playlist field. That field is handed to the playback service with setPlaylist,
 * and most controls and receivers first check isPlayingThisPlaylist, which compares playlist ids.
 * Shuffle and repeat modes persist in shared preferences, and row context menus set ringtones
 * after permission checks, share text, manage cached downloads or open a track info dialog filled
 * by background tasks.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import net.TaltaDex.LaguTembangKenangan80_90an.AudioService.PlaybackState;
import net.TaltaDex.LaguTembangKenangan80_90an.CacheItem.CacheState;
import net.TaltaDex.LaguTembangKenangan80_90an.Playlist.ExpandMode;
import net.TaltaDex.LaguTembangKenangan80_90an.Playlist.RepeatMode;
import net.TaltaDex.LaguTembangKenangan80_90an.Playlist.ShuffleMode;

/**
 * Serves as its own click listener for the control buttons and as the row click and row menu
 * listener for PlaylistAdapter. onCreate wires the views and builds or loads the playlist, onStart
 * binds the playback service and registers three receivers, and onStop unbinds and unregisters
 * them again.
 */
public class Audio170294 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {
	/**
	 * Preference file name used with getSharedPreferences for the shuffle and repeat modes only;
	 * the list position, player state and current track keys below go to getPreferences, the
	 * activity's own file.
	 */
	private static final String PREF_NAME = "net.TaltaDex.LaguTembangKenangan80_90an.AudioActivity";
	/**
	 * Index of the first fully visible row, written by savePlaylistState and read by refreshList
	 * to scroll the list back to it.
	 */
	private static final String LIST_INDEX_PREF = "listIndex";
	/**
	 * Holds the playlist's playbackState enum name, written by savePlaylistState alongside the
	 * current track index.
	 */
	private static final String PLAYER_STATE_PREF = "playerState";
	private static final String CURRENT_TRACK_PREF = "currentTrack";
	/**
	 * Both mode keys store an enum constant's name(), which getShuffleMode and getRepeatMode turn
	 * back into a constant with valueOf.
	 */
	private static final String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	/**
	 * File name handed to the playlist manager for every load, save and expand request.
	 */
	private static final String PLAYLIST_FILE = "Audio170294_playlist.json";
	/**
	 * Cache file name the cache service is switched to as soon as it connects.
	 */
	private static final String CACHE_FILE = "Audio170294_cache.dat";

	// Saved instance state keys
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Saves lastFailedUrl so a recreated activity still skips the server lookup for that stream
	 * uri.
	 */
	private static final String LAST_BAD_HTML = "LastBad7Html";
	/**
	 * Saves pendingTrackItem as a Parcelable; its presence on restore means a track info fetch was
	 * under way, and onCreate then counts track info as pending.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	/**
	 * Stores trackInfoListeners, the listener and bitrate text built in showTrackInfoDialog.
	 */
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	/**
	 * Saves the scroll position of the description panel, written only while the track info dialog
	 * is showing.
	 */
	private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";
	/**
	 * Stores progressSpinnerPending.
	 */
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	/**
	 * Saves needRefreshAction, which decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	/**
	 * Saves playlistExpandable, so a recreated activity does not need to scan the track arrays
	 * again while the manager is busy.
	 */
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	// Dialog ids
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids passed to showDialog and removeDialog; onCreateDialog builds each dialog once and
	 * onPrepareDialog fills it on every show.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Context menu groups
	private static final class ContextGroup {
		/**
		 * Group ids passed as the first argument of menu.add, while the item id carries the row
		 * position; onContextItemSelected dispatches on the group. The permission request codes 1,
		 * 2 and 3 used for ringtone, notification and alarm equal the first three values.
		 */
		static final int SET_RINGTONE = 1;
		static final int SET_NOTIFICATION = 2;
		static final int SET_ALARM = 3;
		static final int SHARE = 4;
		static final int STREAM_INFO = 6;
		/**
		 * The download, cancel, playback and delete groups are handled in onContextItemSelected
		 * but are not added by onCreateItemContextMenu.
		 */
		static final int DOWNLOAD_PREPLAYING = 11;
		static final int DOWNLOAD = 12;
		static final int CANCEL_DOWNLOAD = 13;
		static final int PLAY = 14;
		static final int RESUME = 15;
		static final int PAUSE = 16;
		static final int STOP = 17;
		static final int REWIND = 18;
		static final int DELETE_CACHED_FILE = 19;
	}

	/**
	 * Shared by every instance; isParentReachable delegates to it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means the default text resource id is not resolved yet. onCreate fills it in once.
	 */
	int defaultTextResId = -1;

	/**
	 * Both pending values are -1 when no ringtone request is waiting. They carry the request
	 * across the permission dialog or the system settings screen, and every branch that ends such
	 * a request resets them to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Replaced in onStart with the value read from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting tint for the controls; applyThemeColors replaces both colors once the theme or
	 * toolbar swatch is known.
	 */
	private int iconColor = -536870913;
	private int activeIconColor = -536870913;
	/**
	 * Background color of the controls bar, taken from the toolbar swatch when it is not -1.
	 */
	private int controlsColor;
	/**
	 * serviceBound becomes true only in onServiceConnected, while serviceBindRequested is set as
	 * soon as bindService is called. onStart skips binding when either is set, and onStop unbinds
	 * when either is set, so a bind still in progress is also released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These flags are checked both when the row menu is built and again when an item is chosen.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;
	/**
	 * Flipped on every blink tick; the current-time view is shown when it is true and hidden when
	 * it is false.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that built the activity,
	 * which track info code uses to touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound = false;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// currentTimeView is found lazily by setCurrentTimeText, so ticks before the first
			// time update do nothing.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Keeps the seek bar and current time in step while playing
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			// Each run copies the service position to the seek bar and time text, then reposts
			// itself one second later while the service is playing. When playback stops the chain
			// ends by itself, and updateSeekBar restarts it.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none; the bar still receives -1 but
					// the text shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Restored from instance state in onCreate and written back into the title view.
	 */
	private String statusText;           // Text shown in the track title view
	AudioItem pendingTrackItem; // Track info being retrieved
	InfoTask trackInfoTask;
	private boolean playlistExpandable;  // True if we should start playlist expansion process
	/**
	 * When true, the next service connection or list refresh starts track 0 and clears it;
	 * onCreate resets it to false.
	 */
	private boolean pendingRefresh;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView; // Controls audio items list
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * Null until the options menu is built, or when the refresh item was removed;
	 * showRefreshProgress then defers the spinner through progressSpinnerPending.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when the spinner was requested before the menu existed; onCreateOptionsMenu shows it
	 * once refreshMenuItem is found.
	 */
	private boolean progressSpinnerPending;
	/**
	 * True when the playlist can be expanded, which keeps the refresh item in the options menu.
	 */
	private boolean needRefreshAction;

	// Saved state for track information dialog
	boolean showingTrackInfo;
	/**
	 * Dialog text built by showTrackInfoDialog, written to instance state by onSaveInstanceState
	 * and read by onPrepareDialog to fill the track info dialog each time it is shown.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoListeners;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog and
	 * onSaveInstanceState look up its child views.
	 */
	private View trackInfoView;
	/**
	 * isNewFailedUrl compares item uris against this value. A live stream whose uri equals it skips the
	 * server lookup and shows empty metadata instead.
	 */
	volatile String lastFailedUrl;

	/**
	 * Set to null when the cache service disconnects.
	 */
	private CacheStore cacheStore;
	/**
	 * Looked up again on every updateSeekBar call and set to null in onStop.
	 */
	private SeekBar seekBar;                   // Seek bar
	private TextView currentTimeView;          // Current time
	private TextView totalTimeView;            // Total time
	/**
	 * Set to null by playTrackAt and onStop; while it is null, updateSeekBar fetches the title
	 * from the service again.
	 */
	private TextView trackTitleView;           // Track name or app title
	private ImageButton playButton;            // Play
	private ImageButton pauseButton;           // Pause
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/*
     * ServiceConnection for the audio player
     */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Get service from binder
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// Now that the service is known, the seek bar, time texts and play and pause buttons
			// can show its state.
			updateSeekBar();
			// Blink the current time while the service is paused.
			if (audioService.getPlaybackState() == PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			// Three cases follow: a service with no or an empty playlist is given this one; a
			// service already holding a playlist with the same id is adopted, so the list shows
			// the service's live copy; a service on another playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// The audio service is not initialized, so we must connect the current playlist with it
					audioService.setPlaylist(playlist);
					audioService.playlistPosition = 0; // Set current track indicator to first track initially
					audioService.setAutoPlay(false);
				} else if (playlist.hasSameId(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playlistPosition = 0; // Set current track indicator to first track initially
					audioService.setAutoPlay(false);
					// Re-establish the binding between the Adapter and the Playlist
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A refresh that finished before the service connected starts track 0 here
				// instead.
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			// Indicators come from the persisted modes, so they match what the last toggle saved.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Same binder pattern as the playback connection.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			// Point the cache service at this activity's cache file
			cacheService.switchCacheFile(CACHE_FILE);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The store is tied to the cache service and is discarded with it.
			cacheStore = null;
		}
	};

	/*
     * Sort out track names
     */
	private String describeTrack(AudioItem item) {
		// Builds "Title (Artist, Album, Year)" from whichever of the three are non-empty, then
		// appends the url after a space for remote items. For example, title Song, artist A, no
		// album and year 1990 give "Song (A, 1990)". With an empty title only the url is used, or
		// an empty string when there is none, and a null item also gives an empty string. The
		// result is always wrapped in the listening_to string.
		String message;

		if (item != null) {
			String title = item.title;
			String artist, album, year;

			if (title != null && title.length() > 0) {
				artist = item.artist;
				album = item.album;
				year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Format this into something like: Title (Artist, Album, Year)
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				// Only items with a non-empty title reach this branch; untitled items already show
				// the url alone.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
			} else {
				String uri = item.url;

				if (uri != null && uri.length() > 0) {
					title = item.url;
				} else {
					title = "";
				}
			}

			message = title;
		} else {
			message = "";
		}

		return getString(R.string.listening_to, message);
	}

	/**
	 * Stores the request in the pending fields and, when storage write permission is missing,
	 * either shows a rationale dialog first or asks at once. The system answer arrives in
	 * onRequestPermissionsResult with the same request code. With permission already granted,
	 * codes 1, 2 and 3 go straight to setRingtone as ringtone, notification and alarm; any other
	 * code does nothing.
	 */
	private void startRingtoneRequest(final int requestCode, final int trackIndex) {
		// Save pending data; we'll need it after the permission request dialog is handled
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(Audio170294.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Check whether we have already asked before and the user has denied the permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio170294.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE: // Trigger onRequestPermissionsResult
										ActivityCompat.requestPermissions(Audio170294.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode); break;
									case DialogInterface.BUTTON_NEGATIVE:
									default: pendingRequestCode = -1; pendingTrackIndex = -1; break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								// Clear pending data so it isn't reused by the next request
								pendingRequestCode = -1; pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(Audio170294.this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// We already have permission, so handle the request
			switch (requestCode) {
				case 1: setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
				case 2: setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: setRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
			}
			// Clear pending data
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Maps the three RingtoneManager types to display strings used in error toasts; any other type
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String message = "";

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: message = getString(R.string.ringtone); break;
			case RingtoneManager.TYPE_NOTIFICATION: message = getString(R.string.notification_sound); break;
			case RingtoneManager.TYPE_ALARM: message = getString(R.string.alarm_sound); break;
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}

		return message;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
	 * its max-age extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and the latter triggers expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		// Start asynchronous task that will load the playlist
		Intent intent = new Intent("net.TaltaDex.LaguTembangKenangan80_90an.Audio170294.PlaylistManager.action.LOAD", null, this, Audio170294_PlaylistManager.class);
		intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Decides in onPrepareDialog whether a live stream's metadata is looked up on the server.
	 */
	private boolean isNewFailedUrl(String url) {
		// False for null and for a uri equal to lastFailedUrl.
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * False when the cache service is not bound or the uri is null or empty; otherwise checks that
	 * a file exists at the path the cache service maps the uri to.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button constant; back
	 * or an outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener onClickListener,
								   DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
	}

	/**
	 * The task and pending item are cleared first, so a later cancel or instance save no longer
	 * sees a fetch in progress. The dialog work is then posted to the handler, which runs it on
	 * the activity's own thread.
	 */
	void showTrackInfoDialog(final AudioItem item, final TrackMetadata info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String separator = System.getProperty("line.separator");
					// Metadata counts as missing when it is null or is the TrackMetadata.empty()
					// instance itself; then only the item title is shown. Otherwise a non-empty
					// now-playing text is added below the title after two line separators.
					if (info != null && info != TrackMetadata.empty()) {
						if (info.getNowPlaying().length() > 0) {
							trackInfoTitle = item.title + separator + separator + info.getNowPlaying();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero status reads as online; the listener, peak, maximum and
						// bitrate lines follow, each separated by the system line separator.
						trackInfoListeners = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
								+ separator
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ separator + getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ separator + getString(R.string.metadata_max_listeners, info.maxListeners)
								+ separator + getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoListeners = "";
					}
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new dialog starts scrolled to the top; only a restored dialog keeps its
					// saved scroll.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog triggers onPrepareDialog, which copies the fields set above into
					// the views.
					showDialog(DIALOG_TRACK_INFO);
					isNewFailedUrl(item.url);
				}});
		}
	}

	/**
	 * SEQUENTIAL and any other mode show the shuffle icon in activeIconColor, while SHUFFLE
	 * switches the tint to iconColor and keeps the current drawable.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN); break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN); break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist, then to the service's playlist, updates the
	 * indicator, persists the mode name and shows the message if it is non-empty. Options menu
	 * callers pass null to stay silent.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		// Set shuffle mode on our playlist
		Playlist servicePlaylist = null;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Get playlist from Audio Service
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		// Set shuffle mode on service playlist, if necessary
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				// Only shuffle the service playlist if it doesn't hold the same tracks
				if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Update display
		updateShuffleIndicator(mode);

		// Preserve modes in preferences
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_MODE_PREF, mode.name());
				editor.commit();
			}
		}

		// Notify user
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF and any other mode show the repeat icon in activeIconColor, ALL_TRACKS shows it in
	 * iconColor, and ONE_TRACK switches to the repeat-one icon in iconColor.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (mode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN); break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN); break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN); break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Unlike shuffle, the service receives the mode through setRepeatMode rather than through its
	 * playlist field; the local playlist, the indicator and the preference follow.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		// Set repeat mode on Audio Service
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		// Set repeat mode on our playlist
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Update repeat indicator
		updateRepeatIndicator(mode);

		// Persist in preferences
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREF, mode.name());
				editor.commit();
			}
		}

		// Notify user
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Exactly one of play and pause is visible. Playing only counts when the service is on this
	 * playlist, so music from another playlist still shows the play button here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when both objects exist and the service's playlist has the same id as this one.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.hasSameId(audioService.getPlaylist());
	}

	/**
	 * A single Toast is reused, so rapid messages replace the visible text instead of queuing one
	 * toast each.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * From API 23 writing system settings needs the user's grant from a settings screen; earlier
	 * versions always allow it.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE
	 * disables the ringtone option.
	 */
	private boolean hasCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Stores the pending request and, after confirmation, opens the system screen that grants this
	 * package write-settings access. Request code 50 brings the result back to onActivityResult,
	 * which resumes the ringtone request if access was granted.
	 */
	private void startWriteSettingsRequest(int requestCode, int trackIndex) {
		// Save pending data; we'll need it after the permission request dialog is handled
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:net.TaltaDex.LaguTembangKenangan80_90an"));
								startActivityForResult(intent, 50); // Handle this in onActivityResult()
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1; pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Clear pending data so it isn't reused by the next request
						pendingRequestCode = -1; pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Both time setters look up their view on first use and skip silently when the layout lacks
	 * it.
	 */
	private void setTotalTimeText(String message) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(message);
		}
	}

	private void setCurrentTimeText(String message) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(message);
		}
	}

	/**
	 * A themeColor of -1 derives iconColor from the foreground color that contrasts with the
	 * toolbar theme's background; if that theme attribute resolves to 0, iconColor keeps its
	 * previous value. activeIconColor is then a muted mix of the toolbar background and iconColor,
	 * or equals iconColor when no toolbar theme exists.
	 */
	private void applyThemeColors(int themeColor) {
		if (themeColor == -1) { // Defaults
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				iconColor = ThemeUtils.getForegroundColor(ThemeUtils.getBackgroundColor(this, toolbarThemeId));
			}
		} else {
			iconColor = themeColor;
		}
		activeIconColor = iconColor;
		// Build another theme based on the toolbar_theme
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			activeIconColor = ThemeUtils.mutedColor(ThemeUtils.getBackgroundColor(this, toolbarThemeId), iconColor);
		}

		ImageView iconView = (ImageView) findViewById(R.id.play);
		if (iconView != null) {
			iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(R.id.pause);
		if (iconView != null) {
			iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		iconView = (ImageView) findViewById(R.id.prev);
		if (iconView != null) {
			iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(R.id.next);
		if (iconView != null) {
			iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		// The mode indicators get activeIconColor here; updateShuffleIndicator and
		// updateRepeatIndicator later change the tint to match the mode.
		iconView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iconView != null) {
			iconView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(R.id.indicator_repeat);
		if (iconView != null) {
			iconView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
	}

	/*
	 * Set an audio file as a ringtone.
	 */
	private void setRingtone(int trackIndex, int type) {
		// Each refusal shows a long toast: no mounted external storage, no playlist, an invalid
		// index, a live stream, or a ringtone request on a device without a phone. Otherwise
		// SetRingtoneService receives the item, the playlist folder and the type, and reports back
		// through RINGTONE_SET or ERROR broadcasts.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.trackType.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The intent carries only the file name; the playlist object itself is handed over through the
	 * manager's static setCurrentPlaylist before the service starts.
	 */
	private void savePlaylist() {
		// Start asynchronous task that will save the playlist
		Intent intent = new Intent("net.TaltaDex.LaguTembangKenangan80_90an.Audio170294.PlaylistManager.action.SAVE", null, this, Audio170294_PlaylistManager.class);
		intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Audio170294_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Sets the playlist's current index, then reads the item from the adapter; when no row exists
	 * there or the service is not bound, nothing plays. The service gets this playlist and a play
	 * intent with the track index.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playlistPosition = 0;
			audioService.setAutoPlay(false);
			// Asynchronous call
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the title view makes updateSeekBar fetch the new track title from the
			// service.
			trackTitleView = null;
			// Binding with the play intent covers a start before the first connection;
			// onServiceConnected then updates the seek bar.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Also records the text in statusText so it survives recreation.
	 */
	private void setTrackTitle(String message) {
		statusText = message;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	/**
	 * Builds an empty playlist shell carrying the id, modes and activity class, hands it to the
	 * manager through setCurrentPlaylist, and passes the resource array ids the tracks are read
	 * from. The spinner stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		// Start asynchronous task that will expand the playlist
		Intent intent = new Intent("net.TaltaDex.LaguTembangKenangan80_90an.Audio170294.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio170294_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		// Same id as the playlist built in onCreate, so hasSameId comparisons match across built,
		// expanded and service copies.
		builder.playlistId = "Audio170294/playlist_643684_606214_170294";
		builder.expandMode = ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio170294_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.FILES_RES_ID", R.array.Audio170294_track_files);
		intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio170294_track_titles);
		intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio170294_track_descriptions);
		intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio170294_track_types);
		intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// Saving after expansion is requested here, which is why the PLAYLIST_EXPANDED handler
		// does not call savePlaylist itself.
		intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * index savePlaylistState last stored (0 if none).
	 */
	void refreshList() {
		if (recyclerView != null) {
			// Set adapter if not already set
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio170294));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt(LIST_INDEX_PREF, 0);
				// Use layout manager instead to avoid auto-scrolling to selected item
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			// Start playback immediately on playlist refresh
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean isSameAsService = playlist.hasSameId(audioService.getPlaylist());
				// Playback of track 0 starts only while the service is preparing, or when it is
				// paused on a different playlist; pendingRefresh is cleared either way.
				if (audioService.isPreparing()
						|| (audioService.isPaused() && !isSameAsService)) {
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * The bar is enabled only while the service plays this playlist. With a track loaded, its
	 * maximum is the duration and the texts and progress are copied from the service; -1 positions
	 * or durations show 0:00.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// Starts the once-per-second updater loop while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// User drags seek the service only when it is still on this playlist; the time
				// text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	// Hands the loaded playlist to the Audio Service, keeping its current track where possible
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// When the service's content already matches the activity's playlist, the index
				// search is skipped. When the content differs and the ids differ too, the service
				// is on another playlist and is left untouched.
				if (!servicePlaylist.isSameContent(playlist)) {
					if (!servicePlaylist.hasSameId(newPlaylist)) {
						return;
					}
					// If playlist has current index, then
					// restore that as our current track.
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is kept only if its item still matches the service's
					// current item. Otherwise the current item is searched in the new playlist,
					// first as an item and then by url. For example, if the service points at
					// index 3 but its current item now sits at 5, the new playlist gets index 5.
					if (currentIndex == -1
							|| !AudioItem.areSameTrack(
							servicePlaylist.getItem(currentIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							currentIndex = -1;
						}
					}
					// Restore current track index
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new playlist inherits the service's playback state before it replaces the
				// service's playlist.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playlistPosition = 0; // Set current track indicator to first track initially
		}
	}

	/**
	 * With preferences available the stored name or SEQUENTIAL is parsed, and a stored text that
	 * is not a constant name makes valueOf throw. The playlist and service fallbacks run only when
	 * preferences are unavailable.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(
					prefs.getString(SHUFFLE_MODE_PREF, ShuffleMode.SEQUENTIAL.name())
			);
		}
		// If we weren't able to get a shuffle mode from preferences, try to get
		// it from the playlist; if that fails, try to get it from audio service.
		// If all else fails, just use SEQUENTIAL.
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Mirrors getShuffleMode with OFF as the default.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(
					prefs.getString(REPEAT_MODE_PREF, RepeatMode.OFF.name())
			);
		}
		// If we weren't able to get a repeat mode from preferences, try to get
		// it from the playlist; if that fails, try to get it from audio service.
		// If all else fails, just use OFF.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * state and current index when there is a playlist.
	 */
	void savePlaylistState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_PREF, index);
					if (playlist != null) {
						editor.putString(PLAYER_STATE_PREF, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public final void onItemClick(final int position) {
		if (position >= 0) {
			playTrackAt(position);
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(ContextGroup.STREAM_INFO, position, Menu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasCellularPhone()) {
				menu.add(ContextGroup.SET_RINGTONE, position, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(ContextGroup.SET_NOTIFICATION, position, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(ContextGroup.SET_ALARM, position, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(ContextGroup.SHARE, position, Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						startRingtoneRequest(pendingRequestCode, pendingTrackIndex);
					}
				} else { // User has either chosen not to set the setting
					// or did not toggle it, so clear pending data
					pendingRequestCode = -1; pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playlistPosition = 0;
					// Asynchronous call
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					// Asynchronous call
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					// Asynchronous call
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist it moves tracks itself; otherwise only the
				// local current index moves and the rows are redrawn.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					if (playlist != null) {
						playlist.previous();
					}
					// Sync up the view
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
					}
					// Sync up the view
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between two modes, while repeat cycles OFF, ONE_TRACK,
				// ALL_TRACKS and back to OFF, each with a toast.
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		int index = item.getItemId();

		if (index != -1) {
			switch (item.getGroupId()) {
				case ContextGroup.SET_RINGTONE:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							startRingtoneRequest(1, index);
						} else {
							startWriteSettingsRequest(1, index);
						}
					}
					break;
				case ContextGroup.SET_NOTIFICATION:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							startRingtoneRequest(2, index);
						} else {
							startWriteSettingsRequest(2, index);
						}
					}
					break;
				case ContextGroup.SET_ALARM:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							startRingtoneRequest(3, index);
						} else {
							startWriteSettingsRequest(3, index);
						}
					}
					break;
				case ContextGroup.SHARE:
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								// The share text is the describeTrack result, with the default
								// track name used when it comes back empty.
								String message = describeTrack(audioItem);
								// See if we got an empty string error
								if (message.length() == 0) {
									message = getString(R.string.listening_to,
											AudioTextUtils.getDefaultTrackName(this, defaultTextResId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case ContextGroup.PLAY:
					playTrackAt(index);
					break;
				case ContextGroup.RESUME:
					playTrackAt(index);
					break;
				case ContextGroup.PAUSE:
					if (audioService != null && playlist != null) {
						// Pause and stop act only when the service is on this playlist and the row
						// is its current track.
						if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playlistPosition = 0;
							audioService.setAutoPlay(false);
							// Asynchronous call
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case ContextGroup.STOP:
					if (audioService != null && playlist != null) {
						if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playlistPosition = 0;
							audioService.setAutoPlay(false);
							// Asynchronous call
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case ContextGroup.REWIND:
					if (audioService != null && playlist != null) {
						boolean sync = false;
						// Rewinding the current track seeks the service to 0; any bound cache
						// service also has the row's saved progress reset, and the rows are
						// redrawn.
						if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playlistPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setProgress(playlist.getItemUrl(index), 0);
							}
							sync = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUrl(index), 0);
							sync = true;
						}
						if (sync) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case ContextGroup.STREAM_INFO:
					if (playlist != null) {
						AudioItem contextMenuItem = playlist.getItem(index);
						if (contextMenuItem != null) {
							boolean isLiveStream = contextMenuItem.trackType.isLive();
							// Storing the item before showDialog matters: onPrepareDialog reads
							// pendingTrackItem to start the metadata lookup.
							pendingTrackItem = contextMenuItem;
							if (isLiveStream) {
								showDialog(DIALOG_GETTING_TRACK_INFO);
							} else {
								showDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					}
					break;
				case ContextGroup.DOWNLOAD_PREPLAYING:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						// Only remote, non-live items are downloaded. A bound cache service gets a
						// direct call, otherwise an intent starts the cache service. This group
						// passes autoplay true, while plain DOWNLOAD passes false.
						if (audioItem != null && audioItem.isRemote()
								&& !audioItem.trackType.isLive()) {
							// If the service is already bound, all we have to do is issue a call
							if (cacheService != null) {
								cacheService.requestDownload(audioItem.url, false, true);
							} else { // Otherwise, fire an Intent to download the item
								Intent intent = new Intent("net.TaltaDex.LaguTembangKenangan80_90an.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.FROM_URI", audioItem.url);
								intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				case ContextGroup.DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isRemote()
								&& !audioItem.trackType.isLive()) {
							// If the service is already bound, all we have to do is issue a call
							if (cacheService != null) {
								cacheService.requestDownload(audioItem.url, false, false);
							} else { // Otherwise, fire an Intent to download the item
								Intent intent = new Intent("net.TaltaDex.LaguTembangKenangan80_90an.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.FROM_URI", audioItem.url);
								intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case ContextGroup.CANCEL_DOWNLOAD:
					// Cancelling needs a bound cache service; without one nothing happens.
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				case ContextGroup.DELETE_CACHED_FILE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.url);
							} else {
								Intent intent = new Intent("net.TaltaDex.LaguTembangKenangan80_90an.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio170294_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View stubChild = stub.inflate();
			if (stubChild == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Player controls
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		// Previous and Next
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		// Shuffle and Repeat toggles
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain the recycler; it is dereferenced without a check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultTextResId == -1) {
			defaultTextResId = AudioTextUtils.getDefaultTextResId(this);
		}

		boolean trackInfoPending;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastFailedUrl = savedInstanceState.getString(LAST_BAD_HTML);
			pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			trackInfoPending = pendingTrackItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoListeners = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressSpinnerPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
		} else {
			trackInfoPending = false;
		}

		pendingRefresh = false;

		// While the manager is still loading or expanding, no new request is started; its
		// broadcast will deliver the playlist. Expandability is recomputed only on a fresh start,
		// since a restored one comes from the bundle.
		if (Audio170294_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				needRefreshAction = Playlist.hasExpandableItems(this, R.array.Audio170294_track_types, R.array.Audio170294_track_files);
				playlistExpandable = needRefreshAction;
			}
			if (Audio170294_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			// An expandable playlist is loaded from the saved file through the manager; otherwise
			// it is built from the resource arrays and shown immediately.
			playlistExpandable = Playlist.hasExpandableItems(this, R.array.Audio170294_track_types, R.array.Audio170294_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is one day. 0 is passed instead while a track
				// info dialog is open or pending.
				startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistId = "Audio170294/playlist_643684_606214_170294";
				builder = builder.fromResources(this,
					R.array.Audio170294_track_files,
					R.array.Audio170294_track_titles,
					R.array.Audio170294_track_descriptions,
					R.array.Audio170294_track_types);
				builder.expandMode = ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.showContentAd(this, adLayout);

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Default colors apply until onToolbarSwatchReady supplies swatch colors.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			case DIALOG_TRACK_INFO:
				// The track info view is inflated once per created dialog; OK or cancel clear
				// showingTrackInfo so a recreated activity does not reopen it.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog,
													  int which) {
								// Track info is no longer showing
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressSpinnerPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.share:
				String message = "";
				// With a loaded track the share text uses the service's title unless it is the
				// no_track text, plus the url for remote items; otherwise the playlist's current
				// item is described, and an empty result falls back to the default track name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += audioItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = describeTrack(playlist.getCurrentItem());
				}
				// If the message length is 0, it means we got empty strings
				if (message.length() == 0) {
					message = getString(R.string.listening_to,
							AudioTextUtils.getDefaultTrackName(this, defaultTextResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// The scroll position is saved before expansion so refreshList can scroll back to
				// it.
				savePlaylistState();
				expandPlaylist();
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					result = false;
				}
				break;
			default:
				result = false;
		}

		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// onPrepareDialog runs on every showDialog, so the fields set by showTrackInfoDialog are
			// applied each time. Each section is hidden when its text is null or empty.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoListeners != null && trackInfoListeners.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoListeners);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text has been laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// A live stream's lookup uses AudioFileCallback and LookupTask. A local track uses
			// TrackInfoListener with either an asset task or a remote task.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.trackType.isLive()) { // contact SHOUTcast server
					// Live streams query the stream server unless their uri equals lastFailedUrl. In
					// that case empty metadata is shown at once.
					if (isNewFailedUrl(item.url)) {
						pendingTrackItem = item;
						AudioFileCallback callback = new AudioFileCallback(this, item);
						LookupTask task = new LookupTask(callback);
						trackInfoTask = task;
						task.execute(new String[] {item.url});
					} else {
						showTrackInfoDialog(item, TrackMetadata.empty());
					}
				} else { // show local track info
					pendingTrackItem = item;
					TrackInfoListener listener = new TrackInfoListener(this, item);
					// An asset path gets the playlist folder as prefix: folder music and url a.mp3
					// open music/a.mp3. If the asset cannot be opened, the task is dropped and
					// TrackInfoApplier is posted instead.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String uri = item.url;
							String folder = playlist.folder;
							// Prefix the playlist folder, if any
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							task.execute(getAssets().openFd(uri));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new TrackInfoApplier(this, item));
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] {item.url});
					}
				}
			} else {
				// Without a pending item, for example after a restore that had none, a failure
				// notifier is posted.
				if (handler != null) {
					handler.post(new TrackInfoFailureNotifier(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				submenuItem = submenu.findItem(
						shuffleMode == ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		submenuItem = menu.findItem(R.id.repeat_mode);
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int modeId;
				switch (repeatMode) {
					case ALL_TRACKS: modeId = R.id.repeat_mode_all; break;
					case ONE_TRACK : modeId = R.id.repeat_mode_single; break;
					case OFF       :
						// Fall through
					default:
						modeId = R.id.repeat_mode_off; break;
				}
				submenuItem = submenu.findItem(modeId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Clear all pending request data
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio170294_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
		}
		savedInstanceState.putString(LAST_BAD_HTML, lastFailedUrl);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollPanel = trackInfoView.findViewById(R.id.scrollview);
			if (scrollPanel != null) {
				trackInfoScrollY = scrollPanel.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoListeners);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressSpinnerPending);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// This is a no-op if we've already requested binding, which may
		// not yet have completed.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("net.TaltaDex.LaguTembangKenangan80_90an.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Register intent listener for player updates
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.TaltaDex.LaguTembangKenangan80_90an.broadcast.STATE_CHANGED");
			filter.addAction("net.TaltaDex.LaguTembangKenangan80_90an.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.TaltaDex.LaguTembangKenangan80_90an.broadcast.POSITION_CHANGED");
			filter.addAction("net.TaltaDex.LaguTembangKenangan80_90an.broadcast.TRACK_CHANGED");
			filter.addAction("net.TaltaDex.LaguTembangKenangan80_90an.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.TaltaDex.LaguTembangKenangan80_90an.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.TaltaDex.LaguTembangKenangan80_90an.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("net.TaltaDex.LaguTembangKenangan80_90an.Audio170294.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.TaltaDex.LaguTembangKenangan80_90an.Audio170294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.TaltaDex.LaguTembangKenangan80_90an.Audio170294.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.TaltaDex.LaguTembangKenangan80_90an.Audio170294.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.TaltaDex.LaguTembangKenangan80_90an.Audio170294.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Both broadcast actions are recognised and take no further action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.TaltaDex.LaguTembangKenangan80_90an.SetRingtoneService.RINGTONE_SET".equals(action)) {
				;
			} else if ("net.TaltaDex.LaguTembangKenangan80_90an.SetRingtoneService.ERROR".equals(action)) {
				;
			}
		}
	}

	/**
	 * Handles the playlist manager's outcomes: loaded and expanded playlists replace the
	 * activity's playlist, a missing file starts an expansion, and errors hide the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.TaltaDex.LaguTembangKenangan80_90an.Audio170294.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no playlist
				// or one with the old playlist's id, so the service can follow the new copy.
				boolean isServiceReset = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist)) {
						isServiceReset = true;
					}
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio170294_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The persisted modes override whatever the loaded file carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// See if we need to update playlist on Audio Service
					updateServicePlaylist(playlist);
					// Update View
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Now save the playlist
					savePlaylist();
					if (isServiceReset) {
						// Reset the current track indicator on the service
						audioService.setPlaylist(playlist);
						audioService.playlistPosition = 0;
					}
					// Afterwards the controls are refreshed, and the time blinks if this
					// playlist is paused.
					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getPlaybackState() == PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("net.TaltaDex.LaguTembangKenangan80_90an.Audio170294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("net.TaltaDex.LaguTembangKenangan80_90an.Audio170294.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isServiceReset = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist)) {
						isServiceReset = true;
					}
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio170294_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// See if we need to update playlist on Audio Service
					updateServicePlaylist(playlist);
					// Update View
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isServiceReset) {
						// Reset the current track indicator on the service
						audioService.setPlaylist(playlist);
						audioService.playlistPosition = 0;
					}
				}
				hideRefreshProgress();
			} else if ("net.TaltaDex.LaguTembangKenangan80_90an.Audio170294.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				;
			} else if ("net.TaltaDex.LaguTembangKenangan80_90an.Audio170294.PlaylistManager.broadcast.ERROR".equals(action)) {
				String name = intent.getStringExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.STATUS");
				if (name != null) {
					// The status extra holds a PlaylistStatus name; only ERROR_EXPANDING changes
					// the screen.
					PlaylistStatus status = PlaylistStatus.valueOf(name);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Sets the spinner as the refresh item's action view, or marks it pending until the menu
	 * exists.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressSpinnerPending = false;
		} else {
			progressSpinnerPending = true;
		}
	}

	/**
	 * Always clears the pending flag, so a spinner hidden before the menu was built is not shown
	 * later.
	 */
	void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressSpinnerPending = false;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * The activity field must be set before execution. The task brings cache entries in line with
	 * playback: completed flags are reset unless caching is on and the file exists, queued items
	 * are downloaded when auto-download is on, and stale playing or streaming marks become
	 * STOPPED. The current item is marked STREAMING, PLAYING or PAUSED.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio170294 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] arguments) {
			boolean refresh = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cachingEnabled = CacheSettings.isCachingEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.hasSameId(activity.audioService.getPlaylist());
					// When another playlist is playing, the comparison item is AudioItem.empty()
					// rather than the service's current item.
					AudioItem thisAudioItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					// Determine caching status of all items in the playlist
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean isPlayingThisItem = item.isSameTrack(thisAudioItem);
							// Update state of any items being cached
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// Reset the completed flag unless the cached file is known to exist
								if (cacheItem.completed
										&& !(cachingEnabled && activity.isCachedFileAvailable(uri))) {
									// The file check is made only when cachingEnabled is set;
									// otherwise every completed entry is reset.
									activity.cacheService.setCompleted(uri, false);
									refresh = true;
								}
								CacheState state = cacheItem.state;
								if (autoDownloadEnabled && state == CacheState.QUEUED) {
									if (item.isRemote() && !item.trackType.isLive()) {
										activity.cacheService.requestDownload(item.url, false, false);
									}
								} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
									if (!playingThisPlaylist || !isPlayingThisItem) {
										activity.cacheService.setStatus(uri, CacheState.STOPPED);
										refresh = true;
									}
								}
							}
							if (playingThisPlaylist && isPlayingThisItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheState.STREAMING);
										refresh = true;
									} else {
										activity.cacheService.setStatus(uri, CacheState.PLAYING);
										refresh = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheState.PAUSED);
									refresh = true;
								}
							}
						}
					}
				} else {
					// Without a playback service only the completed flags are checked.
					int size = activity.playlist.size();
					// Determine caching status of all items in the playlist
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							// Reset the completed flag unless the cached file is known to exist
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.completed
										&& !(cachingEnabled && activity.isCachedFileAvailable(uri))) {
									activity.cacheService.setCompleted(uri, false);
									refresh = true;
								}
							}
						}
					}
				}
			}
			// The result tells onPostExecute whether any state changed and the rows need
			// redrawing.
			return new Boolean(refresh);
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean refresh = (Boolean) result;
			if (!isCancelled() && refresh) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service plays this playlist, so updates for another
	 * playlist never reach these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingThisPlaylist()) {
				if ("net.TaltaDex.LaguTembangKenangan80_90an.broadcast.STATE_CHANGED".equals(action)) {
					String playbackState = intent.getStringExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.STATE");
					intent.getIntExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.PLAYER_TYPE", 0);
					// Playing stops blinking and shows the time, Paused starts blinking, Stopped
					// resets progress and blanks the title unless it already shows no_track, and
					// Preparing shows the service's title with the time at 0:00. Every state
					// change then redraws the rows.
					switch (PlaybackState.valueOf(playbackState)) {
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							// Blinking stops only when the current-time view exists, and the view
							// is forced visible after it.
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getTrackTitle());
							}
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("net.TaltaDex.LaguTembangKenangan80_90an.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position extra defaults to 0 when absent.
						int position = intent.getIntExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("net.TaltaDex.LaguTembangKenangan80_90an.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track; while the service is stopped, new text is
					// replaced by an empty title unless the title already reads no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						// If we're stopped, then override the new text
						if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
					setTrackTitle(nowPlayingText);
				} else if (!"net.TaltaDex.LaguTembangKenangan80_90an.broadcast.TRACK_CHANGED".equals(action)
						&& "net.TaltaDex.LaguTembangKenangan80_90an.broadcast.ERROR".equals(action)) {
					String nowPlayingText = intent.getStringExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.ERROR_MESSAGE");
					if (nowPlayingText != null) {
						setTrackTitle(nowPlayingText);
					}
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// Only save the playlist if we're not currently saving or expanding it
			if (!Audio170294_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTitleTextColor) {
		if (swatchBackgroundColor != -1) {
			controlsColor = swatchBackgroundColor;
			LinearLayout selectorBar = (LinearLayout) findViewById(R.id.music_controls);
			if (selectorBar != null) {
				selectorBar.setBackgroundColor(controlsColor);
			}
		}
		applyThemeColors(swatchTitleTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
