/*
 * Runs a playlist screen on top of a bound AudioService: it builds or loads a Playlist, shows it
 * in a RecyclerView, and mirrors the service's state in a seek bar, time fields, play and pause
 * buttons, and shuffle and repeat indicators. Playlists with expandable items go through
 * Audio170290_PlaylistManager, which is started with LOAD, SAVE or EXPAND intents and answers with
 * broadcasts that replace the playlist field and push it into the service. Shuffle and repeat
 * modes are kept in shared preferences and copied onto both the local and the service playlist.
 * Context menu actions set sounds through SetRingtoneService after a write-settings then storage
 * permission chain, share text, manage cached downloads, or fetch track info through a progress
 * dialog (id 3) that leads to an info dialog (id 2). Binding and receiver registration happen in
 * onStart and are undone in onStop.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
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

/**
 * The activity is its own click listener for the transport and indicator buttons, and the
 * adapter's item click and item menu listener, so row taps reach onItemClick and row menus are
 * built in onCreateItemContextMenu.
 */
public class Audio170290 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {

    /**
     * List shown on screen. It can be swapped for the service's own object with the same id in
     * onServiceConnected, or for the manager's result in PlaylistManagerReceiver, so a reference
     * taken earlier may point to an older list.
     */
    private Playlist playlist;
	private static boolean sFirstRun = true;

	private CacheStore cacheStore;

	// Keeps track of whether we need a progress indicator in the ActionBar or not.
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu. It is set for expandable
	 * playlists and carried across recreation in the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the track resource arrays contain items the playlist manager can expand. It gates
	 * loading in onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

    // We need to know if the activity is going to be recreated after an orientation change or not.
    private boolean retainingInstance;

	// Used to display messages on the UI.
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last title text set through setTrackTitle. It is saved in the instance state, restored into
     * the title view in onCreate, and compared against the no_track string before the title is
     * cleared on stop.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Used to request runtime permissions.
    private int pendingRequestCode = -1;
    /**
     * Row index that goes with pendingRequestCode. Both are -1 when no sound request is waiting,
     * and they are reset when the request finishes, is declined or is cancelled, so a later result
     * cannot apply to an old row.
     */
    private int pendingTrackIndex = -1;

	// Keeps track of which type of player to use.
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One reused toast, so a new message replaces the text of the toast already showing instead of
	 * queuing another one.
	 */
	private Toast toast = null;

	// Used for theming (button and text colors).
	private int swatchColor;
	/**
	 * Both tints start with the same value and are recomputed by applyThemeColors once the toolbar
	 * colors are known; indicators use inactiveColor, buttons and texts use activeColor.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	// Used to set the menu item visibility.
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	/**
	 * Decides whether the share item is pinned to the action bar or removed from the options menu.
	 */
	private boolean showShareAction = true;

	/**
	 * Visibility the next blink tick applies to the current time; the blink runnable flips it
	 * after each tick.
	 */
	private boolean blinkState = false;
	/**
	 * serviceBound becomes true only in onServiceConnected. bindRequested marks a bindService call
	 * whose connection has not arrived yet, so onStart does not bind twice and onStop knows to
	 * unbind either way.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Service object taken from the binder's serviceReference. It is null until the first
	 * connection and is cleared in onDestroy.
	 */
	private AudioService audioService;
	/**
	 * Cache service from cacheConnection. Whether it is connected decides if download, delete and
	 * progress actions call it directly or go through startService intents.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and dropped in onStop, so a run never outlives the started state.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Root of the inflated track info layout. It is created in onCreateDialog and read in
	 * onPrepareDialog and onSaveInstanceState, so both must cope with it being null.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info text, captured while the dialog shows and reapplied
	 * after the text is set.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up. It is saved as a parcelable, so after recreation the
	 * progress dialog can start the lookup again for the same item.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	InfoTask infoTask;
	/**
	 * URL whose live-stream lookup is not repeated. Being volatile, a write from another thread
	 * becomes visible to the UI thread.
	 */
	volatile String lastFailedUrl;
	/**
	 * True while the track info dialog is meant to be open; its OK button and its cancel both
	 * clear it.
	 */
	boolean showingTrackInfo;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Handler bound to the thread that creates the activity, used to post dialog changes back to
     * that thread from lookup callbacks.
     */
    private final Handler handler = new Handler();

	/**
	 * When true, the next service connection or list refresh starts track 0 and then clears the
	 * flag; onCreate resets it to false.
	 */
	private boolean pendingRefresh;
	/**
	 * Refresh menu item, non-null only while the menu keeps the refresh action;
	 * showRefreshProgress and hideRefreshProgress swap its action view.
	 */
	private MenuItem refreshItem;

	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

	/**
	 * Resource id used for the default track name in share text. It is resolved once in onCreate
	 * while still -1.
	 */
	int mediaId = -1;

    /**
     * On connect the activity seeds or adopts the service's playlist: an empty service list
     * receives ours, and a service list with the same id replaces ours, so both sides and the
     * adapter share one object.
     */
    private ServiceConnection audioConnection =
            new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes a reference to the service; get() yields the service object, cast
            // here to AudioService.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // Called after audioService is assigned, because updateSeekBar only enables the bar
            // when isPlayingThisPlaylist can see the service.
            updateSeekBar();
            // Blink the current time while the service is paused.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null)
					blinkTimer.start();
			}
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
                // A missing or empty service list gets ours, starting at position 0 with autoplay
                // off, so the connection alone does not request playback.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistPosition = 0;
                    audioService.setAutoPlay(false);
				}
                else if (playlist.hasSameId(p)) {
                    playlist = p;
                    audioService.playlistPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(p);
				}
				// Nested inside the playlist check, so a pending refresh waits until both a
				// playlist and a service exist.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			// Icons are read from the saved preferences, so they show what setShuffleMode and
			// setRepeatMode last stored rather than whatever the service list carries.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection =
			new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			// Points the cache service at the cache file named for this activity, so the per-track
			// cache entries it reads and writes belong to this playlist.
			cacheService.switchCacheFile("Audio170290_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheStore = null;
		}
	};

	/**
	 * Each tick flips the current time between visible and invisible. The timer is started while
	 * playback is paused and stopped, with the view made visible again, when playback prepares,
	 * plays or stops.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

    /**
     * Receives the looked-up metadata. The task and pending item are cleared at once, then the
     * dialog switch is posted to the handler's thread: the progress dialog (3) is removed, the
     * fields are filled, the scroll offset returns to the top and the info dialog (2) is shown.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        // Resume on UI thread.
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed dialog, so the next showDialog(3) builds
                    // it again through onCreateDialog with a fresh cancel listener.
                    removeDialog(3);
                    showTrackInfo(item, metadata);
                    // Reset after the fields are filled, so a newly shown item starts at the top
                    // instead of at a scroll offset saved for an earlier one.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewFailedUrl(item.url);
                }
            });
    }

    // Fills in the track info fields from the item and its stream metadata.
    private void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Metadata counts only when it is neither null nor the same object TrackMetadata.empty()
        // returns. Otherwise the title stands alone and the stream text is empty, which makes
        // onPrepareDialog hide that section.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // A non-empty now-playing text is appended after one blank line: title "Radio" with
            // now playing "Song" gives "Radio", an empty line, then "Song".
            if (metadata.getNowPlaying().length() > 0)
                trackInfoTitle = item.title + newline + newline + metadata.getNowPlaying();
            else
                trackInfoTitle = item.title;
            // Five lines joined by the platform line separator: online or offline, where any
            // nonzero status counts as online, then current and unique listeners, peak, maximum
            // and bitrate, each formatted through its string resource.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are emptied for every looked-up item, so their sections are
        // hidden in the dialog; the description always comes from the item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

	/*
	 * Keeps the seek bar and current track time display in sync
	 * with the playing track.
	 */

    private Runnable progressUpdater = new Runnable() {
        // Keeps seek bar and time in step with the service. With no service or no seek bar it does
        // nothing and does not reschedule, so the loop ends until updateSeekBar posts it again.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currPosition = audioService.getPosition();
                    // A position of -1 is shown as 0:00 in the time field, while the bar itself
                    // still receives -1 as its progress.
                    if (currPosition != -1) {
                        seekBar.setProgress(currPosition);
                        setCurrentTime(TimeFormatter.format(currPosition));
                    }
                    else {
                        seekBar.setProgress(currPosition);
                        setCurrentTime("0:00");
                    }
                    // Reschedules every 1000 ms only while the service reports playing, so after a
                    // pause or stop the loop ends by itself.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds share text: the title, then any of artist, album and year in parentheses separated by
     * commas, then a space and the URL for remote items, all wrapped in the listening_to string.
     * Example: title "Song", artist "Band", no album, year "1985" gives "Song (Band, 1985)".
     * Without a title the URL alone is used, and a null item or empty URL yields an empty text
     * that is still wrapped.
     */
    private String describeItem(AudioItem n) {
        String text = "";
        String title = n != null ? n.title : null;
        if (title != null && title.length() > 0) {
            String artist = n.artist;
            String album = n.album;
            String year = n.year;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            // Parentheses appear only when at least one of the three fields is non-empty, so a
            // bare title gets no empty "()".
            if (haveArtist || haveAlbum || haveYear) {
                text = title + " (";
                // The first present field opens the list without a comma; later ones are prefixed
                // with ", ". Album "Hits" with year "1990" and no artist gives "(Hits, 1990)".
                if (haveArtist) {
                    text += artist;
                    if (haveAlbum)
                        text += ", " + album;
                    if (haveYear)
                        text += ", " + year;
                }
                else if (haveAlbum) {
                    text += album;
                    if (haveYear)
                        text += ", " + year;
                }
                else if (haveYear)
                    text += year;
                text += ")";
            }
            else
                text = title;
            // Only remote items get a space and their URL appended; bundled assets are described
            // by text alone.
            if (n.isRemote()) {
                if (text.length() > 0)
                    text += " ";
                text += n.url;
            }
        }
        else {
            String url = n != null ? n.url : null;
            if (url != null && url.length() > 0)
                text = n.url;
            else
                text = "";
        }
        // Every branch, the empty one included, goes through the listening_to format before
        // returning.
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Request 50 returns from the write-settings page opened by requestWriteSettingsPermission. If
     * the permission is now granted and a request is pending, the storage step continues with the
     * same code and row; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    handleStoragePermission(pendingRequestCode, pendingTrackIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Called for every request code so the base activity still receives results meant for it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a sound. It records the request, then asks for external storage write
     * permission, first showing a rationale dialog when the platform says one is due. With the
     * permission already held, code 1 sets the ringtone, 2 the notification sound and 3 the alarm
     * sound at once; any other code does nothing, and the pending request is cleared in all these
     * cases.
     */
    private void handleStoragePermission(int reqCode, final int trackIndex) {
        pendingRequestCode = reqCode;
        pendingTrackIndex = trackIndex;
        // Check whether we have permission to access external storage.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's OK asks for the permission under the stored code, and the
                // answer arrives in onRequestPermissionsResult; Cancel, any other button and a
                // dismissal clear the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio170290.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, reqCode);
        }
        else {
            switch (reqCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant it
     * receives; cancelling the dialog any other way goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Every transport and indicator button routes here by view id; a null view is ignored.
	 */
	@Override
	public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Play hands the service this playlist and starts it at the playlist's current
                    // index, or 0 without a playlist, with player type 0. Nothing happens before
                    // the service has connected, and the same holds for pause and stop.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                        startService(new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass()));
                    break;
                case R.id.stop:
                    if (audioService != null)
                        startService(new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass()));
                    break;
                // Prev and next command the service only when it holds this playlist's id;
                // otherwise they just move the local cursor and redraw the rows, and with no
                // playlist a toast reports the problem.
                case R.id.prev:
                    if (isPlayingThisPlaylist())
                        startService(new Intent(
                                audioService.getPrevAction(), null, this, audioService.getClass()));
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist())
                        startService(new Intent(
                                audioService.getNextAction(), null, this, audioService.getClass()));
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.indicator_shuffle:
                    // Toggles shuffle: SEQUENTIAL switches to SHUFFLE, and any other mode switches
                    // to SEQUENTIAL, each with its own toast.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    // Cycles repeat through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
                    // toast for each step; any other mode is left unchanged.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

	/**
	 * Writes the new mode onto the local list and the service's list, shuffling each when the mode
	 * is SHUFFLE, then updates the icon, commits the mode name under PLAYLIST_MODE and shows the
	 * message if there is one. The service list is not shuffled when it has the same tracks as the
	 * local list, which was just shuffled.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
		// Update both the current list and the one in the AudioService.
		// If necessary, shuffle the list.
        Playlist localList = playlist;
        if (localList != null) {
			localList.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
				localList.shuffle();
		}
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
            serviceList.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
                if (localList == null || !serviceList.hasSameTracks(localList))
                    serviceList.shuffle();
		}
        // Update the shuffle icon.
        updateShuffleIcon(newMode);
        // Persist the new value in shared preferences.
        SharedPreferences prefs = getSharedPreferences("net.TaltaDex.LaguTembangKenangan80_90an.AudioActivity",
                Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name and read back with valueOf in getShuffleMode, which throws
				// for a name the enum no longer has, so renaming a constant breaks saved values.
				editor.putString("PLAYLIST_MODE", newMode.name());
				// commit writes synchronously on the calling thread, so the next getShuffleMode
				// already reads the new value.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

    /**
     * SHUFFLE keeps whatever drawable is shown and only tints it active; SEQUENTIAL and any other
     * mode reset the shuffle drawable and tint it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode newMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (newMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and ALL_TRACKS both show the plain repeat drawable, told apart by the inactive or active
     * tint; ONE_TRACK switches to the repeat-one drawable with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode newMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (newMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

	/**
	 * Unlike shuffle, repeat needs no reordering: the mode goes to the service and the local list,
	 * then to the icon, to REPEAT_MODE in preferences and finally to a toast when a message is
	 * given.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(newMode);
		if (playlist != null)
			playlist.repeatMode = newMode;
		updateRepeatIcon(newMode);
		// Persist the new value in shared preferences.
		SharedPreferences prefs = getSharedPreferences("net.TaltaDex.LaguTembangKenangan80_90an.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The pause button shows only when playing is true and the service holds this playlist's id;
	 * every other case shows the play button. Both buttons are found lazily and kept once found.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		final boolean isPlaying = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * True for any non-null URL other than lastFailedUrl; while lastFailedUrl is null, every
     * non-null URL counts as new.
     */
    private boolean isNewFailedUrl(final String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * A URL counts as cached only when the cache service is connected, the URL is non-empty and
     * the file at the path the service maps it to exists on disk.
     */
    private boolean isCached(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    // Carries the current track and playback state over from the service's playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Before newPlaylist goes to the service, its cursor is moved to the track the service is
        // on. That happens only when the service list differs in content from the list showing
        // now, and a service list with another id leaves the service untouched. Example: the
        // service list's cursor is 4, but the service plays a different item; that item is looked
        // up in newPlaylist by identity, then by URL, and if found at 7 the cursor becomes 7.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkConsistency();
                if (!current.isSameContent(playlist)) {
                    if (!current.hasSameId(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUrl(item.url);
                        }
                        else
                            index = -1;
                    }
                    // An index that is -1 or out of range in newPlaylist leaves its cursor where
                    // it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied whether or not the cursor moved, so the new list
                // carries the service's current state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist at all, which then simply receives
            // newPlaylist at position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.playlistPosition = 0;
        }
    }

    /**
     * First step of setting a sound when writing system settings is not allowed. It records the
     * request and offers to open the system write-settings page for this package; the result
     * arrives as request 50 in onActivityResult, while declining or cancelling clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int reqCode, final int trackIndex) {
        pendingRequestCode = reqCode;
        pendingTrackIndex = trackIndex;
        // Ask the user to allow writing system settings.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.TaltaDex.LaguTembangKenangan80_90an"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

	/**
	 * Null or empty text is ignored. The toast is created once with empty text and then only has
	 * its text replaced.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Both time setters find their view lazily and keep it; when the view is missing they do
	 * nothing.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Picks the two tints and applies them. With white toolbar text the active tint is the
	 * foreground color ThemeUtils picks for the toolbar theme's background, if that theme
	 * resolves; any other text color is used as it is. The inactive tint starts equal to the
	 * active one and becomes ThemeUtils' muted mix of toolbar background and active tint when the
	 * theme resolves.
	 */
	private void applyThemeColors(int toolbarTextColor) {
		// Set the color used to mark buttons as active.
		if (toolbarTextColor == Color.WHITE) {
			int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				activeColor = ThemeUtils.getBackgroundColor(this, toolbarThemeResId);
				activeColor = ThemeUtils.getForegroundColor(activeColor);
			}
		}
		else
			activeColor = toolbarTextColor;
		// Set the color used for inactive buttons.
		inactiveColor = activeColor;
		int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			int toolbarBackgroundColor = ThemeUtils.getBackgroundColor(this, toolbarThemeResId);
			inactiveColor = ThemeUtils.mutedColor(toolbarBackgroundColor, activeColor);
		}
		// Transport buttons, title and both times take the active tint; both indicators start
		// inactive and get their final tint from updateShuffleIcon and updateRepeatIcon.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null)
			titleText.setTextColor(activeColor);
		TextView currentText = (TextView)findViewById(R.id.time_current);
		if (currentText != null)
			currentText.setTextColor(activeColor);
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView totalText = (TextView)findViewById(R.id.time_total);
		if (totalText != null)
			totalText.setTextColor(activeColor);
	}

    /**
     * Checks in order: external storage mounted, a valid row, not a live stream, and for ringtones
     * a phone radio; each failure shows its own toast. Only then is SetRingtoneService started
     * with the item, the playlist's folder and the sound type, and its results arrive as
     * broadcasts for SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int type) {
        boolean mExternalStorageAvailable;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
            mExternalStorageAvailable = true;
        else {
            mExternalStorageAvailable = false;
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
        if (mExternalStorageAvailable) {
            if (playlist != null) {
                AudioItem n = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (n != null) {
                    if (n.trackType.isLive())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    else if (!hasCellularNetwork() && type == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    else {
                        // Processing is done in a service.
                        Intent srtIntent = new Intent(this, SetRingtoneService.class);
                        srtIntent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.SetRingtoneService.AUDIO_ITEM", n);
                        srtIntent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        srtIntent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(srtIntent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * Inflates the controls, wires the listeners, sets up the list, restores saved fields, then
	 * either asks the manager to load a saved playlist or builds a fixed one. When the manager is
	 * already loading or expanding, nothing new is started and the receiver registered in onStart
	 * takes its result.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set the toolbar title.
        setToolbarTitle(R.string.Audio170290_activity_title);
		// Initialize the music controls include file and add listeners for them.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			// NO_ID leaves the inflated root with the id written in the music_controls layout; a
			// null inflate result hides the stub instead.
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null)
				musicControlsStub.setVisibility(View.GONE);
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		// Create the list.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip remeasuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		// Initialize the media ID.
		if (mediaId == -1) {
 			mediaId = AudioTextUtils.getDefaultTextResId(this);
		}
		// Initialize the saved local variables from the saved state.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Puts the last shown title back before the service reports a new one.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(
						"StartProgressWhenActionReady", false);
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction", false);
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
		}
		pendingRefresh = false;
		// While the manager is idle, an expandable playlist is loaded from the saved JSON. A saved
		// copy may be up to one day old (DateUtils.DAY_IN_MILLIS), and the window is 0
		// while track info is showing or pending. A fixed playlist is built from the resource
		// arrays and shown at once.
		if (!Audio170290_PlaylistManager.isLoadingOrExpanding(this)) {
			// Determine whether the playlist can be expanded or not.
            playlistExpandable = Playlist.hasExpandableItems(this,
                    R.array.Audio170290_track_types, R.array.Audio170290_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
                final long freshnessWindow =
                        !showingTrackInfo && pendingItem == null ? DateUtils.DAY_IN_MILLIS : 0L;
                startPlaylistLoad(freshnessWindow);
			}
			else {
                // Fixed playlists are built from four parallel resource arrays (files, titles,
                // descriptions, types) with the saved shuffle and repeat modes and this activity's
                // class name, then shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio170290/playlist_643684_606214_170290";
				builder = builder.fromResources(this,
                        R.array.Audio170290_track_files, R.array.Audio170290_track_titles,
                        R.array.Audio170290_track_descriptions, R.array.Audio170290_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
				builder.activityClassName = this.getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else {
			// Without a bundle the flags were not restored above, so expandability is computed
			// again from the arrays.
			if (savedInstanceState == null) {
				// Loading or expanding, but have no saved instance state to work with.
				playlistExpandable = Playlist.hasExpandableItems(this,
						R.array.Audio170290_track_types, R.array.Audio170290_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Only an expansion shows the spinner; a plain load runs without one.
			if (Audio170290_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Allow the user to adjust the media volume while this activity
		// or one of its descendents is visible.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Set up the ad in the content ad layout.
 		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.showContentAd(this, adLayout);
		Display display =
			((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
						getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		// Tints start from white toolbar text; onToolbarSwatchReady applies the swatch colors when
		// they arrive.
		applyThemeColors(Color.WHITE);
	}

	/**
	 * Dialog 2 is the track info view, built once and refilled on each show; dialog 3 is an
	 * indeterminate progress dialog whose cancel aborts the lookup. Contents are filled in
	 * onPrepareDialog, which runs before every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				// Track info.
				trackInfoView = LayoutInflater.from(this).
						inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops
						// saving the scroll offset and onPrepareDialog stops filling the view.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
				break;
			}
			case 3: {
				// Getting track info.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
                        // Acts only while a task exists: it interrupts the task, clears the item,
                        // and removes the dialog so it is rebuilt next time.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Cancels a running lookup and stops the blink timer. audioService is dropped here, while
	 * unbinding is left to onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinkTimer != null)
			blinkTimer.stop();
	}

	/**
	 * Saves the list position and playlist state on every pause, and clears retainingInstance,
	 * which onRetainCustomNonConfigurationInstance sets again when the instance is retained across
	 * a configuration change.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 copies the saved track info strings into its view; dialog 3 starts the lookup for
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				// Skips filling when the dialog is not meant to be showing or the view was never
				// built.
				if (!showingTrackInfo || trackInfoView == null)
					break;
				final TextView titleText = (TextView)trackInfoView.
						findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}
				final View artistHeading = trackInfoView.
						findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.
						findViewById(R.id.artist_line);
				final TextView artistText = (TextView)trackInfoView.
						findViewById(R.id.artist_text);
				// Artist, album, year, stream and description all follow one rule: a non-empty
				// string shows its heading, rule line and text, while an empty or null string
				// hides all three.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				final View albumHeading = trackInfoView.
						findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.
						findViewById(R.id.album_line);
				final TextView albumText = (TextView)trackInfoView.
						findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				final View yearHeading = trackInfoView.
						findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.
						findViewById(R.id.year_line);
				final TextView yearText = (TextView)trackInfoView.
						findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				final View shoutcastHeading = trackInfoView.
						findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.
						findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)trackInfoView.
						findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				final View descriptionHeading = trackInfoView.
						findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.
						findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)trackInfoView.
						findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Now that the text has been set, we can restore
						// the scroll position.
						final ScrollView scrollView = (ScrollView)trackInfoView.
								findViewById(R.id.scrollview);
						// Posted to the view's queue, so the scroll runs after the new text has
						// been laid out.
						if (scrollView != null)
							scrollView.post(new Runnable() {
								@Override
								public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
				else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
				break;
			}
			case 3: {
				final AudioItem n = pendingItem;
				// With nothing to look up, the progress dialog is closed through a post rather
				// than during its own preparation, and the failure is shown.
				if (n == null) {
					// Nothing to look up; close the progress dialog.
					if (handler != null)
						handler.post(new Audio170290_TrackInfoFailureNotifier(this));
					break;
				}
				// Live streams are looked up only when the URL differs from lastFailedUrl;
				// otherwise empty metadata is shown straight away.
				if (n.trackType.isLive()) {
					// A new lookup records the item and keeps the task in infoTask, so the
					// progress dialog's cancel can stop it.
					if (isNewFailedUrl(n.url)) {
						pendingItem = n;
						final LookupTask.FileCallback callback = new Audio170290_AudioFileCallback(this, n);
						infoTask = new LookupTask(callback);
						infoTask.execute(new String[]{n.url});
					}
					else {
                        // TrackMetadata.empty() is passed here, so showTrackInfo falls back to the
                        // bare title and an empty stream section.
                        showTrackInfoDialog(n, TrackMetadata.empty());
					}
				}
				else {
					pendingItem = n;
					final InfoCallback callback = new Audio170290_TrackInfoListener(this, n);
					// Bundled assets are opened from the playlist's audio folder when one is set,
					// for example "folder/track". If opening fails, the lookup is dropped and the
					// item's own title and description are shown.
					if (n.isAsset()) {
						final AssetInfoTask local = new AssetInfoTask(callback);
						infoTask = local;
						try {
							String url = n.url;
							final String audioFolder = this.playlist.folder;
							if (audioFolder != null && !"".equals(audioFolder))
								url = audioFolder + '/' + url;
							// The asset is opened on this thread and only its descriptor goes to
							// the task; an IOException lands in the catch below.
							local.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        }
                        catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new Audio170290_TrackInfoApplier(this, n));
						}
					}
					else {
						// Remote non-live items are read from their URL by RemoteInfoTask, with
						// the same kind of callback as assets.
						final RemoteInfoTask remote = new RemoteInfoTask(callback);
						infoTask = remote;
						remote.execute(new String[]{n.url});
					}
				}
				break;
			}
		}
	}

	/**
	 * Pins or removes the share item and keeps the refresh item only for expandable playlists; a
	 * spinner asked for before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
			}
		}
		else
			menu.removeItem(R.id.share);
		if (needRefreshAction) {
			// Keeping the item lets showRefreshProgress and hideRefreshProgress swap its action
			// view later.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshProgress();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Each time the menu opens, the submenu entries matching the saved modes are checked; any
	 * shuffle mode other than SEQUENTIAL checks the on entry, and an unknown repeat mode checks
	 * off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId;
				switch (repeatMode) {
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						checkedId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				// Refresh saves the list position first, then starts a new expansion from the
				// resource arrays.
				savePlaylistState();
				expandPlaylist();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				// Shuffle entries leave handled false, so after the mode is set the base activity
				// also sees the selection; repeat entries act only with a playlist.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.share: {
				// Share text prefers the service: its title unless empty or equal to the no_track
				// string, plus the URL of a remote current item. Without a loaded service track it
				// describes the playlist's current item, and an empty result falls back to the
				// default track name from mediaId.
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					final String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem n = audioService.getCurrentItem();
					if (n != null && n.isRemote()) {
						if (text.length() > 0)
							text += " ";
						text += n.url;
					}
				}
				else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						final AudioItem n = playlist.getCurrentItem();
						text = describeItem(n);
					}
				}
				if (text.length() == 0)
					text = getString(R.string.listening_to,
							AudioTextUtils.getDefaultTrackName(this, mediaId));
				// Sent as a plain-text ACTION_SEND intent.
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(
							audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			case R.id.goto_current_track:
				// Only shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The row position arrives as the item id and the action as the group id, both set in
	 * onCreateItemContextMenu. Groups 1 to 3 use the same numbers as the permission request codes, so a
	 * deferred request resumes with the right sound type.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		final int position = item.getItemId();
		// NO_POSITION marks an item that is not tied to a row; such items go straight to the base
		// activity.
		if (position != RecyclerView.NO_POSITION) {
			switch (item.getGroupId()) {
                case 1: {
                    // Set as ringtone.
                    if (showRingtoneMenu) {
                        // Each sound type tries write-settings first and storage second; when
                        // write-settings is missing, the storage step resumes from
                        // onActivityResult with the same code and row.
                        if (canWriteSettings()) {
                            handleStoragePermission(1, position);
                        } else
                            requestWriteSettingsPermission(1, position);
                    }
                    handled = true;
                    break;
                }
                case 2: {
                    // Set as notification sound.
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, position);
                        } else
                            requestWriteSettingsPermission(2, position);
                    }
                    handled = true;
                    break;
                }
                case 3: {
                    // Set as alarm sound.
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, position);
                        } else
                            requestWriteSettingsPermission(3, position);
                    }
                    handled = true;
                    break;
                }
                case 4: {
                    // Share.
                    if (showShareMenu) {
                        // Builds share text for this row's item through describeItem, falling back
                        // to the default track name when the text is empty.
                        Intent intent = null;
                        String text = "";
                        if (playlist != null) {
                            final AudioItem n = playlist.getItem(position);
                            if (n != null) {
                                text = describeItem(n);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to,
                                            AudioTextUtils.getDefaultTrackName(this, mediaId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                }
				case 6: {
					// Track info.
					if (playlist != null) {
						final AudioItem n = playlist.getItem(position);
						if (n != null) {
							n.trackType.isLive();
							// The lookup itself starts in onPrepareDialog(3), which reads
							// pendingItem, so the field must be set before showDialog.
							pendingItem = n;
							showDialog(3);
						}
					}
					handled = true;
					break;
				}
                case 11: {
                    // Download and play.
                    if (playlist != null) {
                        AudioItem n = playlist.getItem(position);
                        // Downloads apply only to remote, non-live tracks. With the cache service
                        // connected the request goes straight to it; otherwise a DOWNLOAD intent
                        // carries the URL, with AUTOPLAY true here and false in the plain download
                        // case below.
                        if (n != null && n.isRemote() && !n.trackType.isLive()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(n.url, false, true);
                            } else {
                                final Intent intent = new Intent(
                                        "net.TaltaDex.LaguTembangKenangan80_90an.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.FROM_URI", n.url);
                                intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 12: {
                    // Download.
                    if (playlist != null) {
                        AudioItem n = playlist.getItem(position);
                        if (n != null && n.isRemote() && !n.trackType.isLive()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(n.url, false, false);
                            } else {
                                final Intent intent = new Intent(
                                        "net.TaltaDex.LaguTembangKenangan80_90an.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.FROM_URI", n.url);
                                intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 13: {
                    // Cancel download.
                    if (playlist != null && cacheService != null) {
                        AudioItem n = playlist.getItem(position);
                        if (n != null) {
                            cacheService.cancelDownload(n.url);
                        }
                    }
                    handled = true;
                    break;
                }
                case 14: {
                    // Groups 14 and 15 both start the row's track through playTrack.
                    playTrack(position);
                    handled = true;
                    break;
                }
                case 15: {
                    playTrack(position);
                    handled = true;
                    break;
                }
                case 16: {
                    // Pause.
                    boolean isCurrentTrack =
                            audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.playlistPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    handled = true;
                    break;
                }
                case 17: {
                    // Stop.
                    boolean isCurrentTrack =
                            audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.playlistPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    handled = true;
                    break;
                }
                case 18: {
                    // Seek to start.
                    if (audioService != null && playlist != null) {
                        // Seek to start rewinds the player for the current row and zeroes the
                        // saved cache progress, which for other rows is the only change; rows are
                        // redrawn only when something changed.
                        boolean isCurrentTrack = playlist.hasSameId(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        boolean changed = false;
                        if (isCurrentTrack) {
                            audioService.playlistPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getItemUrl(position), 0);
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUrl(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;
                }
                case 19: {
                    // Delete the cached file.
                    if (playlist != null) {
                        AudioItem n = playlist.getItem(position);
                        if (n != null) {
                            // Deletion goes straight to a connected cache service, or otherwise
                            // through a DELETE intent with the URL.
                            if (cacheService != null)
                                cacheService.deleteCachedFile(n.url);
                            else {
                                final Intent intent = new Intent(
                                        "net.TaltaDex.LaguTembangKenangan80_90an.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.FROM_URI", n.url);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
            }
        }
        return handled || super.onContextItemSelected(item);
    }

	/**
	 * Codes 1 to 3 resume the sound request stored in pendingTrackIndex when the first result is a
	 * grant; an empty result array counts as a denial. Other codes go to the base activity, and
	 * the pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] results) {
		switch (reqCode) {
			case 1: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                super.onRequestPermissionsResult(reqCode, permissions, results);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
	}

	/**
	 * For expandable playlists, refreshes the ad and reacts to the manager's last status: EXPANDED
	 * starts a new expansion, SAVED loads the saved file with a one-day window, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			// If we were saved or expanded by the playlist manager,
			// load the data at this point.
			PlaylistStatus status = Audio170290_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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

	/**
	 * Marks that this instance is being retained across a configuration change; onPause clears the
	 * mark again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the lookup and dialog state and the refresh flags under the keys onCreate reads back.
	 * The scroll offset is captured only while the info dialog shows; the key LastBad7Html holds
	 * lastFailedUrl.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// To restore the scroll position, we keep the scroll position around.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.
					findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds to AudioService with a START action, creating the service if
	 * needed, and registers the three receivers. The null and flag checks keep a repeated onStart
	 * from binding or registering twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Keep track of the player type.
		playerType = PodcastPreferences.getPlayerType(this);
		// Establish a connection with the AudioService if one is
		// not already active.
		if (!serviceBound && !bindRequested) {
			// Set before bindService, so a repeated onStart does not bind again while the
			// connection is still pending.
			bindRequested = true;
			Intent intent = new Intent(
					"net.TaltaDex.LaguTembangKenangan80_90an.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Register with the AudioService so we can get broadcasts.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("net.TaltaDex.LaguTembangKenangan80_90an.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.TaltaDex.LaguTembangKenangan80_90an.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.TaltaDex.LaguTembangKenangan80_90an.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.TaltaDex.LaguTembangKenangan80_90an.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.TaltaDex.LaguTembangKenangan80_90an.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);
		}
		// Register with the SetRingtoneService so we can get broadcasts.
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("net.TaltaDex.LaguTembangKenangan80_90an.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.TaltaDex.LaguTembangKenangan80_90an.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, intentFilter);
		}
		// Register with the playlist manager so we can get broadcasts.
		if (playlistReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("net.TaltaDex.LaguTembangKenangan80_90an.Audio170290.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.TaltaDex.LaguTembangKenangan80_90an.Audio170290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.TaltaDex.LaguTembangKenangan80_90an.Audio170290.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.TaltaDex.LaguTembangKenangan80_90an.Audio170290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.TaltaDex.LaguTembangKenangan80_90an.Audio170290.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, intentFilter);
		}
		// Update the seek bar on the screen.
		updateSeekBar();
	}

	/**
	 * Mirrors onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels cache syncing, unbinds, unregisters the receivers, and drops the title
	 * view and seek bar so they are looked up again next time.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio170290_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || bindRequested) {
			// Unbinds even when the bind was only requested, since bindService has already
			// registered the connection.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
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
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarTextColor) {
		// A background of -1 means no swatch color: the controls keep their background, but the
		// text tint is still applied.
		if (toolbarBackgroundColor != -1) {
			swatchColor = toolbarBackgroundColor;
			LinearLayout playbackControls = (LinearLayout) findViewById(R.id.music_controls);
			if (playbackControls != null) {
				playbackControls.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColors(toolbarTextColor);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position >= 0)
			playTrack(position);
	}

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each item uses the action as group id and the row position as item id, which
        // onContextItemSelected decodes. Track info is offered only when the row has an item, and
        // the ringtone choice also needs a phone radio.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem n = playlist.getItem(position);
                if (n != null) {
                    menu.setHeaderTitle(n.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                if (showRingtoneMenu && hasCellularNetwork())
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                if (showNotificationMenu)
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                if (showAlarmMenu)
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                if (showShareMenu)
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, and with a playlist
	 * its playback state name and current index, in this activity's private preferences;
	 * refreshList scrolls back to listIndex.
	 */
	void savePlaylistState() {
		if (layoutManager != null) {
			// Get the current list position.
	        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1)
				firstVisibleItem = 0;
			// Save the list position and playlist state so the list is drawn correctly
			// without having to wait for the audio service.
	        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the manager to read the saved JSON file, passing freshnessWindow as the maximum age in
	 * milliseconds; the result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(final long freshnessWindow) {
		final Intent intent = new Intent("net.TaltaDex.LaguTembangKenangan80_90an.Audio170290.PlaylistManager.action.LOAD",
				null, this, Audio170290_PlaylistManager.class);
		intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.FILENAME",
				"Audio170290_playlist.json");
		intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.MAX_AGE_MILLISECS",
				freshnessWindow);
		startService(intent);
	}

	/**
	 * Moves the cursor, then, when the adapter has an item at that index and the service is
	 * connected, gives the service this playlist and sends a play action with the index. With no
	 * connected service only the cursor moves.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem n = adapter != null ? adapter.getItem(trackIndex) : null;
		if (n != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistPosition = 0;
            audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Set titleView to null so updateSeekBar will refresh it.
			titleView = null;
			// And if the service isn't bound, bind it now.
			if (!serviceBound) {
                bindRequested = true;
                // Binds with the same play intent; the connection callback then seeds or adopts
                // the playlist.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}

	private void setTrackTitle(String text) {
		// statusText records every title set here, so it is saved and compared even when the view
		// is missing.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
			titleView.setText(text);
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		String typeName = "";
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException(
						"Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Hands the current playlist to the manager through its static slot, then starts a SAVE into
	 * the same JSON file that loads read.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("net.TaltaDex.LaguTembangKenangan80_90an.Audio170290.PlaylistManager.action.SAVE",
				null, this, Audio170290_PlaylistManager.class);
		intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.FILENAME",
				"Audio170290_playlist.json");
		Audio170290_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Starts a new expansion: a playlist built from this screen's id, saved modes and class name
	 * goes into the manager's static slot, the four resource array ids say what to expand, and
	 * SAVE_AFTER_EXPANDING asks for the result to be saved. The spinner stops on PLAYLIST_EXPANDED
	 * or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("net.TaltaDex.LaguTembangKenangan80_90an.Audio170290.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio170290_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio170290/playlist_643684_606214_170290";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
		builder.activityClassName = this.getClass().getName();
		Audio170290_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio170290_track_files);
		intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio170290_track_titles);
		intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio170290_track_descriptions);
		intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio170290_track_types);
		intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.FILENAME",
				"Audio170290_playlist.json");
		intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use or gives it the new playlist, then scrolls to the saved
	 * listIndex. A pending refresh starts track 0 when the service is preparing, or when it is
	 * paused on a playlist with another id, because && binds tighter than || there.
	 */
	void refreshList() {
		if (recyclerView != null) {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter == null) {
				adapter = new PlaylistAdapter(
						this, this, this, playlist, R.layout.audio_list_row_audio170290);
				recyclerView.setAdapter(adapter);
			} else {
                adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int currPosition = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(currPosition);
			}
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isPreparing() || audioService.isPaused() && !isCurrentPlaylist)
                    playTrack(0);
                pendingRefresh = false;
            }
		}
	}

	/**
	 * The saved preference wins. The fallbacks to the playlist, the service and OFF apply only
	 * when no preferences object is returned, because valueOf never returns null and throws on an
	 * unknown name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("net.TaltaDex.LaguTembangKenangan80_90an.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			String sMode = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(sMode);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
		return mode;
	}

	/**
	 * Same rule as getRepeatMode: the PLAYLIST_MODE preference wins, defaulting to SEQUENTIAL, and
	 * the fallbacks apply only without preferences.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("net.TaltaDex.LaguTembangKenangan80_90an.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String sMode = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(sMode);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
		return mode;
	}

	/**
	 * The service counts as playing this playlist when its list has the same id, whatever its
	 * playback state.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
				playlist.hasSameId(audioService.getPlaylist());
	}

	/**
	 * Writing system settings needs this check only from API 23 (M); earlier versions count as
	 * granted.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone radio; only phone type NONE counts as
	 * having none.
	 */
	private boolean hasCellularNetwork() {
		TelephonyManager tm = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Without the menu item, the request is remembered in startProgressWhenReady and replayed by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem,
					R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	/**
	 * Clears both the spinner and any deferred request for one.
	 */
	void hideRefreshProgress() {
		if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
		startProgressWhenReady = false;
	}

	// Calls setTrackTitle to update the display.

	private void updateSeekBar() {
		// Looks the seek bar up on every call, since onStop drops it. The bar is enabled only
		// while the service holds this playlist; then max and times come from the service when a
		// track is loaded, a 1000 ms update is posted while playing, user drags seek the service,
		// and the play and pause buttons are refreshed.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// If we're playing this playlist, enable the seek bar.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				// If the AudioService has a track loaded, get the duration
				// and current position.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// If the track title is not set, it hasn't had a chance
					// to be updated yet. Ask the AudioService to give us a title.
					if (titleView == null)
						setTrackTitle(audioService.getTrackTitle());
					// Initialize the seek bar and current time field.
					int currPosition = audioService.getPosition();
					if (currPosition != -1) {
						seekBar.setProgress(currPosition);
						setCurrentTime(TimeFormatter.format(currPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					// Initialize the total time field.
					final int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTime(TimeFormatter.format(duration));
					else
						setTotalTime("0:00");
					// Update the seekBar every second if the player is playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else {
					seekBar.setProgress(0);
				}
				// Enable changes to be made to the playback position via seekTo.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onProgressChanged(SeekBar seekBar, int newPosition, boolean fromUser) {
					// Only user drags seek; progress set from code also calls this listener, and
					// the fromUser check ignores it.
					if (fromUser && audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(newPosition);
						}
						setCurrentTime(TimeFormatter.format(newPosition));
					}
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
				seekBar.setEnabled(false);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		// Parent reachability goes through the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Reacts to the playlist manager's results. isCurrentPlaylist is computed before the playlist
	 * field is replaced, so it compares the service with the list that was showing before. The
	 * saved repeat and shuffle preferences override whatever the loaded file carries.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.TaltaDex.LaguTembangKenangan80_90an.Audio170290.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// A service with no playlist also counts as current, so it receives the loaded
				// list; this is computed before playlist is replaced.
				boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().hasSameId(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist p = Audio170290_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The cursor is synced from the service before the list is refreshed, so the
					// adapter gets a list already pointing at the service's track.
					syncServicePlaylist(playlist);
					refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
					// The loaded list is written straight back through the manager with the
					// preference modes applied.
					savePlaylist();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playlistPosition = 0;
					}
					// Update the seek bar on the screen.
					updateSeekBar();
					// Resumes blinking when the service is paused on this playlist, as
					// onServiceConnected does.
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("net.TaltaDex.LaguTembangKenangan80_90an.Audio170290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved file, so the playlist is expanded again from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("net.TaltaDex.LaguTembangKenangan80_90an.Audio170290.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().hasSameId(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist p = Audio170290_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playlistPosition = 0;
					}
				}
				// Hides the spinner even when the manager had no playlist to hand over.
				hideRefreshProgress();
			}
			else if ("net.TaltaDex.LaguTembangKenangan80_90an.Audio170290.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing to do.
			}
			else if ("net.TaltaDex.LaguTembangKenangan80_90an.Audio170290.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				final String status = intent.getStringExtra(
						"net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws on a status name the enum lacks; only ERROR_EXPANDING changes
					// the UI.
					final PlaylistStatus error = PlaylistStatus.valueOf(status);
					switch (error) {
						case ERROR_EXPANDING:
							// Stop animation if showing and reset refresh button.
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both results from SetRingtoneService are received without any change to the screen.
			if ("net.TaltaDex.LaguTembangKenangan80_90an.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do.
			}
			else if ("net.TaltaDex.LaguTembangKenangan80_90an.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do.
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are dropped unless the service holds this playlist's id; otherwise they
			// drive the title, buttons, seek bar and blinking.
			if (isPlayingThisPlaylist()) {
				if ("net.TaltaDex.LaguTembangKenangan80_90an.broadcast.STATE_CHANGED".equals(action)) {
					String state =
							intent.getStringExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.STATE");
					intent.getIntExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.PLAYER_TYPE", 0);
					// Preparing and Stopped reset the bar and time to zero; Preparing, Playing and
					// Stopped stop the blink and show the time; Paused starts the blink.
					switch (AudioService.PlaybackState.valueOf(state)) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getTrackTitle());
							}
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							break;
						case Playing:
							updateSeekBar(); // Sets title and makes button invisible.
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null)
								blinkTimer.start();
							break;
						case Stopped:
							// If the seek bar hasn't yet been created, try to create it.
							if (seekBar == null)
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// Clears the title after a stop unless it already shows the no_track
							// text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;
						default:
							break;
					}
					// Every state change redraws all rows, whichever state arrived.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("net.TaltaDex.LaguTembangKenangan80_90an.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// Uses the position pushed by the service, defaulting to 0 when the extra
						// is absent.
						final int currPosition = intent.
								getIntExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.SEEK_POSITION", 0);
						seekBar.setProgress(currPosition);
						setCurrentTime(TimeFormatter.format(currPosition));
					}
				}
				else if ("net.TaltaDex.LaguTembangKenangan80_90an.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.NOW_PLAYING_TEXT");
					// An empty text shows no_track. While stopped, a title other than no_track is
					// blanked instead of being replaced by the new text.
					if (text == null || text.length() == 0)
						text = getString(R.string.no_track);
					else if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
					setTrackTitle(text);
				}
				else if ("net.TaltaDex.LaguTembangKenangan80_90an.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do.
				}
				else if ("net.TaltaDex.LaguTembangKenangan80_90an.broadcast.ERROR".equals(action)) {
					final String error =
							intent.getStringExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.ERROR_MESSAGE");
					// Error messages replace the title; a null message leaves it unchanged.
					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
		}
	}

	/*
	 * An asynchronous task that brings the cache states of the
	 * playlist's tracks up to date.
	 */

	final class CacheSyncTask extends AsyncTask {
		/**
		 * Activity whose playlist and services the task reads from its background thread.
		 */
		Audio170290 activity;

		// Called on background thread.
		@Override
		protected Object doInBackground(Object[] params) {
			// Result of the run: whether any cache entry changed, so onPostExecute knows to
			// redraw.
			boolean changed;
			if (activity.playlist != null && activity.cacheService != null) {
				// Caching and auto-download settings are read once per run.
				final boolean shouldCache = CacheSettings.isCachingEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// now is the service's current item only for this playlist; for other
					// playlists rows are compared against AudioItem.empty().
					boolean isCurrentPlaylist = activity.playlist.hasSameId(activity.audioService.getPlaylist());
					AudioItem now = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					// isCancelled is checked on every step, so a cancel from onStop ends the walk
					// at the next track.
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem n = activity.playlist.getItem(i);
						if (n != null) {
							String url = n.url;
							final boolean plays = n.isSameTrack(now);
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A completed entry is marked incomplete when caching is off or
								// its file no longer exists.
								if (cacheItem.completed) {
									boolean isAvailable = shouldCache && activity.isCached(url);
									if (!isAvailable) {
										activity.cacheService.setCompleted(url, false);
										changed = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are downloaded automatically only with
								// auto-download on and a remote, non-live track.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (n.isRemote() && !n.trackType.isLive())
										activity.cacheService.requestDownload(n.url, false, false);
								}
								else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) {
									// Entries still marked PLAYING or STREAMING that are not the
									// service's current track on this playlist are set to STOPPED.
									if (!isCurrentPlaylist || !plays) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's entry then takes the live state: STREAMING or
							// PLAYING while playing, PAUSED while paused; any other service state
							// leaves it as it is.
							if (isCurrentPlaylist && plays) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only stale completed flags are cleared; play states are
					// left alone.
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem n = activity.playlist.getItem(i);
						if (n != null) {
							String url = n.url;
							if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).completed) {
								boolean isAvailable = shouldCache && activity.isCached(url);
								if (!isAvailable) {
									activity.cacheService.setCompleted(url, false);
									changed = true;
								}
							}
						}
					}
				}
			}
			else {
				changed = false;
			}
			return Boolean.valueOf(changed);
		}

		// Called on UI thread.
		@Override
		protected void onPostExecute(Object result) {
			// Rows are redrawn only when an entry changed and the task was not cancelled.
			Boolean changed = (Boolean)result;
			if (!isCancelled()) {
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
