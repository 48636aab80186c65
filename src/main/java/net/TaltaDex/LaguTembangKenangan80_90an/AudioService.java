/*
 * Runs one MediaPlayer at a time for the current track of the playlist it was given. Screens bind
 * through ServiceBinder, hand over a playlist with setPlaylist, then send intents that
 * onStartCommand maps to playCurrent, resume, pause or stop. playCurrent releases the old player,
 * opens the track from assets or by address and prepares it asynchronously. onPrepared starts
 * playback, onCompletion asks the playlist to advance, and onError stops with an error broadcast.
 * Every change goes through setState, which mirrors it into the playlist and broadcasts it.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it, in the background, and tells the screens what it does
 * through broadcasts. Screens bind to it for its state and send it PLAY, PAUSE, STOP, NEXT and
 * PREV as intents.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Stopped until a track is opened, Preparing between prepareAsync and onPrepared, then Playing
	 * or Paused.
	 */
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String PREFIX = "net.TaltaDex.LaguTembangKenangan80_90an";
	static final String ACTION_START = PREFIX + ".audio.action.START";
	static final String ACTION_PLAY = PREFIX + ".audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + ".audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + ".audio.action.STOP";
	static final String ACTION_NEXT = PREFIX + ".audio.action.NEXT";
	static final String ACTION_PREV = PREFIX + ".audio.action.PREV";

	static final String BROADCAST_STATE_CHANGED = PREFIX + ".broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + ".broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + ".broadcast.TRACK_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";

	/**
	 * In a PLAY request, the track to play; in broadcasts, the playlist's current index.
	 */
	static final String EXTRA_TRACK_INDEX = PREFIX + ".extra.TRACK_INDEX";
	/**
	 * setState always puts 0 here.
	 */
	static final String EXTRA_PLAYER_TYPE = PREFIX + ".extra.PLAYER_TYPE";
	static final String EXTRA_STATE = PREFIX + ".extra.STATE";
	static final String EXTRA_CURRENT_ITEM = PREFIX + ".extra.CURRENT_ITEM";
	static final String EXTRA_SEEK_POSITION = PREFIX + ".extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + ".extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + ".extra.ERROR_MESSAGE";

	/** The track a START request plays when autoplay is on. */
	int playlistPosition;
	private boolean autoPlay;
	private Playlist playlist;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private MediaPlayer player;
	/**
	 * Set only when a track is opened. stop and release keep it, so hasTrack also checks the
	 * state.
	 */
	private AudioItem currentItem;
	/** The playlist currentItem was played from. */
	private Playlist currentPlaylist;
	/**
	 * Volatile, so a read from another thread sees the latest write.
	 */
	private volatile PlaybackState playbackState = PlaybackState.Stopped;

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this service.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent matches no action and does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_START.equals(action)) {
			// START does nothing unless autoplay is on and playlistPosition lies inside the
			// playlist.
			if (autoPlay && playlist != null && playlist.isValidIndex(playlistPosition)) {
				playlist.setCurrentIndex(playlistPosition);
				playCurrent();
			}
		} else if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			// Playback resumes rather than restarts only when paused on a playlist with the same
			// id, and either no index was given or the index is the current one holding the same
			// track. Paused on track 2, PLAY with index 2 resumes, while index 3 opens track 3
			// anew.
			if (playlist != null && playbackState == PlaybackState.Paused && playlist.hasSameId(currentPlaylist)
					&& (index == -1 || (playlist.isCurrentIndex(index) && playlist.getItem(index).isSameTrack(currentItem)))) {
				resume();
			} else if (playlist != null) {
				playlist.setCurrentIndex(index);
				playCurrent();
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			// NEXT acts only when advance reports a next track; otherwise the current player goes
			// on untouched.
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				playCurrent();
			}
		} else if (ACTION_PREV.equals(action)) {
			if (playlist != null) {
				// PREV reopens whatever track previous() leaves current, without checking any
				// result.
				playlist.previous();
				playCurrent();
			}
		}
		// Not sticky: if the process is killed, the service is not restarted with a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// The native player is freed, and the state is reset without a broadcast.
		releasePlayer();
		playbackState = PlaybackState.Stopped;
		super.onDestroy();
	}

	String getPlayAction() {
		return ACTION_PLAY;
	}

	String getPauseAction() {
		return ACTION_PAUSE;
	}

	String getStopAction() {
		return ACTION_STOP;
	}

	String getNextAction() {
		return ACTION_NEXT;
	}

	String getPrevAction() {
		return ACTION_PREV;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Takes the playlist to play from now on, with its own repeat mode; a track already playing
	 * goes on until the next request.
	 */
	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			// Copies the service's state into the new playlist so the two agree before the next
			// setState.
			playlist.playbackState = playbackState;
		}
	}

	/** With autoplay on, a START request plays the track at playlistPosition. */
	void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	void setRepeatMode(Playlist.RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	Playlist.RepeatMode getRepeatMode() {
		// Prefers the playlist's own mode, so a playlist set after setRepeatMode keeps its own
		// mode rather than the service's.
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	PlaybackState getPlaybackState() {
		return playbackState;
	}

	boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	boolean isPreparing() {
		return playbackState == PlaybackState.Preparing;
	}

	/** True while the current track is a live stream. */
	boolean isStreaming() {
		return currentItem != null && currentItem.trackType.isLive();
	}

	boolean hasTrack() {
		return currentItem != null && playbackState != PlaybackState.Stopped;
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	String getTrackTitle() {
		return currentItem != null ? currentItem.title : getString(R.string.no_track);
	}

	/** Position in milliseconds, or -1 before the track is ready. */
	int getPosition() {
		// Queried only while Playing or Paused, since a MediaPlayer that has not finished
		// preparing is not in a state to report it.
		return isReady() ? player.getCurrentPosition() : -1;
	}

	/** Length in milliseconds, or -1 before the track is ready. */
	int getDuration() {
		return isReady() ? player.getDuration() : -1;
	}

	void seekTo(int millis) {
		if (isReady()) {
			// The broadcast carries the requested position, not one read back from the player.
			player.seekTo(millis);
			Intent intent = broadcastIntent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, millis);
			sendBroadcast(intent);
		}
	}

	private boolean isReady() {
		return player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused);
	}

	private void playCurrent() {
		AudioItem item = playlist.getCurrentItem();
		// The old player is released first, so a null current item ends in Stopped with no player
		// left.
		releasePlayer();
		if (item == null) {
			setState(PlaybackState.Stopped);
			return;
		}
		// Set before opening, so the failure message and onPrepared both refer to this track.
		currentItem = item;
		currentPlaylist = playlist;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Asset addresses are relative to the playlist's folder when it has one: folder
				// "music" and url "a.mp3" open "music/a.mp3".
				String path = playlist.folder != null && playlist.folder.length() > 0
						? playlist.folder + "/" + item.url : item.url;
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				try {
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				} finally {
					// Closed even when setDataSource throws.
					descriptor.close();
				}
			} else {
				player.setDataSource(item.url);
			}
			// TRACK_CHANGED goes out before the state turns Preparing, so receivers learn the new
			// item first.
			sendBroadcast(broadcastIntent(BROADCAST_TRACK_CHANGED));
			setState(PlaybackState.Preparing);
			// Returns at once; onPrepared or onError follows later.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// RuntimeException is caught too, so a bad address ends in an ERROR broadcast rather
			// than a crash.
			fail(item);
		}
	}

	private void resume() {
		// Reached only from PLAY while Paused, which pause sets only on a live, started player.
		player.start();
		setState(PlaybackState.Playing);
	}

	private void pause() {
		// A pause while Preparing or Stopped is ignored.
		if (playbackState == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void fail(AudioItem item) {
		releasePlayer();
		setState(PlaybackState.Stopped);
		Intent intent = broadcastIntent(BROADCAST_ERROR);
		// The message names the failing track's title.
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, item.title));
		sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Playback starts as soon as preparing ends; no separate play request is awaited.
		mediaPlayer.start();
		setState(PlaybackState.Playing);
		Intent intent = broadcastIntent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, currentItem.title);
		sendBroadcast(intent);
	}

	/** Follows the repeat mode: ONE_TRACK plays the track again, ALL_TRACKS wraps, OFF stops. */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// When advance returns false, the finished track's player is released rather than left at
		// its end.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			playCurrent();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail(currentItem);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void setState(PlaybackState state) {
		playbackState = state;
		if (playlist != null) {
			// Keeps the playlist's copy in step with the service, as setPlaylist first set it.
			playlist.playbackState = state;
		}
		Intent intent = broadcastIntent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, 0);
		sendBroadcast(intent);
	}

	private Intent broadcastIntent(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Before the first track this extra is null.
		intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
		if (playlist != null) {
			// The index is left out when there is no playlist, so receivers need a default when
			// reading it.
			intent.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
		}
		return intent;
	}
}
