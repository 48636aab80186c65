/*
 * Drives a playlist screen: it builds or loads a list of audio tracks, shows it in a RecyclerView,
 * and sends play, pause, stop, previous and next requests to a bound playback service through
 * start intents. The playlist comes either straight from resource arrays or, when items need
 * expanding, from a playlist manager service whose broadcasts PlaylistManagerReceiver handles,
 * passing the new list to the service through syncServicePlaylist. Shuffle and repeat modes live
 * in shared preferences and are copied into both the activity and service playlists. onStart binds
 * the service and registers receivers; onStop saves, unbinds and unregisters them.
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
import net.TaltaDex.LaguTembangKenangan80_90an.Playlist.AdvanceReason;
import net.TaltaDex.LaguTembangKenangan80_90an.Playlist.ExpandMode;
import net.TaltaDex.LaguTembangKenangan80_90an.Playlist.RepeatMode;
import net.TaltaDex.LaguTembangKenangan80_90an.Playlist.ShuffleMode;

/**
 * Implements the click listener for the control buttons and the two adapter callbacks, so the
 * adapter built in refreshList reports row taps to onItemClick and row long-presses to
 * onCreateItemContextMenu with the row's index.
 */
public class Audio170292 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemMenuListener {

    /** Name of shared preferences storing the shuffle and repeat modes. */
    private static final String AUDIO_ACTIVITY_NAME = "net.TaltaDex.LaguTembangKenangan80_90an.AudioActivity";

    /** Key for shuffle mode preference. */
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";

    /** Key for repeat mode preference. */
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    /** Playlist ID prefix. */
    private static final String PLAYLIST_ID = "Audio170292/";

    /** Key for storing the player state in preferences. */
    private static final String PLAYER_STATE = "playerState";

    private static boolean sFirstRun = true;
    /**
     * One static checker is shared by every instance of this activity; isParentReachable is where
     * it is consulted.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set from the vibrant swatch in onToolbarSwatchReady and painted as the music controls
     * background; it stays 0 until a swatch color other than -1 arrives.
     */
    private int toolbarColor;
    
    /** Value for the current title. */
    private String statusText;

    /** Service that plays audio. */
    private AudioService audioService;

    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
     * it from being registered twice during one visible period.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private AudioServiceReceiver audioReceiver;

    /** Service that caches (downloads) audio files to local storage. */
    private AudioCacheService cacheService;
    
    /** True if cacheService is bound. */
    private boolean cacheServiceBound;
    
    /**
     * Follows the same register-in-onStart, unregister-in-onStop cycle as audioReceiver.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private SetRingtoneReceiver ringtoneReceiver;

    /** Receiver for intents that report when the loading of the playlist is finished. */
    private PlaylistManagerReceiver playlistReceiver;

    /** CacheSyncTask instance. */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated layout of track info dialog 2, created once in onCreateDialog and read by
     * onPrepareDialog to fill the texts and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info description; saved in onSaveInstanceState,
     * reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 by showTrackInfoDialog for
     * each new item.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2, filled in showTrackInfoDialog and carried across restarts in the
     * saved bundle. A null or empty value hides that section's heading, divider line and text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched for progress dialog 3; set before showDialog(3), cleared
     * once dialog 2 is shown, the lookup is cancelled or the asset cannot be opened, and saved as
     * a parcelable so a restart can resume the lookup.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    InfoTask infoTask;

    /** The last URL whose track info could not be retrieved. */
    volatile String lastFailedUrl;

    /** True if the playlist is loaded, expanded and saved by the playlist manager. */
    private boolean playlistIsExpandable;

    /** 
     * True if Activity should start playing the playlist when the playlist is ready.
     */
    private boolean pendingAutoPlay;

    /** True if instance is being retained. */
    private boolean retainingInstance;

    /** RecyclerView. */
    protected RecyclerView recyclerView;

    /** LayoutManager for RecyclerView. */
    protected LinearLayoutManager layoutManager;

    /** Refresh menu item. */
    private MenuItem refreshMenuItem;

    /** True if progress indicator should be shown in Refresh menu action. */
    private boolean progressActive;

    /** True if options menu should show Refresh action. */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is open; its OK button and cancel listener clear it, it is saved in the
     * bundle, and onCreate uses it to pick the maximum age of the saved playlist.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows; replaced by the playlist manager's loaded or expanded list, or
     * by the service's own object when both share an ID. It can be null until loading finishes, so
     * most uses check it.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStore pendingReload;
    /**
     * Looked up afresh by updateSeekBar and nulled in onStop, so it refers to the current layout
     * only.
     */
    private SeekBar seekBar;
    /**
     * These views are found lazily the first time a setter or updatePlayPauseButtons needs them;
     * setTrackTitle and playTrack null trackTitleView to force a new lookup.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AudioTextUtils, and both share paths fall
     * back to the default track name derived from it.
     */
    int defaultTextResId = -1;

    // FEATURE: Ringtone flags. (BEGIN)
    private int pendingPermissionRequest = -1;
    /**
     * Together with pendingPermissionRequest this holds the ringtone type (1 ringtone, 2
     * notification, 3 alarm) and the track index while a permission prompt or the write settings
     * screen is open; -1 in both means nothing is pending, and each path that ends a request
     * resets both.
     */
    private int pendingTrackIndex = -1;
    // FEATURE: Ringtone flags. (END)
    
    private PlayerType playerType = PlayerType.STREAM; 

    /**
     * A single Toast reused by showToast, so a new message replaces the text of the shown one
     * instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Starting colors used until applyToolbarTheme computes real ones; primaryColor paints the
     * active controls and tintColor the inactive shuffle and repeat indicators.
     */
    private int primaryColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound is set in onServiceConnected, while serviceBindRequested marks a bindService
     * call made but not yet answered; together they keep onStart from binding twice and let onStop
     * unbind even before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    // FEATURE: Ringtone flags. (BEGIN)
    private boolean ringtoneMenuEnabled = true;
    /**
     * Each flag gates one context menu entry both when the menu is built and again when its item
     * is selected; shareInOptionsMenu keeps Share as a toolbar action instead of removing it.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareInOptionsMenu = true;
    // FEATURE: Ringtone flags. (END)
    private boolean blinkVisible = false;
    /**
     * Created by the field initializer, so it is bound to the main thread; lookups finishing
     * elsewhere post dialog work through it.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /** Connects to the playback service, and plays the first track if autostart is enabled. */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            // Marks the bind as complete, so onStart will not bind again and playTrack refreshes
            // the seek bar directly instead of binding.
            serviceBound = true;

            // Prevent current track time from blinking if paused on 0:00 (i.e., at the beginning
            // of a track).
            updateSeekBar();
            // A service already paused when the screen connects starts the blinking current-time
            // label, the same cue the Paused broadcast gives.
            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Use service playlist if it exists and contains tracks. Otherwise, set the service
            // playlist to the activity playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist is replaced by this screen's list, with
                // autoplay turned off so the service does not start playing by itself.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds a playlist with this ID, the activity adopts
                    // the service's object so both share one current index and playback state, and
                    // the adapter is pointed at it; a service playlist with another ID is left
                    // alone.
                    if (playlist.hasSameId(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playlistPosition = 0;
                        audioService.setAutoPlay(false);

                        // Re-associate new playlist with adapter.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A play request made before the bind completed is carried out now, starting at
                // track 0, and cleared so it runs only once.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Both indicators are redrawn from the stored modes once the service connection is
            // established.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /** Connects to the caching service. */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheServiceBound = true;
            // Points the cache service at the cache data file named for this screen as soon as it
            // connects.
            cacheService.switchCacheFile("Audio170292_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Drops the reload request along with the lost cache service.
            pendingReload = null;
        }
    };

    /**
     * Each tick toggles the current-time label between visible and invisible; it is started when
     * playback pauses and stopped, with the label forced visible, on prepare, play and stop.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Blink the current play time.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Updates the seek bar once per second. */
    private Runnable progressUpdater = new Runnable() {
        // Reads the position from the service and reposts itself one second later only while the
        // service is playing, so the loop ends on its own once playback pauses or stops;
        // updateSeekBar starts it.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        // A position of -1 is still written to the seek bar as is, while the label
                        // shows 0:00.
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** 
     * Formats Title and other metadata as a string. Includes URL for
     * Internet streams.
     * 
     * @param audioItem AudioItem to describe.
     * @return String describing the song.
     */
    private String formatTrackText(AudioItem audioItem) {
        // Builds the text from the title, then a parenthesized list of artist, album and year in
        // that order with empty parts skipped, then the URL for remote items. For title Song,
        // artist Band, no album and year 1985 on a local item it yields Song (Band, 1985).
        // Whatever results, even an empty string, is formatted into the listening_to string
        // resource.
        String trackText = "";
        if (audioItem != null) {
            trackText = audioItem.title;

            if ((trackText != null) && (trackText.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    trackText += " (";

                    // Title is first, then one or two of the following items:
                    // artist, album, and year.
                    if (hasArtist) {
                        // If artist, add it first, then (optionally) album, and then year.
                        trackText += artist;
                        if (hasAlbum) {
                            trackText += ", " + album;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        // If no artist but has album, add that first, then add
                        // year if present.
                        trackText += album;
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasYear) {
                        // If no artist and no album but year, add year.
                        trackText += year;
                    }
                    trackText += ")";
                }
                // Remote items append their URL after a space, so shared text for a remote track
                // carries its address.
                if (audioItem.isRemote()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += audioItem.url;
                }
            } else {
                // No track title available. Show the URL if there is one.
                String url = audioItem.url;
                if ((url != null) && (url.length() > 0)) {
                    trackText = audioItem.url;
                } else {
                    trackText = "";
                }
            }
        }

        return getString(R.string.listening_to, trackText);
    }

    /**
     * Asks for external storage permission, writes the new ringtone if permission is granted.
     *
     * @param ringtoneType Ringtone type to update.
     * @param index Index of track to use.
     */
    private void setRingtoneWithPermission(int ringtoneType, int index) {
        final String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        // The request is recorded first because onRequestPermissionsResult gets only the ringtone
        // type back, as its request code, and must find the track index here; the granted path
        // clears both again at once.
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = index;
        // With storage permission already granted, the type number maps straight to a
        // RingtoneManager type: 1 ringtone, 2 notification, 3 alarm; any other number does
        // nothing.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (ringtoneType) {
                case 1: {
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    // nothing to do
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        } else {
            // When Android says a rationale should be shown, a confirm dialog explains first; OK
            // requests the permission using the pending type as request code, while Cancel, back
            // or any other button clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingPermissionRequest is read when OK is pressed, so
                                        // the request code is whatever type is pending at that
                                        // moment.
                                        ActivityCompat.requestPermissions(Audio170292.this, permissions,
                                                pendingPermissionRequest);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }

                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, permissions, ringtoneType);
            }
        }
    }

    /** Starts loading the playlist. */
    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to load this screen's saved playlist file, with the
        // max age in milliseconds; onCreate passes a day, or 0 while track info is being restored,
        // and onRestart passes a day. The answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast, and the second makes PlaylistManagerReceiver expand the playlist instead.
        Intent intent = new Intent("net.TaltaDex.LaguTembangKenangan80_90an.Audio170292.PlaylistManager.action.LOAD",
                null, this, Audio170292_PlaylistManager.class);
        intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.FILENAME",
                "Audio170292_playlist.json");
        intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows a confirmation dialog with an optional OnCancelListener.
     *
     * @param message Confirmation message to show.
     * @param listener Listener that handles the user's response.
     * @param cancelListener Cancel listener that handles when the user presses the BACK button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE; pressing back calls cancelListener instead.
        android.support.v7.app.AlertDialog.Builder builder;
        builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows the track information dialog. Call this method asynchronously.
     *
     * @param item AudioItem to describe.
     * @param metadata TrackMetadata to display, if possible.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        // Clears the task and pending item before posting, so the progress dialog's cancel
        // listener finds no task left to cancel and a restart does not start the lookup again. The
        // dialog work is posted to uiHandler so it runs on the main thread whichever thread calls
        // this.
        infoTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Show the info dialog box.
                    removeDialog(3);
                    // Progress dialog 3 is removed before dialog 2 appears; multi-line texts are
                    // joined with the platform line separator.
                    String lineSep = System.getProperty("line.separator");

                    // Set title and Shoutcast strings.
                    if ((metadata == null) || (metadata == TrackMetadata.empty())) {
                        // Missing or empty metadata keeps the item's own title and leaves
                        // trackInfoShoutcast empty, which makes onPrepareDialog hide the stream
                        // section.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Stream metadata adds the now-playing text two lines below the title when
                        // it is non-empty.
                        if (metadata.getNowPlaying().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getNowPlaying();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 reads as offline and any other value as online; the
                        // current and unique listener counts, peak, maximum and bitrate follow,
                        // one per line.
                        trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString
                                (R.string.metadata_status_offline))
                                + lineSep
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Artist, album and year are not shown here.
                    trackInfoArtist = "";
                    // Empty strings make onPrepareDialog hide the album and year rows as well as
                    // the artist row.
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    
                    trackInfoDescription = item.description;
                    // Each new item opens at the top of its description; a stored offset only
                    // matters when dialog 2 is rebuilt after a restart.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) builds the dialog once through onCreateDialog, and
                    // onPrepareDialog fills it from these fields on every show.
                    showDialog(2);

                    isNewFailedUrl(item.url);
                }
            });
        }
    }

    /**
     * Updates the Shuffle indicator so it is enabled (on) when shuffle is on (SHUFFLE mode),
     * or disabled (off) when shuffle is off (SEQUENTIAL mode).
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // Looked up by ID on every call. SEQUENTIAL and any unknown mode draw the plain shuffle
        // icon in the muted tintColor, while SHUFFLE keeps the current drawable and paints it with
        // primaryColor.
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    indicatorShuffle.setImageDrawable(getResources().getDrawable
                            (R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    indicatorShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    // Use sequential as default
                    indicatorShuffle.setImageDrawable(getResources().getDrawable
                            (R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /** 
     * Sets the shuffle mode. 
     * 
     * @param shuffleMode SEQUENTIAL if shuffle is off, SHUFFLE otherwise.
     * @param message User message to show if message is not empty or null.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        // Choosing SHUFFLE reshuffles the activity playlist every time it is chosen, while
        // SEQUENTIAL only changes the mode field and leaves the order as it is.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled on its own only when there is no activity
                // playlist or their tracks differ, since a list with the same tracks was already
                // shuffled above.
                if ((playlist == null) || !servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIcon(shuffleMode);

        // The mode is stored by enum name and read back by getShuffleMode with valueOf, which
        // throws for a name that is not a ShuffleMode constant; commit writes synchronously.
        SharedPreferences settings = getSharedPreferences(AUDIO_ACTIVITY_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null here, so only the indicator button shows a toast.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Updates the Repeat indicator so it is enabled (on) when any repeat mode is on, or disabled
     * (off) when no repeat mode is on.
     *
     * @param repeatMode Current repeat mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF and unknown modes draw the plain repeat icon in tintColor; ONE_TRACK switches to the
        // repeat-one icon and ALL_TRACKS keeps the plain icon, both painted with primaryColor so
        // they read as on.
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case OFF: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable
                            (R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable
                            (R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.
                            ic_repeat_black_24dp));
                    int accentColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);

                    indicatorRepeat.setColorFilter(accentColor);
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable
                            (R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the repeat mode. 
     * 
     * @param repeatMode OFF, ONE_TRACK or ALL_TRACKS.
     * @param message User message to show if message is not empty or null.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // The mode goes to the service, then to the activity playlist, then to preferences by enum
        // name for getRepeatMode, so all three copies agree after the call.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        
        updateRepeatIcon(repeatMode);

        SharedPreferences settings = getSharedPreferences(AUDIO_ACTIVITY_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /** 
     * Shows and hides the Play and Pause buttons depending on whether playback is active.
     *
     * Finds the buttons if they are not cached yet.
     *
     * @param isPlaying Flag indicates whether the song is currently playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The Pause button shows only when the service is playing and holds a playlist with this
        // ID; otherwise Play shows, so exactly one of the two found buttons is visible afterwards.
        boolean play = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null URL that differs from lastFailedUrl; a null URL counts as not new.
     * onPrepareDialog uses it to decide whether to look up stream metadata.
     */
    private boolean isNewFailedUrl(String url) {
        boolean isNew = false;
        if ((url != null) && !url.equals(lastFailedUrl)) {
            isNew = true;
        }
        return isNew;
    }

    /** Returns true if a cached file exists for the URL. */
    private boolean isCacheFilePresent(String url) {
        // False when the cache service is not bound or the URL is null or empty; otherwise checks
        // that the file at the cache service's path for that URL exists on disk.
        return (cacheService != null) && (url != null) && (url.length() > 0)
                && new File(cacheService.getFilePath(url)).exists();
    }

    // FEATURE: Ringtone permission. (BEGIN)
    /**
     * Asks for write settings permission, writes the new ringtone if permission is granted.
     *
     * @param ringtoneType Ringtone type to update.
     * @param index Index of track to use.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        // The type and index are parked before the dialog because the answer returns later through
        // onActivityResult with request code 50, which then retries setRingtoneWithPermission.
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = index;

        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // Jump to the settings screen so user can enable permission.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the write settings screen open for this app
                            // rather than a general list.
                            intent.setData(Uri.parse("package:net.TaltaDex.LaguTembangKenangan80_90an"));
                            // Request code 50 is what onActivityResult matches to resume the
                            // parked ringtone request.
                            startActivityForResult(intent, 50);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                        }

                        default: {
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }
    // FEATURE: Ringtone permission. (END)

    /** 
     * Shows short-duration toast with text.
     * 
     * @param text Text to show when toast appears.
     */
    private void showToast(String text) {
        // Null or empty text shows nothing. The toast is created once with empty text and then
        // reused, so quick successive calls update one toast.
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /** Applies the toolbar colors to the music controls. */
    private void applyToolbarTheme(int toolbarPrimaryColor) {
        // -1 means no swatch color was given, as when onCreate calls this; the primary color is
        // then derived as a foreground color that reads on the toolbar theme's background, and it
        // is left unchanged if the theme attribute resolves to 0.
        if (toolbarPrimaryColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getBackgroundColor(this, theme));
            }
        } else {
            primaryColor = toolbarPrimaryColor;
        }

        // tintColor starts equal to primaryColor and becomes a muted blend of it against the
        // toolbar background when the theme resolves; the shuffle and repeat indicators use it.
        tintColor = primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.mutedColor(ThemeUtils.getBackgroundColor(this, theme), primaryColor);
        }

        // Play, pause, previous, next, the title and both time labels all get primaryColor; views
        // missing from the layout are skipped.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /** Handle button clicks. */
    @Override
    public void onClick(View v) {
        // Dispatches by view ID; play, pause and stop reach the service as start intents delivered
        // to its command handling, not as direct method calls.
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play first installs this playlist in the service, so it switches the service
                    // away from any other playlist, then asks for the playlist's current index, or
                    // 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playlistPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.TRACK_INDEX", 
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    // Player type 0 is sent with each play request from this screen, matching the
                    // bind intent built in onStart.
                    intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                // Pause and stop do nothing until the service is bound.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While the service holds this playlist, previous goes to the service; otherwise
                // only the local selection moves back and the list redraws to show it, or a toast
                // reports that there is no playlist.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    // If playlist is not playing, select previous track.
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // Next mirrors previous: sent to the service when it holds this playlist,
                // otherwise the local selection advances with reason MANUAL and the list redraws.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    // If playlist is not playing, select next track.
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The indicator toggles between SEQUENTIAL and SHUFFLE; any mode other than
                // SEQUENTIAL counts as on, so a tap turns shuffle off.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    
                    default: {
                        // Nothing to do
                        break;
                    }
                }
            }
        }
    }

    /** Starts playing the selected track. */
    @Override
    public final void onItemClick(int index) {
        // Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index >= 0) {
            playTrack(index);
        }
    }

    /** Create context menus for RecyclerView. */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The menu item ID carries the track index and the group ID names the action, so
        // onContextItemSelected reads both back: 6 track info, 1 ringtone, 2 notification, 3
        // alarm, 4 share.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    // Track info is offered only when the item exists; otherwise the header falls
                    // back to a generic title and only the sound and share entries remain.
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a phone; hasPhoneService counts a missing
                // telephony service as present.
                if (ringtoneMenuEnabled && hasPhoneService()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        // The item ID is the track index set in onCreateItemContextMenu; -1, like any unknown
        // group, is handed to the base activity.
        int index = item.getItemId();
        if (index != -1) {
            result = true;
            switch (item.getGroupId()) {
                // Groups 1 to 3 need write settings permission first; without it the request is
                // parked and requestWriteSettingsPermission sends the user to the settings screen,
                // after which onActivityResult resumes it. With it, the storage permission step in
                // setRingtoneWithPermission still follows.
                case 1: {
                    // Set Ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            // User has write settings permission. Go ahead and set ringtone.
                            setRingtoneWithPermission(1, index);
                        } else {
                            // User has not granted write settings permission. Request permission.
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }

                case 2: {
                    // Set Notification
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            // User has write settings permission. Go ahead and set ringtone.
                            setRingtoneWithPermission(2, index);
                        } else {
                            // User has not granted write settings permission. Request permission.
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }

                case 3: {
                    // Set Alarm
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            // User has write settings permission. Go ahead and set ringtone.
                            setRingtoneWithPermission(3, index);
                        } else {
                            // User has not granted write settings permission. Request permission.
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }
                

                // Share sends the formatted track text as a plain-text ACTION_SEND intent; a
                // missing playlist or item shows an error toast and sends nothing.
                case 4: {
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String trackText = formatTrackText(audioItem);
                                if (trackText.length() == 0) {
                                    trackText = getString(R.string.listening_to, AudioTextUtils.getDefaultTrackName
                                            (this, defaultTextResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                // Group 6 parks the item in pendingItem and shows progress dialog 3, whose
                // onPrepareDialog starts the lookup that later replaces it with dialog 2.
                case 6: {
                    // Show track information.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.trackType.isLive();

                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Groups 11 and 12 download a remote, non-live item into the cache, 11 asking for
                // playback when the download ends and 12 not; without a bound cache service the
                // same request goes out as a DOWNLOAD intent with a matching AUTOPLAY extra.
                case 11: {
                    // Download a remote file and play it when done.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isRemote() && !audioItem.trackType.isLive()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.url, false, true);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "net.TaltaDex.LaguTembangKenangan80_90an.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.FROM_URI",
                                        audioItem.url);
                                cacheIntent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }

                case 12: {
                    // Download a remote file without playing it.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null)
                                && audioItem.isRemote()
                                && !audioItem.trackType.isLive()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.url, false, false);
                            } else {
                                Intent cacheIntent =
                                    new Intent("net.TaltaDex.LaguTembangKenangan80_90an.AudioCache.action.DOWNLOAD",
                                               null, 
                                               this.getApplicationContext(), 
                                               AudioCacheService.class);
                                cacheIntent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.FROM_URI",
                                    audioItem.url);
                                cacheIntent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13: {
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both start the chosen track through playTrack.
                case 14: {
                    playTrack(index);
                    break;
                }
                
                case 15: {
                    playTrack(index);
                    break;
                }
                
                // Pause active song.
                case 16: {
                    // Pause, stop and rewind act on the service only if it holds a playlist with
                    // this ID and the chosen row is the current track; autoplay is turned off
                    // before the intent is sent.
                    if ((audioService != null) && (playlist != null)) {
                        if ((playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                                ? true : false) {
                            audioService.playlistPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                
                // Stop active song.
                case 17: {
                    if ((audioService != null) && (playlist != null)) {
                        if ((playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                                ? true : false) {
                            audioService.playlistPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                
                // Reset playback position to start of song.
                case 18: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean refreshAdapter = false;
                        // Rewinding the current track seeks the service to 0 and resets the item's
                        // cached progress; for any other row only the cached progress is reset,
                        // and the list redraws only if one of these happened.
                        if ((playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                                ? true : false) {
                            audioService.playlistPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUrl(index), 0);
                            }
                            refreshAdapter = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUrl(index), 0);
                                refreshAdapter = true;
                            }
                        }

                        if (refreshAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                
                // Delete cached file.
                case 19: {
                    // Deleting a cached file goes through the bound cache service, or through a
                    // DELETE intent to AudioCacheService when it is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent cacheIntent = new Intent(
                                    "net.TaltaDex.LaguTembangKenangan80_90an.AudioCache.action.DELETE", null, 
                                    this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.FROM_URI",
                                    audioItem.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                
                default: {
                    result = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /** Set up the play, pause, previous, and next buttons. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set up all the parts.
        super.onCreate(savedInstanceState);
        // The order below matters: the music controls are inflated before the buttons are looked
        // up, since findViewById cannot see them earlier, and the RecyclerView is set up before a
        // playlist built here reaches refreshList.
        setToolbarTitle(R.string.Audio170292_activity_title);

        // Inflate the music controls.
        ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicStub != null) {
            // With NO_ID the inflated view keeps the ID from its own layout instead of taking a
            // new one.
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(ViewStub.NO_ID);
            View inflated = musicStub.inflate();
            if (inflated == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // Event handlers.
        if (playButton == null) {
            // Play and pause are cached in fields for updatePlayPauseButtons; the other buttons
            // only need their listener set.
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // RecyclerView for playlist.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // <-- helps performance
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks defaultTextResId as not yet set.
        if (defaultTextResId == (-1)) {
            defaultTextResId = AudioTextUtils.getDefaultTextResId(this);
        }

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // Restore activity-specific, dialog-specific, and display information after a
            // rotation or other event restarts the activity.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These key names are fixed strings shared with onSaveInstanceState; renaming a key on
            // one side alone loses that value on restart.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restart while track info was being fetched or shown counts as restoring track
            // info, which changes the max age passed to loadPlaylist below.
            restoringTrackInfo = (pendingItem != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // progressActive brings back a spinner that was waiting for the Refresh action to
            // exist.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Autoplay starts off on each creation.
        pendingAutoPlay = false;

        // If the playlist manager is not already busy for this screen, expandable items trigger a
        // load of the saved playlist, while a plain playlist is built at once from the four
        // resource arrays with the stored modes.
        if (!Audio170292_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.hasExpandableItems(this, R.array.Audio170292_track_types, R.array.Audio170292_track_files);
            if (playlistIsExpandable) {
                // Start progress indicator.
                needRefreshAction = true;

                // Don't use a saved playlist older than a day unless track info is being restored.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            } else {
                // Playlist is built from the resource arrays.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This ID must match the one expandPlaylist builds, because every hasSameId check
                // against the service playlist depends on it.
                builder.playlistId = PLAYLIST_ID + "playlist_643684_606214_170292";
                builder = builder.fromResources(this,
                          R.array.Audio170292_track_files,
                          R.array.Audio170292_track_titles,
                          R.array.Audio170292_track_descriptions,
                          R.array.Audio170292_track_types);
                builder.expandMode = ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                // refreshList attaches the adapter and scrolls back to the saved list position.
                refreshList();
            }
        } else {
            // While a load or expansion is already running, the flags are recomputed only on a
            // fresh start because a restart restored them from the bundle; the spinner shows only
            // for an expansion, and the running job's broadcast delivers the playlist later.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.hasExpandableItems(this,
                        R.array.Audio170292_track_types, R.array.Audio170292_track_files);
            }
            if (Audio170292_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Set the volume control to change the music stream volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Shows a content ad in the layout's ad container.
        AdManager.showContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme derive colors from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyToolbarTheme(-1);
    }

    /** 
     * Creates the track info dialog (2) and the "getting track info" progress dialog (3).
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;

        switch (id) {
        // Dialog 2 is built once around the inflated info layout and refilled in onPrepareDialog;
        // both OK and cancel clear showingTrackInfo so a restart does not reopen it.
        case 2: {
            // Set title and description in the layout.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dlg = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dlg, int whichButton) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        }

        // Dialog 3 is an indeterminate spinner; cancelling it cancels the lookup and removes the
        // dialog, so it is built again on the next showDialog(3).
        case 3: {
            ProgressDialog progress = new ProgressDialog(this);
            dlg = progress;

            progress.setMessage(getString(R.string.getting_track_info));

            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // With no task running, cancelling leaves pendingItem and the managed dialog
                    // as they are.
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

        default: {
            dlg = super.onCreateDialog(id);
            break;
        }
        }
        return dlg;
    }

    /** Sets up the menu items. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the toolbar with its own icon, or removed from the menu when
        // shareInOptionsMenu is false.
        if (shareInOptionsMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The Refresh action exists only for expandable playlists; its item is kept so
        // showRefreshProgress can put a spinner in it, and a spinner requested before the menu
        // existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /** Cancels the info task and releases the service. */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The lookup is cancelled so it stops with the activity; the service reference is dropped,
        // the binding itself having been released in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null) {
            // Stops the blink timer so it no longer toggles the label.
            blinker.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String trackText = "";
                // Share text prefers the service's current track title, skipping the no_track
                // placeholder, and appends the URL of a remote item; without a service track it
                // formats the playlist's current item, and if still empty it uses the default
                // track name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String currentTrackName = audioService.getTrackTitle();
                    if ((currentTrackName != null)
                            && (currentTrackName.length() > 0)
                            && !currentTrackName.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, currentTrackName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += currentItem.url;
                    }
                } else {
                    // Ask playlist for current track if audio service isn't ready.
                    if ((playlist != null) && (playlist.getCurrentIndex() != (-1))) {
                        AudioItem current = playlist.getCurrentItem();
                        trackText = formatTrackText(current);
                    }
                }

                // The defaultTextResId text is the last fallback when no track gave any text.
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, AudioTextUtils.getDefaultTrackName(Audio170292.this, defaultTextResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The list position is saved before expanding, because refreshList scrolls
                // back to it when the new list arrives.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            }

            // Shuffle and repeat choices from the menu pass no message, so no toast appears; the
            // shuffle ones leave handled false, so the base activity also receives them.
            case R.id.shuffle_mode_on: {
                // Turn on shuffle mode.
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                // Turn off shuffle mode.
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // Repeat choices apply only once a playlist exists.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            
            default: {
                // Do nothing
                break;
            }
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /** Saves the list position and playback state. */
    @Override
    protected void onPause() {
        // Scroll position and playback state are saved on every pause so refreshList can scroll
        // back later; retainingInstance is cleared here and set again by
        // onRetainCustomNonConfigurationInstance during a configuration change.
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /** Fills the track info dialog, or starts retrieving track info for the progress dialog. */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only while showingTrackInfo is set; the title falls back to
        // track_has_no_title, and each other section shows only when its text is non-empty.
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                // Set track title text.
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Set artist text.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream status and description all follow one pattern:
                // heading, divider line and text are either all visible or all gone.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Set album text.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Set year text.
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Set shoutcast text.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The stream section has text only when showTrackInfoDialog received metadata for
                // a live item.
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Set description of track. Set scroll position to saved value.
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id
                                .scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out the new
                            // text; scrolling earlier would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == 3) {
            // Dialog 3 only starts the lookup. Every callback closes dialog 3 and opens dialog 2,
            // or shows a toast when there is no item.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // Live items get stream metadata only when their URL differs from lastFailedUrl;
                // otherwise dialog 2 opens at once with empty metadata and no stream section.
                if (audioItem.trackType.isLive()) {
                    // Streams: retrieve stream metadata unless this URL failed last time.
                    if (isNewFailedUrl(audioItem.url)) {
                        pendingItem = audioItem;
                        LookupTask.FileCallback callback = new Audio170292_AudioFileCallback(this, audioItem);
                        LookupTask lookupTask = new LookupTask(callback);
                        // Stored in infoTask so cancelling dialog 3 or destroying the activity can
                        // cancel it.
                        infoTask = lookupTask;
                        lookupTask.execute(new String[]{ audioItem.url });
                    } else {
                        // Show info dialog now, without stream metadata.
                        showTrackInfoDialog(audioItem, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = audioItem;
                    InfoCallback callback = new Audio170292_TrackInfoListener(this, audioItem);

                    // Non-live items are read from the app's assets or from the network; asset
                    // paths get the playlist folder as a prefix when it is set, so url song.mp3 in
                    // folder music opens music/song.mp3.
                    if (audioItem.isAsset()) {
                        // Read the file from assets.
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String url = audioItem.url;
                            String folder = playlist.folder;
                            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If the asset cannot be opened, the dialog still appears, with the item's
                            // own title and description, after the task is dropped.
                            infoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio170292_TrackInfoApplier(this, audioItem));
                            }
                        }
                    } else {
                        // Read the file from the web.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{ audioItem.url });
                    }
                }
            } else if (uiHandler != null) {
                // No item to describe.
                uiHandler.post(new Audio170292_TrackInfoFailureNotifier(this));
            }
        }
    }

    /** Sets shuffle and repeat modes. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry for the stored shuffle mode; any mode other than SEQUENTIAL
        // checks On.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleSubmenu = shuffleMode.getSubMenu();
            if (shuffleSubmenu != null) {
                MenuItem item = null;
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    // Check "Shuffle: Off".
                    item = shuffleSubmenu.findItem(R.id.shuffle_mode_off);
                } else {
                    // Check "Shuffle: On".
                    item = shuffleSubmenu.findItem(R.id.shuffle_mode_on);
                }

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatSubmenu = repeatMode.getSubMenu();
            if (repeatSubmenu != null) {
                // Repeat entries map OFF, ONE_TRACK and ALL_TRACKS to their menu IDs, defaulting
                // to Off.
                RepeatMode mode = getRepeatMode();

                int menuId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF : {
                        menuId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        menuId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        // Use "off" as default
                        menuId = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem item = repeatSubmenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback for the result from requesting external storage permission.
     * If the permission was granted, sets ringtone, alarm, or notification sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request code is the ringtone type given to requestPermissions (1 ringtone, 2
        // notification, 3 alarm), and the track comes from pendingTrackIndex parked before asking;
        // other codes go to the base activity.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared after any result, granted or denied, including codes
        // handled by the base class.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /** If playlist is expandable, expands or reloads it. */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh on return: an expanded list is expanded again, and a
        // saved one is reloaded with a one-day max age; other statuses are left alone.
        if (playlistIsExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio170292_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload a saved playlist if it is older than a day.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /** Indicate that we are retaining the objects in this instance. */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept across a configuration change; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /** Stores the track info and UI state in the Bundle. */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a lookup is in flight, so onCreate can tell a
        // restart during a lookup from a plain one.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read and saved only while dialog 2 is showing; otherwise no
        // offset is stored and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /** 
     * Binds to the audio service, registers the receivers and refreshes the seek bar.
     **/
    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read again each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !serviceBindRequested) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again; BIND_AUTO_CREATE creates the service if needed, and the connection later
            // arrives in onServiceConnected.
            serviceBindRequested = true;
            Intent intent = new Intent("net.TaltaDex.LaguTembangKenangan80_90an.audio.action.START", null, this,
                                       AudioService.class);
            intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receiver for state changed intents.
        if (audioReceiver == null) {
            // Receivers live only while the screen is visible and are unregistered in onStop, so
            // broadcasts sent while stopped are missed and updateSeekBar at the end of onStart
            // catches up instead.
            IntentFilter filter = new IntentFilter("net.TaltaDex.LaguTembangKenangan80_90an.broadcast.STATE_CHANGED");
            filter.addAction("net.TaltaDex.LaguTembangKenangan80_90an.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.TaltaDex.LaguTembangKenangan80_90an.broadcast.POSITION_CHANGED");
            filter.addAction("net.TaltaDex.LaguTembangKenangan80_90an.broadcast.TRACK_CHANGED");
            filter.addAction("net.TaltaDex.LaguTembangKenangan80_90an.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        // FEATURE: Ringtone code. (BEGIN)
        // Register receiver for ringtone intents.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.TaltaDex.LaguTembangKenangan80_90an.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.TaltaDex.LaguTembangKenangan80_90an.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        // FEATURE: Ringtone code. (END)

        // Register receiver for playlist intents.
        if (playlistReceiver == null) {
            // Listens for every playlist manager outcome: loaded, not loaded, saved, expanded and
            // error.
            IntentFilter filter = new IntentFilter(
                    "net.TaltaDex.LaguTembangKenangan80_90an.Audio170292.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.TaltaDex.LaguTembangKenangan80_90an.Audio170292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.TaltaDex.LaguTembangKenangan80_90an.Audio170292.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.TaltaDex.LaguTembangKenangan80_90an.Audio170292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.TaltaDex.LaguTembangKenangan80_90an.Audio170292.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Show up-to-date state indicators.
        updateSeekBar();
    }

    /** Disconnects from audio service when activity stops. */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding for
        // this screen.
        if (playlistIsExpandable && !Audio170292_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel the cache sync task.
        if (cacheSyncTask != null) {
            // Cancelling stops the cache sync loop, which checks isCancelled before each item.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from audio service if bound or if a bind is still on its way.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            // Both flags reset so the next onStart binds again.
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unregister receiver from intents.
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // FEATURE: Ringtone code. (BEGIN)
        // Unregister receiver from ringtone intents.
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // FEATURE: Ringtone code. (END)

        // Unregister receiver from playlist intents.
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Drop cached views.
        trackTitleView = null;
        seekBar = null;
        // The spinner is removed and progressActive cleared with it, so a spinner reappears only
        // when a new refresh starts.
        hideRefreshProgress();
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
    protected void onToolbarSwatchReady(int vibrantColor, int primaryColor) {
        // Give the music controls the vibrant color, if there is one.
        if (vibrantColor != -1) {
            // Only a vibrant color other than -1 recolors the music controls background.
            toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // The swatch's primary color is passed on; a -1 there makes applyToolbarTheme fall back to
        // the toolbar theme.
        applyToolbarTheme(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** 
     * Checks whether the parent activity can be reached.
     *
     * @return True if the parent activity is reachable.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /** Returns true if the playlist is loaded and the service is playing it. */
    private boolean isPlayingThisPlaylist() {
        // True when the service holds a playlist with the same ID as this one, whether it is
        // playing, paused or stopped.
        return (audioService != null)
                && (playlist != null)
                && (playlist.hasSameId(audioService.getPlaylist()));
    }

    /** Handles the return from the write settings screen. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Request 50 returns from the write settings screen, where the user grants or denies,
            // so the result code is ignored and canWriteSettings is checked instead; a granted
            // permission resumes the parked request, which may still ask for storage permission.
            case 50: {
                // Check to see if permission was granted when the settings screen was closed.
                if (canWriteSettings()) {
                    if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                        setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    // Permission not granted.
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }

            default: {
                // Nothing to do
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /** Returns true if the system will allow this app to write settings. */
    private boolean canWriteSettings() {
        // From API 23 the answer comes from Settings.System.canWrite; below it there is no such
        // permission and the result stays true.
        boolean result = true;

        // Check to see if app has "modify system setting" permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                result = true;
            } else {
                // App does not have permission to write settings.
                result = false;
            }
        } else {
            // No such permission before API 23.
            result = true;
        }

        return result;
    }

    /** Returns true if the device can place or receive phone calls. */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on devices
        // without telephony, counts as none.
        return ((telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Keeps UI up to date if the service's playback state changes.
     *
     * This class receives all the Intents from the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service holds a playlist with this ID, so playback
            // of another playlist leaves these controls untouched.
            String action = intent.getAction();

            // If this playlist is not in the service, don't update the UI.
            if (!isPlayingThisPlaylist()) {
                // Do nothing
            } else {
                // Update the UI
                if ("net.TaltaDex.LaguTembangKenangan80_90an.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText =
                        intent.getStringExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.STATE");
                    intent.getIntExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.PLAYER_TYPE", 0);
                    PlaybackState state;
                    // The STATE extra must be a PlaybackState name; valueOf throws for a null or
                    // unknown name.
                    state = PlaybackState.valueOf(stateText);
                    switch (state) {
                        // Preparing shows the new title and the Pause button, stops the blink and
                        // resets the bar and time to 0:00 before the track starts.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true); //  Show Pause button
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }

                        // Paused shows Play and starts the blinking time label.
                        case Paused: {
                            updatePlayPauseButtons(false); //  Show Play button
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }

                        // Stopped looks the seek bar up again because onStop may have dropped it,
                        // resets bar and time to 0:00 and shows Play.
                        case Stopped: {
                            // Find seekbar if it's null.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);  // Set seek bar to start
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false); //  Show Play button
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clear the status text unless it is "no track".
                            if ((statusText != null)
                                    && !statusText.equals(getString(R.string.no_track))) {
                                // The title is blanked on stop unless it reads no_track, which
                                // stays visible.
                                setTrackTitle("");
                            }
                            break;
                        }

                        // Playing refreshes the seek bar, which also starts the one-second
                        // progress loop.
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true); //  Show Pause button
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }

                        default: {
                            // Nothing to do
                            break;
                        }
                    }

                    // Every state change redraws the list so rows can reflect the new playback
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.TaltaDex.LaguTembangKenangan80_90an.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are dropped while no seek bar is cached, as after onStop.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("net.TaltaDex.LaguTembangKenangan80_90an.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                            "net.TaltaDex.LaguTembangKenangan80_90an.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; a non-empty text is blanked when the service
                    // is stopped and the title does not already read no_track.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        // Set the title to "No Track".
                        nowPlayingText = getString(R.string.no_track);
                    } else if ((audioService != null)
                        && (audioService.getPlaybackState() == PlaybackState.Stopped)
                                && (statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                        // The service is stopped; clear the text.
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("net.TaltaDex.LaguTembangKenangan80_90an.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("net.TaltaDex.LaguTembangKenangan80_90an.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing message leaves the title
                    // unchanged.
                    String message = intent.getStringExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Receives the "ringtone set" and error Intents from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Handles ringtone broadcasts; currently nothing is done.
         *
         * @param context Context of the receiver.
         * @param intent Details of broadcast message received (broadcaster, action, etc.)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.TaltaDex.LaguTembangKenangan80_90an.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("net.TaltaDex.LaguTembangKenangan80_90an.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            } else {
                // Unrecognized intent action. Ignore it.
            }
        }
    }

    /**
     * Refreshes the UI whenever the playlist manager loads, expands or fails on the playlist.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
        /**
         * Refreshes the UI in response to playlist manager broadcasts.
         *
         * @param context Context of the receiver. Not used.
         * @param intent Details of broadcast message received (broadcaster, action, etc.)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist newPlaylist = null;
            RepeatMode repeatMode;
            ShuffleMode shuffleMode;
            boolean replaceServicePlaylist = false;

            if ("net.TaltaDex.LaguTembangKenangan80_90an.Audio170292.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field changes: the service takes the new list only
                // if it has none or holds the old list's ID.
                replaceServicePlaylist =
                    (audioService != null) 
                    && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().hasSameId(playlist));
                // The stored modes override whatever modes the loaded playlist carries.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newPlaylist = Audio170292_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist hands the list to a bound service while keeping the
                    // service's current track selected in it.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written straight back to this screen's file through the
                    // manager.
                    savePlaylist();

                    // Update the UI
                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistPosition = 0;
                    }
                    // The seek bar and blinker are refreshed against the new playlist's ID.
                    updateSeekBar();
                    if (audioService != null) {
                        if (!isPlayingThisPlaylist()) {
                            // Do nothing
                        } else {
                            // Update the UI
                            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("net.TaltaDex.LaguTembangKenangan80_90an.Audio170292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist; expand it instead.
                expandPlaylist();
            } else if ("net.TaltaDex.LaguTembangKenangan80_90an.Audio170292.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if
                    ("net.TaltaDex.LaguTembangKenangan80_90an.Audio170292.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded follows the loaded case but does not save here, since expandPlaylist
                // asked the manager to save after expanding, and it always ends the refresh
                // spinner, even when no playlist came back.
                replaceServicePlaylist =
                    (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     audioService.getPlaylist().hasSameId(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newPlaylist = Audio170292_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Update the UI
                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistPosition = 0;
                    }
                }

                hideRefreshProgress();
            } else if ("net.TaltaDex.LaguTembangKenangan80_90an.Audio170292.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra
                        ("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING needs
                    // action here, ending the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }

                        default: {
                            // Nothing to do
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the service's current track
     * selected in it when both playlists have the same ID.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens until the service is bound. A service playlist whose content differs
        // from the activity playlist and whose ID differs from the new list returns early and
        // leaves the service alone; with the same ID, the service's current track is found in the
        // new list and made current there.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isSameContent(playlist)) {
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is trusted only if its item is the track
                    // the service holds; otherwise the track is searched in the new list first as
                    // an item, then by URL, and -1 leaves the new list's selection unchanged.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == (-1))
                            || !AudioItem.areSameTrack(servicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        // Find the service's current track in the new playlist.
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            trackIndex = newPlaylist.indexOf(trackItem);
                            if (trackIndex == (-1)) {
                                trackIndex = newPlaylist.indexOfUrl(trackItem.url);
                            }
                        } else {
                            trackIndex = (-1);
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list copies the service's playback state, which savePlaylistState later
                // stores.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playlistPosition = 0;
        }
    }

    /**
     * Receiver for cache service Intents; does nothing yet.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Updates the caching indicators asynchronously.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * through it on a worker thread.
         */
        Audio170292 activity;

        @Override
        protected final Object doInBackground(Object[] paramsIgnored) {
            // Walks every playlist item and fixes cache records: completed records whose file is
            // gone are unmarked, queued remote items start downloading when auto download is on,
            // and PLAYING or STREAMING marks on items that are not current become STOPPED; changed
            // tells onPostExecute whether to redraw.
            boolean changed = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean willCacheAlways = CacheSettings.isCachingEnabled();
                boolean willCacheAutomatically = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Use an empty item if the service is not playing this playlist.
                    boolean playingThisPlaylist =
                        activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the playingThisPlaylist checks
                    // below already keep every row from being treated as current.
                    AudioItem currentItem = playingThisPlaylist
                            ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    // Update the status of cached items, if needed.
                    int numItems = activity.playlist.size();
                    int j = 0;
                    while ((j < numItems) && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                // If cache file was deleted outside of the cache service
                                // code, reset the "cached" status.
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.completed) {
                                    // A completed record counts as present only when caching is
                                    // enabled and the file exists, so with caching off every
                                    // completed record is unmarked on the next run.
                                    boolean isPresent = willCacheAlways
                                        && activity.isCacheFilePresent(url);
                                    if (!isPresent) {
                                        activity.cacheService.setCompleted(url, false);
                                        changed = true;
                                    }
                                }

                                // Start downloading queued remote files if automatic caching is on.
                                CacheState state = cacheItem.state;
                                // Only remote, non-live items are downloaded, and without asking
                                // for playback.
                                if (willCacheAutomatically && (state == CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.trackType.isLive()) {
                                        activity.cacheService.requestDownload(item.url,
                                                false, false);
                                    }
                                } else if ((state == CacheState.PLAYING)
                                        || (state == CacheState.STREAMING)) {
                                    // If items has a playback state but that state is not for
                                    // the current item, set state to Stopped.
                                    if (!playingThisPlaylist || !isCurrentItem) {
                                        activity.cacheService.setStatus(url, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; each of these marks changed, so
                            // a playing item redraws the list on every run.
                            if (playingThisPlaylist && isCurrentItem) {
                                // Set the playback state for the current item.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url,
                                                CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        j += 1;
                    } // end while j < numItems
                } else {
                    // Without a bound audio service only the missing-file check runs.
                    int numItems = activity.playlist.size();
                    int j = 0;
                    while ((j < numItems) && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.hasItem(url)) {
                                boolean completed = activity.cacheService.getItem(url).completed;

                                // If cache file was deleted outside of the cache service
                                // code, reset the "cached" status.
                                if (completed) {
                                    boolean isPresent = willCacheAlways
                                        && activity.isCacheFilePresent(url);
                                    if (!isPresent) {
                                        activity.cacheService.setCompleted(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        j += 1;
                    } // end while j < numItems
                }
            }
            
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
            // Nothing to do for now.
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The redraw is skipped when the task was cancelled, as onStop does.
            Boolean changed = (Boolean) result;

            if (!isCancelled()) {
                // If cache has changed, update UI.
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
    }

    /** Refreshes the playlist. */
    private void expandPlaylist() {
        // Builds a playlist carrying only the ID and modes also used in onCreate, hands it to the
        // manager to be filled from the four resource arrays, and asks it to save to this screen's
        // file afterwards; the result returns as a PLAYLIST_EXPANDED broadcast.
        Intent intent = new Intent("net.TaltaDex.LaguTembangKenangan80_90an.Audio170292.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio170292_PlaylistManager.class
        );

        // Record this playlist so playlist manager can expand it.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = PLAYLIST_ID + "playlist_643684_606214_170292";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Playlist newPlaylist = builder.build();
        // The manager's static current playlist is how the list reaches it; savePlaylist uses the
        // same slot.
        Audio170292_PlaylistManager.setCurrentPlaylist(newPlaylist);

        // Tell PlaylistManager information it needs to expand items in the playlist.
        intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio170292_track_files);
        intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio170292_track_titles);
        intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio170292_track_descriptions);
        intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio170292_track_types);
        intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.FILENAME",
                        "Audio170292_playlist.json");
        intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start this instance's progress indicator.
        showRefreshProgress();
    }

    /** Updates the playing track title. */
    private void setTrackTitle(String nowPlayingText) {
        // statusText keeps the last title so onSaveInstanceState can store it and the receivers
        // can compare it with no_track.
        statusText = nowPlayingText;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(nowPlayingText);
        }
    }

    /** Repopulate list view after new playlist is loaded. */
    void refreshList() {
        if (recyclerView != null) {
            // The adapter is created once with this activity as click and menu listener; later
            // calls only swap the playlist under it.
            if (recyclerView.getAdapter() == null) {
                // Create and link a playlist adapter if one did not previously exist.
                recyclerView.setAdapter(new
                        PlaylistAdapter(this, this, this, playlist, R.layout
                        .audio_list_row_audio170292));
            } else {
                // Already hooked up an adapter; change the playlist underneath the adapter.
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll back to the saved list position.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls to the first fully visible row saved by savePlaylistState, or to 0 when
                // nothing was saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Pending autoplay starts track 0 only if the service is preparing, or paused on a
            // playlist with another ID, and it is cleared either way.
            if (pendingAutoPlay && (playlist != null) && (audioService != null)) {
                // Start or select new track, depending on service state and newly
                // loaded playlist.
                boolean playlistMatches = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isPreparing()
                        || ((audioService.isPaused()) && !playlistMatches)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        } // End if list view was present
    }

    /** Returns the active repeat mode. */
    private RepeatMode getRepeatMode() {
        // The stored preference decides, defaulting to OFF when none is stored; the playlist, then
        // the service, then OFF are used only when no mode came from preferences.
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String repeatName = prefs.getString(REPEAT_MODE_PREF, RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatName);
        }

        if (repeatMode == null) {
            // Use activity playlist as backup. If no active playlist, use service playlist.
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                // Last resort: Use default value.
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /** Returns the active shuffle mode. */
    private ShuffleMode getShuffleMode() {
        // Mirrors getRepeatMode: the stored name decides, defaulting to SEQUENTIAL, with playlist,
        // service and SEQUENTIAL as fallbacks when no mode came from preferences.
        ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String shuffleName = prefs.getString(PLAYLIST_MODE_PREF,
                    ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(shuffleName);
        }

        if (shuffleMode == null) {
            // Use activity playlist as backup. If no active playlist, use service playlist.
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                // Last resort: Use default value.
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves list index, player state, and current track in activity preferences.
     */
    void savePlaylistState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
            // visible, as with an empty list, and 0 is saved instead.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        // Playback state by enum name and current index are saved with the list
                        // position in this activity's own preferences, a file separate from the
                        // one holding shuffle and repeat.
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Starts playing the selected track. */
    private void playTrack(int selectedIndex) {
        if (playlist != null) {
            // The index is selected first so the playlist handed to the service already points at
            // it; without an adapter item for the index nothing is sent.
            playlist.setCurrentIndex(selectedIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(selectedIndex) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playlistPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            // The index travels in the intent, and the service's play action picks the track from
            // it.
            intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.TRACK_INDEX", selectedIndex);
            startService(intent);

            // Drop the cached title view and refresh the seek bar.
            trackTitleView = null;
            // If the bind is not complete, the same intent is used to bind and the seek bar is
            // refreshed later by onServiceConnected; otherwise it is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Updates the seek bar slider if this playlist is playing.
     *
     * Disables the slider if the service is not playing this playlist.
     */
    private void updateSeekBar() {
        // Looked up on every call, replacing a reference onStop dropped.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is disabled whenever the service is unbound or holds a playlist with another
            // ID, so dragging cannot seek a track of another playlist.
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Max and progress both come from the service's duration and position, so a
                    // dragged progress value goes straight to seekTo.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        // Fills the title only when no title view is cached, as after playTrack or
                        // onStop drop it.
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Set the total audio time.
                    int audioTime = audioService.getDuration();
                    if (audioTime != -1) {
                        setTotalTimeText(TimeFormatter.format(audioTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // The once-per-second progressUpdater loop starts only while the service is
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000); // 1 second step
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Seek when the user drags the slider.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, 
                            boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } // End if active playlist

        } // End if seekBar widget exists
    }

    /** 
     * Shows the Refresh action progress indicator, or flags it to be
     * shown when the action is available in the Options menu.
     */
    private void showRefreshProgress() {
        // Without the Refresh menu item yet, the request is remembered in progressActive and
        // onCreateOptionsMenu shows the spinner once the menu exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /** Dismisses Refresh action progress indicator. */
    void hideRefreshProgress() {
        // Removes the spinner if the item exists and drops any remembered request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressActive = false;
    }

    /** Saves the playlist through the playlist manager. */
    private void savePlaylist() {
        // Hands the current playlist to the manager through the static slot and asks it to write
        // this screen's playlist file.
        Intent intent = new Intent("net.TaltaDex.LaguTembangKenangan80_90an.Audio170292.PlaylistManager.action.SAVE", null, this,
                Audio170292_PlaylistManager.class);
        intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.FILENAME", "Audio170292_playlist.json");
        Audio170292_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Updates the total time text. */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /** Updates the current time text. */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /** Converts a ringtone type integer to a localized string. */
    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        String result = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return result;
    }

    /**
     * Starts a SetRingtoneService to update ringtone, notification, or alarm sound.
     *
     * @param selectedIndex Index of the selected item.
     * @param ringtoneType TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM.
     */
    private void setRingtone(int selectedIndex, int ringtoneType) {
        // Make sure external storage is available to save ringtone file in.
        String state = Environment.getExternalStorageState();
        // Without mounted external storage the toast names the sound type the user chose and no
        // service is started.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String typeName = getRingtoneTypeName(ringtoneType);
            String message =
                getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            // An out-of-range index gives no item, which ends in the could-not-get-item toast.
            AudioItem itemToUse = (playlist.isValidIndex(selectedIndex))
                    ? playlist.getItem(selectedIndex)
                    : null;

            if (itemToUse != null) {
                if (itemToUse.trackType.isLive()) {
                    // Live streams cannot be used as ringtones.
                    String typeName = getRingtoneTypeName(ringtoneType);
                    String message =
                        getString(R.string.unable_to_set_live_stream, typeName);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else {
                    // Phone feature exists if the user wants to set ringtone.
                    boolean legalRequest = true;
                    boolean canCallOrText = hasPhoneService();
                    // Only the ringtone type needs a phone; notification and alarm sounds are
                    // allowed without one.
                    if (!canCallOrText && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        // Error cannot set ringtone on device without phone feature.
                        legalRequest = false;
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast
                                .LENGTH_LONG).show();
                    }

                    if (legalRequest) {
                        // The item, the playlist folder and the type go to SetRingtoneService,
                        // whose RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.SetRingtoneService.AUDIO_ITEM", itemToUse);
                        intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
}
