/*
 * Plays a playlist track by track, moving through Stopped, Preparing, Playing and Paused. load
 * releases any old MediaPlayer, builds a new one from an asset, a local file, the offline cache's
 * copy or the remote URI, and prepares it asynchronously; onPrepared starts it only if the state
 * is still Preparing, so a pause during preparation holds. At a track's end the playlist picks the
 * next track, and any playback error stops the service with an ERROR broadcast. Each state change
 * is copied into the playlist and broadcast.
 */
package com.melralin.ebiet.g.ade.mp3.ebietgade;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist a screen hands it with a MediaPlayer. Screens bind it (a ServiceBinder) and
 * send it the actions of get*Action() with startService; it reports every change in broadcasts.
 * Playback goes on after the screens unbind.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	private static final String PREFIX = "com.melralin.ebiet.g.ade.mp3.ebietgade.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

	/* Position (ms) the next prepared track starts at, while a resume is pending */
	public int startPosition;
	/**
	 * Set by screens through setResumePending; onPrepared seeks to startPosition only when both
	 * are set, then clears both, so they apply to one preparation.
	 */
	private boolean resumePending;

	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	/**
	 * True from onPrepared until releasePlayer; until then position and duration read -1 and
	 * seekTo does nothing.
	 */
	private boolean prepared;
	private boolean streaming;
	private AudioItem currentItem;

	/* The offline cache, asked for the local copy of a remote track */
	private AudioCacheService cacheService;
	/**
	 * cacheService stays null until the connection arrives, and getCachedPath then finds no copy,
	 * so a remote track loaded earlier streams.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Bound for the service's lifetime and unbound in onDestroy; BIND_AUTO_CREATE creates the
		// cache service if it is not running.
		bindService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		unbindService(cacheConnection);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action does nothing. NEXT and PREVIOUS need a playlist, and
		// a null track from it leaves playback as it is.
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action) && playlist != null) {
			load(playlist.next(Playlist.TrackAdvance.MANUAL));
		} else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
			load(playlist.previous());
		}
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist newPlaylist) {
		// The old playlist is marked Stopped so it no longer shows this service's state. The
		// player is not touched: the current track goes on even if the new playlist lacks it.
		if (playlist != null && playlist != newPlaylist) {
			playlist.playbackState = PlaybackState.Stopped;
		}
		playlist = newPlaylist;
		if (playlist != null) {
			playlist.playbackState = state;
		}
	}

	public void setResumePending(boolean pending) {
		resumePending = pending;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/* True while the track comes from its remote uri */
	public boolean isStreaming() {
		return player != null && streaming;
	}

	public boolean isTrackLoaded() {
		return player != null && prepared;
	}

	/* -1 while no track is loaded */
	public int getCurrentPosition() {
		return isTrackLoaded() ? player.getCurrentPosition() : -1;
	}

	/* -1 while no track is loaded */
	public int getDuration() {
		return isTrackLoaded() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (isTrackLoaded()) {
			player.seekTo(position);
			// onPrepared seeks through here after setting prepared, so a resume seek also
			// broadcasts POSITION_CHANGED.
			Intent intent = newBroadcast("POSITION_CHANGED");
			intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
			sendBroadcast(intent);
		}
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		if (currentItem != null && !TextUtils.isEmpty(currentItem.title)) {
			return currentItem.title;
		}
		return getString(R.string.no_track);
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	/*
	 * Plays the track at index (-1: the current track, or else the first). The loaded current
	 * track is resumed when paused and left alone while preparing or playing.
	 */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (index == -1) {
			index = playlist.getCurrentIndex();
		}
		// For example index 7 in a five-track playlist plays track 0, as does -1 when the playlist
		// has no valid current index.
		if (!playlist.isValidIndex(index)) {
			index = 0;
		}
		AudioItem item = playlist.getItem(index);
		// A live player means the state is Preparing, Playing or Paused. Paused and prepared
		// resumes at once; paused before preparation returns to Preparing so onPrepared starts it.
		if (player != null && playlist.isCurrentIndex(index) && AudioItem.areSame(item, currentItem)) {
			if (state == PlaybackState.Paused) {
				if (prepared) {
					player.start();
					setState(PlaybackState.Playing);
				} else {
					setState(PlaybackState.Preparing);
				}
			}
			return;
		}
		playlist.setCurrentIndex(index);
		load(item);
	}

	private void pause() {
		// While preparing there is nothing to pause on the player; Paused makes onPrepared skip
		// start.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		} else if (state == PlaybackState.Preparing) {
			// onPrepared leaves the track paused
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		// Screens still bound keep the service alive after stopSelf until they unbind.
		stopSelf();
	}

	/* Loads item (null: nothing to play, playback stays as it is) and plays it once prepared */
	private void load(AudioItem item) {
		if (item == null) {
			return;
		}
		// The old player is released before currentItem and the new player are set. Listeners get
		// STATE_CHANGED (Preparing, when it changes) before TRACK_CHANGED and the new text.
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		setState(PlaybackState.Preparing);
		sendBroadcast(newBroadcast("TRACK_CHANGED"));
		Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
		sendBroadcast(intent);
		try {
			setDataSource(item);
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
			// Only failures up to prepareAsync land here; later playback errors arrive through
			// onError.
			fail();
		}
	}

	/* A bundled asset, a local or cached file, else the remote uri */
	private void setDataSource(AudioItem item) throws IOException {
		if (item.isAsset()) {
			// The asset is opened as the playlist folder plus the track name, e.g. folder "music"
			// and uri "a.mp3" give "music/a.mp3"; the descriptor is closed even when setDataSource
			// throws.
			AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
			try {
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			} finally {
				afd.close();
			}
		} else if (item.uri.startsWith("/")) {
			player.setDataSource(item.uri);
		} else if (item.uri.startsWith("file:")) {
			player.setDataSource(Uri.parse(item.uri).getPath());
		} else if (getCachedPath(item.uri) != null) {
			player.setDataSource(getCachedPath(item.uri));
		} else {
			// Only this branch sets streaming; releasePlayer clears it for the next track.
			streaming = true;
			player.setDataSource(item.uri);
		}
	}

	/* The offline cache's copy of uri, or null */
	private String getCachedPath(String uri) {
		String path = (cacheService != null) ? cacheService.getItemPath(uri) : "";
		// An empty path, or one whose file is gone, yields null, so the track plays from its
		// remote URI.
		return (path.length() > 0 && new File(path).exists()) ? path : null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		if (resumePending && startPosition > 0) {
			seekTo(startPosition);
		}
		// Both fields are cleared even when no seek happened, so a stale position can't apply to a
		// later track.
		resumePending = false;
		startPosition = 0;
		if (state == PlaybackState.Preparing) {
			mp.start();
			setState(PlaybackState.Playing);
		}
	}

	/* At a track's end, the repeat mode chooses the next track; none left stops */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// AUTOMATIC lets the playlist apply its repeat mode; when it returns null, stop releases
		// the player and stops the service.
		AudioItem next = (playlist != null) ? playlist.next(Playlist.TrackAdvance.AUTOMATIC) : null;
		if (next != null) {
			load(next);
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	/* The current track can't play: stop, then report it (the Stopped handlers clear the text) */
	private void fail() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		// currentItem is set by load before any path that reaches here; a track without a title is
		// named by its URI.
		String name = TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
		Intent intent = newBroadcast("ERROR");
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play, name));
		sendBroadcast(intent);
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// Reset even without a player, so isTrackLoaded and isStreaming read false after any
		// release.
		prepared = false;
		streaming = false;
	}

	private void setState(PlaybackState newState) {
		// A repeated state, such as a second pause, neither touches the playlist nor broadcasts.
		if (state != newState) {
			state = newState;
			if (playlist != null) {
				playlist.playbackState = newState;
			}
			Intent intent = newBroadcast("STATE_CHANGED");
			intent.putExtra(PREFIX + "extra.STATE", newState.name());
			sendBroadcast(intent);
		}
	}

	private Intent newBroadcast(String name) {
		// For example "STATE_CHANGED" becomes PREFIX + "broadcast.STATE_CHANGED", in the default
		// category.
		Intent intent = new Intent(PREFIX + "broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
