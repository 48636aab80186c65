/*
 * Runs playlist work on a background queue: loading a saved playlist file and checking its age,
 * expanding the current playlist from string-array resources, and saving it back to a file.
 * Requests arrive as intents with ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE or ACTION_CANCEL.
 * onHandleIntent handles them one at a time on the worker thread, while onStartCommand acts on
 * cancel requests at once on the main thread and flags the running loader or expander. Each step
 * writes a PlaylistStatus both to a field and to shared preferences, so other components can poll
 * it through readStatus and the is-helpers. Results and failures go out as broadcasts carrying the
 * status, file name or playlist id, and a loaded or expanded playlist becomes the static current
 * playlist that SAVE and EXPAND read.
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

/**
 * IntentService queues start intents and calls onHandleIntent for each on a single worker thread,
 * so LOAD, EXPAND and SAVE do not overlap within one instance; the volatile fields below are
 * shared with the main thread, where onStartCommand and onDestroy run.
 */
public class Audio170289_PlaylistManager extends IntentService {

    /**
     * Preferences file holding the last status name under PREFS_STATUS; unlike mStatus, it
     * outlives the service instance.
     */
    private static final String PREFS_NAME = "net.TaltaDex.LaguTembangKenangan80_90an.Audio170289.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    private static final String ACTION_LOAD = "net.TaltaDex.LaguTembangKenangan80_90an.Audio170289.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.TaltaDex.LaguTembangKenangan80_90an.Audio170289.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.TaltaDex.LaguTembangKenangan80_90an.Audio170289.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.TaltaDex.LaguTembangKenangan80_90an.Audio170289.PlaylistManager.action.CANCEL";

    private static final String ACTION_BROADCAST_ERROR = "net.TaltaDex.LaguTembangKenangan80_90an.Audio170289.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "net.TaltaDex.LaguTembangKenangan80_90an.Audio170289.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "net.TaltaDex.LaguTembangKenangan80_90an.Audio170289.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "net.TaltaDex.LaguTembangKenangan80_90an.Audio170289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "net.TaltaDex.LaguTembangKenangan80_90an.Audio170289.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_STATUS = "net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // One day
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    /**
     * Static, so the playlist from a load or expand outlives the service instance that produced
     * it; later SAVE and EXPAND requests, and package code using getCurrentPlaylist, work on it.
     */
    private static Playlist sCurrentPlaylist = null;

    /**
     * In-memory copy of the last status written by setStatus, read by onDestroy and by the
     * broadcasts.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    /**
     * Loader or saver of the request in progress; onStartCommand and onDestroy mark it CANCELLED
     * from the main thread, and the worker checks isCancelled after the load returns.
     */
    private volatile Playlist.PlaylistFile mPlaylistFile = null;
    private volatile Playlist.PlaylistExpander mExpander = null;
    /**
     * Set by a cancel intent and not cleared by this class, so a queued LOAD or EXPAND that
     * reaches its cancel check is reported as cancelled for the rest of this instance.
     */
    private volatile boolean mCancelled = false;

    public Audio170289_PlaylistManager() {
        super("Audio170289_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        sCurrentPlaylist = playlist;
    }
    /**
     * Reads preferences rather than mStatus, so any component holding a context can ask even when
     * no service instance exists; with nothing stored it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = ctxWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(pref.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * commit writes synchronously, so a readStatus call made right after this returns already sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    /**
     * EXPANDING counts here because an EXPAND request with EXTRA_SAVE_AFTER_EXPANDING ends by
     * saving.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the playlist only when the read finished and the data is fresh enough. If the read
     * was cancelled, the status is left unchanged.
     */
    private Playlist loadPlaylist(String fileName, long maxDataAge) {
        Playlist playlist = null;

        mPlaylistFile = new Playlist.PlaylistFile();
        if (mPlaylistFile != null) {
            try {
                // Taken before the load so the time spent reading the file does not add to the
                // measured age.
                long before = System.currentTimeMillis();
                mPlaylistFile.load(this, fileName);
                if (!(mPlaylistFile.isCancelled() || mPlaylistFile.hasFailed())) {
                    // Example: before 1,000,000,000 and timestamp 999,000,000 give an age of
                    // 1,000,000, within the default 86,400,000, so FRESH; a timestamp later than
                    // before gives a negative age and is treated as STALE.
                    long age = before - mPlaylistFile.timestamp;
                    // A non-positive maximum age accepts data of any age
                    if (maxDataAge <= 0 || !(age < 0 || age > maxDataAge)) {
                        playlist = mPlaylistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (mPlaylistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // This catch must come before the IOException catch; FileNotFoundException is a
                // subclass, so it would otherwise be unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, a null or empty name, or an IOException each fall through to
        // ERROR_SAVING and an error broadcast; only a completed save returns early with the SAVED
        // broadcast.
        if (playlist != null && fileName != null && ! "".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            mPlaylistFile = new Playlist.PlaylistFile(playlist);
            if (mPlaylistFile == null) {
                return;
            }
            try {
                mPlaylistFile.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Runs on the main thread when the service stops. A file being saved is left alone, while
        // a loader still running or pending is marked CANCELLED and a live expander is cancelled.
        if (mStatus != PlaylistStatus.SAVING && mPlaylistFile != null &&
            (mPlaylistFile.isRunning() || mPlaylistFile.isPending())) {
            mPlaylistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (mExpander != null && (mExpander.isRunning() || mExpander.isPending()))
            mExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is acted on here because onStartCommand runs on the main thread at once,
            // while onHandleIntent would only see it after the current request finishes; stopSelf
            // then leads to onDestroy.
            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;
                if (mPlaylistFile != null)
                    mPlaylistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                if (mExpander != null)
                    mExpander.cancel();
                stopSelf();
            }
        }
        // Every intent, cancel included, is still handed to IntentService to be queued; a queued
        // cancel does nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxDataAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);

                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxDataAge);
                    // Cancellation is checked before the result, so a playlist read while a cancel
                    // arrived is dropped and reported through the error broadcast with
                    // CANCELLED_LOADING.
                    if ((mCancelled) || (mPlaylistFile != null && mPlaylistFile.isCancelled()) ||
                        (mExpander != null && mExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status stays FRESH from loadPlaylist; the playlist is made
                            // current before the broadcast goes out, so receivers can fetch it
                            // through getCurrentPlaylist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean save = false;
                // Read once into a local so the whole request works on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                Playlist current = sCurrentPlaylist;
                if (current != null) {
                    String playlistId = current.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only by the boolean extra; an empty name turns it off
                    // here, and a missing name is left to savePlaylist, which answers with
                    // ERROR_SAVING.
                    if (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        save = true;
                    }
                    Playlist playlist = null;
                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is seeded with the current playlist's id, title and the
                            // metadata copied below, while its tracks come from the four string
                            // arrays passed to expand.
                            mExpander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (mExpander != null) {
                                String[] filePaths = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descrResId);
                                String[] trackTypesStr = resources.getStringArray(trackResId);
                                mExpander.author = current.author;
                                mExpander.image = current.image;
                                mExpander.info = current.info;
                                mExpander.category = current.category;
                                playlist = mExpander.expand(filePaths,
                                    titles, descriptions, trackTypesStr).build();
                            }
                        }
                    }
                    // playlistId was captured before expanding, so error broadcasts name the
                    // playlist that was asked for.
                    if (mExpander != null && mExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then SAVED or ERROR_SAVING, each with its own broadcast.
                        if (save) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; with none, savePlaylist answers
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sCurrentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * EXTRA_STATUS is taken from mStatus at send time, so callers must set the failure status
     * first; the file name and playlist id are added only when given.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
        if (fileName != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastIntent);
    }

}
