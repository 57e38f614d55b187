/*
 * Runs one audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * controls playback by sending Intents to a bound AudioService while a bound AudioCacheService
 * tracks downloads. Playlist contents come either straight from resource arrays or, when the list
 * is expandable, from a separate playlist manager service that loads, expands and saves a JSON
 * file and reports back through broadcasts. Registered receivers carry service state into the seek
 * bar, time texts, play and pause buttons and title text, and a background CacheSyncTask
 * reconciles cache records with the playlist once the cache service connects. Bindings and
 * receivers are set up in onStart; onStop releases the player binding and the receivers but not
 * the cache binding. Shuffle and repeat modes persist in shared preferences and are mirrored onto
 * both the local and the service copies of the playlist.
 */
package com.melralin.ebiet.g.ade.mp3.ebietgade;

import android.Manifest;
import android.app.AlertDialog;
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

/**
 * The activity is the click listener for its own transport buttons and the item-click and
 * context-menu listener for playlist rows; refreshPlaylistView passes it three times to the
 * PlaylistAdapter constructor.
 */
public class Audio324826 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/** Creates a new instance of Audio324826.AudioCacheServiceReceiver */
		public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Broadcast receiver for receiving state change messages from the audio
	// service
	public class AudioServiceReceiver extends BroadcastReceiver {

		/** Creates a new instance of AudioServiceReceiver */
		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Dispatches on the action string, and each branch reads only its own extras; an
			// action outside the five handled ones passes every test and changes nothing.
			String action = intent.getAction();

			/*
			 * Only the active playlist is updated from playback broadcasts
			 */
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.melralin.ebiet.g.ade.mp3.ebietgade.broadcast.STATE_CHANGED".equals(action)) {
				/*
				 * Handle change in playback state
				 */
				String stateName = intent
						.getStringExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.STATE");
				intent.getIntExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.PLAYER_TYPE",
						0);

				// The state travels as an enum constant name, so valueOf throws
				// IllegalArgumentException for an unknown name and NullPointerException if the
				// extra is missing; the service must always send this extra with STATE_CHANGED.
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateName);
				switch (state) {
				case Stopped:
					// onStop sets seekBar to null, so it is looked up again before being reset to
					// zero.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00"); // default value, no elapsed
												// time available with playback
												// stopped
					updateControlButtons(false);
					// The blinker toggles the elapsed-time view between visible and invisible
					// while paused; stopping it alone could leave the view hidden mid-blink, so
					// visibility is forced back on.
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					/*
					 * Clear any status text other than "no track"
					 */
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						// Only text other than the no-track string is blanked, so a "no track"
						// message stays while stopped and an earlier title or error message is
						// cleared.
						setTrackTitleText("");
					}
					break;
				// The title comes from the service's now-playing text as soon as a track starts
				// loading; because this receiver only gets this far for this playlist, passing
				// true always shows Pause here.
				case Preparing:
					if (audioService != null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					updateControlButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// refreshPlaybackControls sets the seek bar range from the track duration and
				// starts the once-a-second progressUpdater, which keeps rescheduling itself only
				// while the service reports playing.
				case Playing:
					refreshPlaybackControls();
					updateControlButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				// Paused is the only state that starts the elapsed-time blink; the other three
				// stop it and make the view visible.
				case Paused:
					updateControlButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				}
				// Every row is rebound after any state change; recyclerView is assigned in
				// onCreate, before onStart registers this receiver.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.melralin.ebiet.g.ade.mp3.ebietgade.broadcast.POSITION_CHANGED".equals(action)) {
				/*
				 * Handle seekbar update broadcast
				 */
				if (seekBar != null) {
					// The position uses the same units as the seek bar maximum set from
					// getDuration and is formatted by TimeFormatter; a missing extra reads as 0
					// and shows 0:00.
					int position = intent.getIntExtra(
							"com.melralin.ebiet.g.ade.mp3.ebietgade.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.melralin.ebiet.g.ade.mp3.ebietgade.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				/*
				 * Handle change in "now playing" text
				 */
				String nowPlaying = intent
						.getStringExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.NOW_PLAYING_TEXT");
				// Empty or absent text shows the no-track string. Otherwise, while the service is
				// stopped and statusText holds anything but no-track, the incoming text is
				// replaced with an empty string before it is applied.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					/*
					 * Keep descriptive status text shown while stopped
					 */
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitleText(nowPlaying);
			} else if ("com.melralin.ebiet.g.ade.mp3.ebietgade.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update on a track change
			} else if ("com.melralin.ebiet.g.ade.mp3.ebietgade.broadcast.ERROR".equals(action)) {
				/*
				 * Handle playback error broadcast
				 */
				String errorMessage = intent
						.getStringExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.ERROR_MESSAGE");
				// An error broadcast without a message leaves the title as it was.
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	/*
	 * Broadcast receiver for receiving status updates for the current playlist
	 * from the playlist manager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Creates a new instance of Audio324826.PlaylistManagerReceiver
		 */
		public PlaylistManagerReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Unlike AudioServiceReceiver, this receiver acts whether or not the service is
			// playing this playlist, because it delivers the list itself.
			String action = intent.getAction();

			if ("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324826.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				/*
				 * Existing saved playlist was found; load and display
				 */
				boolean playbackInProgress = !(audioService == null || (audioService
						.getPlaylist() != null && !audioService
						.getPlaylist().isSameAs(playlist)));
				// playbackInProgress is computed before playlist is replaced: it is false with no
				// service, true when the service has no playlist or one that isSameAs the old
				// local list, and false when the service holds an unrelated list.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				// The manager hands its result over through a static slot, not through the intent;
				// a null there means nothing to show and the broadcast has no effect.
				Playlist loadedPlaylist = Audio324826_PlaylistManager
						.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Modes saved in preferences override whatever the loaded file carried, so the
					// user's latest shuffle and repeat choices survive a reload.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncWithServicePlaylist reads the playlist field, which already holds the
					// loaded list at this point, and finishes by giving that list to the service
					// when one is bound.
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					// The loaded list is saved back through the manager here; the expanded branch
					// below does not save, because expandPlaylist already asks the manager to save
					// after expanding.
					savePlaylistFile();
					// The list is installed again with a zero start position only when the service
					// had no playlist or was holding the old local one.
					if (playbackInProgress) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackControls();
					// After a reload, a paused service playing this list gets the blinking elapsed
					// time, as a Paused state broadcast would give it.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				/*
				 * No saved playlist was found; start expansion
				 */
				expandPlaylist();
			} else if ("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324826.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing to update once the playlist has been saved
			} else if ("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324826.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				/*
				 * Expansion completed, new list of songs is available; load and
				 * display
				 */
				boolean playbackInProgress = !(audioService == null || (audioService
						.getPlaylist() != null && !audioService
						.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio324826_PlaylistManager
						.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					if (playbackInProgress) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The toolbar spin started by expandPlaylist stops here even when no playlist was
				// delivered.
				stopRefreshSpin();
			} else if ("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324826.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				/*
				 * Handle playlist error broadcast
				 */
				String statusName = intent
						.getStringExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.STATUS");
				// A missing status is ignored and an unknown name makes valueOf throw; only an
				// expansion error stops the spin, since the spin marks an expansion in progress.
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusName);
					switch (status) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshSpin();
						break;
					}
				}
			}
		}
	}

	/*
	 * Broadcast receiver for receiving status updates for events from
	 * SetRingtoneService
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		/** Creates a new instance of SetRingtoneReceiver */
		public SetRingtoneReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.melralin.ebiet.g.ade.mp3.ebietgade.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.melralin.ebiet.g.ade.mp3.ebietgade.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Runs on a background thread after each cache-service connection, walking every playlist item
	 * to reconcile AudioCacheService records with files on disk and with what the AudioService is
	 * playing. It reads the activity through owner, which must be set before execute, and returns
	 * whether any record changed so onPostExecute can rebind the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		// UI reference

		Audio324826 owner;

		// Task implementation

		@Override
		protected Object doInBackground(Object[] parms) {
			// redraw stays false unless a cache record is changed, so an already consistent cache
			// costs no adapter refresh.
			boolean redraw = false;
			// With no playlist or no bound cache service there is nothing to compare and the task
			// returns false.
			if (owner.playlist != null
					&& owner.cacheService != null) {
				boolean cacheEnabled = CachePolicy.isCacheEnabled();
				boolean downloadAll = CachePolicy.isDownloadAllEnabled();
				if (owner.audioService != null) {
					// If current playlist is in AudioService, get currently
					// playing item in it; otherwise use the empty item
					boolean thisListPlaying = owner.playlist
							.isSameAs(owner.audioService.getPlaylist());
					AudioItem playingItem = thisListPlaying ? owner.audioService
							.getCurrentItem() : AudioItem.empty();
					int itemCount = owner.playlist.size();
					// isCancelled is checked on every iteration so the cancel(true) from onStop
					// ends the walk early; items already processed keep their changes.
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							boolean thisItemPlaying = item.matches(playingItem);
							if (owner.cacheService.hasItem(itemUri)) {
								CacheItem cacheItem = owner.cacheService
										.getItem(itemUri);
								/*
								 * Drop cache info for downloads whose file
								 * can't be used any more
								 */
								if (cacheItem.downloaded
										&& !(cacheEnabled && owner
												.isCachedFilePresent(itemUri))) {
									// A record marked downloaded is reset when caching is off or
									// its file is gone; for example, cache on with the file
									// deleted gives !(true && false), which is true, so the flag
									// is cleared.
									owner.cacheService
											.setItemDownloaded(itemUri, false);
									redraw = true;
								}

								/*
								 * Make sure cache status matches position in
								 * playlist. May no longer match because of
								 * selection changes or playlist changes.
								 */
								CacheItem.ItemStatus status = cacheItem.status;
								// With download-all on, a still-QUEUED cacheable non-stream item
								// is sent to download again with the same arguments as the
								// cache-without-playing context command.
								if (downloadAll
										&& status == CacheItem.ItemStatus.QUEUED) {
									if (item.isCacheable()
											&& !item.type.isStream()) {
										owner.cacheService.download(
												item.uri, false, false);
									}
								} else if ((status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING)
										&& (!thisListPlaying || !thisItemPlaying)) {
									/*
									 * An item that isn't the current item of
									 * the playing list can't be playing.
									 */
									owner.cacheService.setItemStatus(
											itemUri, CacheItem.ItemStatus.STOPPED);
									redraw = true;
								}
							}
							// The item this list is playing gets PLAYING, STREAMING or PAUSED
							// according to the service, whatever its earlier record said; a
							// service that is neither playing nor paused leaves the status as it
							// is.
							if (thisListPlaying && thisItemPlaying) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService
												.setItemStatus(
														itemUri,
														CacheItem.ItemStatus.STREAMING);
									} else {
										owner.cacheService
												.setItemStatus(
														itemUri,
														CacheItem.ItemStatus.PLAYING);
									}
									redraw = true;
								} else if (owner.audioService.isPaused()) {
									owner.cacheService
											.setItemStatus(
													itemUri,
													CacheItem.ItemStatus.PAUSED);
									redraw = true;
								}
							}
						}
					}
				} else {
					/*
					 * No AudioService present; just check for unusable cache
					 * files
					 */
					int itemCount = owner.playlist.size();
					// Without the player only the downloaded-file check from the branch above
					// runs, and play statuses are left alone.
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							if (owner.cacheService.hasItem(itemUri)
									&& owner.cacheService.getItem(itemUri).downloaded
									&& !(cacheEnabled && owner
											.isCachedFilePresent(itemUri))) {
								owner.cacheService
										.setItemDownloaded(itemUri, false);
								redraw = true;
							}
						}
					}
				}
			}

			// The boolean is boxed because the raw AsyncTask returns Object; onPostExecute casts
			// it back to Boolean.
			return redraw;
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(Object result) {
			// The cast relies on doInBackground returning a Boolean on every path, which it does.
			Boolean redraw = (Boolean) result;
			if (!isCancelled()) {
				// recyclerView is set in onCreate and its adapter exists only once
				// refreshPlaylistView has run, so both are checked before rebinding.
				if (redraw && owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * IDs for the managed dialogs: showing GETTING_TRACK_INFO makes onPrepareDialog start the
	 * fetch, and the fetch result later opens TRACK_INFO.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Used as expander.path both for the list built from resources in onCreate and for the list
	 * handed to the manager in expandPlaylist.
	 */
	private static final String PLAYLIST_ID = "Audio324826/playlist_794845_495624_324826";
	/**
	 * PLAYLIST_FILE_NAME is the file the playlist manager loads and saves; CACHE_FILE is given to
	 * the cache service each time it connects.
	 */
	private static final String PLAYLIST_FILE_NAME = "Audio324826_playlist.json";
	private static final String CACHE_FILE = "Audio324826_cache.dat";
	/**
	 * Keys for the shuffle and repeat modes in the app-wide preferences from getAppPreferences,
	 * stored as enum names; list position and current track go to the activity's own
	 * getPreferences file instead.
	 */
	private static final String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";

	/*
	 * Activity instance helper
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	private static boolean firstRun = true;

	/*
	 * Toolbar color set when toolbar is created
	 */
	private int toolbarColor;

	/* "Now Playing" text */
	private String statusText;

	/* AudioService binding object for current AudioService instance */
	private AudioService audioService;

	/**
	 * serviceBinding is set whenever bindService is called and cleared only in onStop; onStart
	 * checks it together with serviceBound so no second bind is issued while one is pending.
	 */
	private AudioServiceReceiver audioReceiver;
	/* Set if activity is bound to an AudioService instance */
	private boolean serviceBound;
	/* Set when a request to bind to an AudioService has been made */
	private boolean serviceBinding;
	/* Set if activity is bound to an AudioCacheService instance */
	private boolean cacheBound;
	/* AudioCacheService binding object for current AudioCacheService instance */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Created and started in cacheConnection.onServiceConnected, then cancelled and dropped in
	 * onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/* Track info dialog */
	View trackInfoView;

	/* Track info state */
	int trackInfoScrollY;
	/**
	 * Track-info text last shown, kept so onPrepareDialog can rebuild the dialog and saved across
	 * recreation in onSaveInstanceState.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * pendingTrackItem is the item whose info is being fetched, and a restored non-null value
	 * makes onCreate treat the fetch as still in progress; trackInfoTask is the running fetch,
	 * cancelled from the progress dialog's cancel handler or onDestroy.
	 */
	AudioItem pendingTrackItem;
	TrackInfoLoader trackInfoTask;
	/**
	 * A stream lookup is skipped when the item's URI equals this value (see isNewBadHtml); it is
	 * saved and restored under the LastBad7Html key.
	 */
	volatile String lastBadHtml;

	/**
	 * playlistExpandable chooses between manager-driven loading and building straight from
	 * resources; pendingRefresh asks for track 0 to start once both a list and the service exist,
	 * and onCreate resets it to false.
	 */
	private boolean playlistExpandable;
	private boolean pendingRefresh;

	/* Saves fact we're in configuration-change restart */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/* Toolbar refresh item used for the progress spin */
	private MenuItem refreshItem;

	/*
	 * Action bar progress animation start flag; set when action widget isn't
	 * ready
	 */
	private boolean progressWhenReady;

	/*
	 * Set when the refresh action should be shown in the options menu
	 */
	private boolean needRefresh;

	/**
	 * Set by showTrackInfo, cleared by the dialog's OK and cancel handlers, and saved so a
	 * recreated activity can show the dialog again.
	 */
	boolean showingTrackInfo;

	/**
	 * The list this screen shows; it can be swapped for the service's own instance in
	 * onServiceConnected or for a list from the playlist manager, so comparisons with the
	 * service's list go through isSameAs.
	 */
	private Playlist playlist;

	/*
	 * Station ID: set on create, used to get station name
	 */
	int stationId = -1;

	private AudioCacheStore cacheStore;

	/*
	 * Pending permission request code and track position
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * -1 in either pending field means no sound request is waiting; the REQUEST_SET_* codes double
	 * as runtime permission request codes, and REQUEST_WRITE_SETTINGS is the request code for the
	 * system write-settings screen.
	 */
	private int pendingTrackPosition = -1;
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private PlayerType playerType = PlayerType.STREAM;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	/**
	 * Only one of the two is visible at a time; updateControlButtons switches them.
	 */
	private ImageButton playButton, pauseButton;

	private Toast toast = null;

	/**
	 * Initial tints, overwritten by applyToolbarColors whenever the toolbar theme attribute
	 * resolves; defaultColor tints the transport icons and time texts, activeColor the shuffle and
	 * repeat indicators.
	 */
	private int defaultColor = -536870913;
	private int activeColor = -536870913;

	/*
	 * Feature flags. Options menu and context menu items are set from these
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * The visibility the blinker applies on its next tick; it flips on every tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created during activity construction on the main thread, so runnables posted to it, such as
	 * track-info results, run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/*
	 * Connection to the audio playback service
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			/*
			 * Get service object, set flag for connected state
			 */
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			/*
			 * Refresh button icons and time values from current audioService
			 * state
			 */
			refreshPlaybackControls();

			// A service that is already paused when the activity binds gets the blinking elapsed
			// time here, the same as a Paused state broadcast.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Three outcomes: a matching non-empty service list replaces the local one so both
			// share one instance; a different non-empty list is left playing untouched; an empty
			// or missing service list receives the local one.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						/*
						 * Service has playlist matching current playlist;
						 * make it current
						 */
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setResumePending(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					/*
					 * Service playlist is null or empty; set current playlist
					 * in service.
					 */
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePending(false);
				}
				// pendingRefresh is consumed here when the service connects after it was set;
				// refreshPlaylistView consumes it when the list arrives after the service.
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			// Both icons are redrawn from the saved preferences, which hold the current choice of
			// each mode.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			// Only the flag is cleared here; audioService keeps its last reference until onDestroy
			// sets it to null.
			serviceBound = false;
		}

	};

	/*
	 * Connection to the audio cache service
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			/*
			 * Set cache file name for this activity
			 */
			cacheService.setCacheFile(CACHE_FILE);
			// The cache file is set on the service just before this task starts, so the sync reads
			// this screen's cache records; each connection gets a new task.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio324826.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheStore = null;
		}

	};

	/**
	 * The runnable alternates the elapsed-time view between visible and invisible; BlinkController
	 * decides when it runs and when it stops.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				int visibility = blinkOn ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays, feeding the seek bar and elapsed time; it
	 * stops rescheduling as soon as isPlaying is false, and refreshPlaybackControls starts it
	 * again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {

					int position = audioService.getCurrentPosition();
					// getCurrentPosition returns -1 when there is no position, and the time text
					// then falls back to 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(
								progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase()
				+ "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display label for toast text; any other type throws, so
	 * callers pass only the ringtone, notification and alarm constants.
	 */
	private String getRingtoneLabel(int type) {
		int resId = 0;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/*
	 * List item click handler
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are dropped before they reach the
		// playlist.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/*
	 * Playback control button click handler
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play always installs the local list in the service and starts it at the playlist's
			// current index, or 0 without a playlist, so pressing Play moves playback to this list
			// even if another one was active.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra(
							"com.melralin.ebiet.g.ade.mp3.ebietgade.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex()
									: 0));
					intent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.PLAYER_TYPE",
							0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.TrackAdvance.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The toggle reads the saved mode, not the playlist's own field, and flips between
				// SHUFFLE and SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap steps the repeat mode from OFF to ONE_TRACK, then to ALL_TRACKS, then
				// back to OFF, announcing the new mode in a toast.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode) {
				case OFF:
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					applyRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// onCreateItemContextMenu adds each item with the track position as its item ID and the
		// command as its group ID; for example, group 2 with ID 5 sets track 5 as the notification
		// sound.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			/*
			 * If item ID is -1, this may be an options menu item.
			 */
			return super.onContextItemSelected(item);
		}

		/*
		 * Menu group ID contains action code for command selected
		 */
		int groupId = item.getGroupId();
		// For track info, storing the item and showing the progress dialog is enough, because
		// onPrepareDialog for that dialog starts the fetch.
		if (groupId == 6) {
			/*
			 * Show track info
			 */
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null) {
					trackItem.type.isStream();
					pendingTrackItem = trackItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		AudioItem trackItem = null;
		// Groups 1 to 3 set sounds: the system write-settings grant is checked first, then storage
		// permission, with the request carried through pendingPermissionRequest and
		// pendingTrackPosition.
		switch (groupId) {
		case 1:
			// Set ringtone
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(REQUEST_SET_RINGTONE,
							trackIndex);
				} else {
					requestWriteSettingsPermission(REQUEST_SET_RINGTONE,
							trackIndex);
				}
				return true;
			}
			// When the feature flag is off, break leads to the final return true, so the command
			// is consumed without any action.
			break;
		case 2:
			// Set notification sound
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND,
							trackIndex);
				} else {
					requestWriteSettingsPermission(
							REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
				}
				return true;
			}
			break;
		case 3:
			// Set alarm sound
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(REQUEST_SET_ALARM_SOUND,
							trackIndex);
				} else {
					requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND,
							trackIndex);
				}
				return true;
			}
			break;
		case 4:
			// Share
			if (shareEnabled) {
				// Share text comes from the item's metadata via buildNowPlayingText, falling back
				// to a listening-to line with the app name; if no intent could be built, a toast
				// explains why and the method still returns true.
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(trackIndex);
					if (shareItem != null) {
						String name = buildNowPlayingText(shareItem);
						// An empty result means the item had neither a title nor a URI.
						if (name.length() == 0) {
							name = getString(R.string.listening_to,
									AppUtils.getAppName(this,
											stationId));
						}
						shareIntent = new Intent(
								"android.intent.action.SEND");
						shareIntent.setType("text/plain");
						shareIntent.putExtra("android.intent.extra.TEXT", name);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG)
								.show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
					return true;
				}
			}
			break;
		// Groups 11 and 12 download a cacheable, non-stream track and differ only in the autoplay
		// flag; without a bound cache service the same request goes out as a DOWNLOAD intent that
		// startService delivers, starting the service if needed.
		case 11:
			// Cache and play when cached
			if (playlist != null) {
				trackItem = playlist.getItem(trackIndex);
				if (trackItem != null && trackItem.isCacheable()
						&& !trackItem.type.isStream()) {
					if (cacheService != null) {
						cacheService.download(trackItem.uri, false,
								true);
					} else {
						Intent serviceIntent = new Intent(
								"com.melralin.ebiet.g.ade.mp3.ebietgade.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						serviceIntent
								.putExtra(
										"com.melralin.ebiet.g.ade.mp3.ebietgade.extra.FROM_URI",
										trackItem.uri);
						serviceIntent.putExtra(
								"com.melralin.ebiet.g.ade.mp3.ebietgade.extra.AUTOPLAY", true);
						startService(serviceIntent);
					}
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;
		case 12:
			// Cache without playing
			if (playlist != null) {
				trackItem = playlist.getItem(trackIndex);
				if (trackItem != null && trackItem.isCacheable()
						&& !trackItem.type.isStream()) {
					if (cacheService != null) {
						cacheService.download(trackItem.uri,
								false, false);
					} else {
						Intent serviceIntent = new Intent(
								"com.melralin.ebiet.g.ade.mp3.ebietgade.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						serviceIntent
								.putExtra(
										"com.melralin.ebiet.g.ade.mp3.ebietgade.extra.FROM_URI",
										trackItem.uri);
						serviceIntent.putExtra(
								"com.melralin.ebiet.g.ade.mp3.ebietgade.extra.AUTOPLAY",
								false);
						startService(serviceIntent);
					}
				}
			}
			break;
		// Cancelling is only possible through the bound cache service; while unbound, the command
		// is dropped.
		case 13:
			// Cancel download
			if (playlist != null && cacheService != null) {
				trackItem = playlist.getItem(trackIndex);
				if (trackItem != null) {
					cacheService.cancelDownload(trackItem.uri);
				}
			}
			break;
		// Groups 14 and 15 both play the chosen track.
		case 14:
		case 15:
			// Play track
			playTrackAt(trackIndex);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause and Stop act only when the chosen row is the current track of the list the service
		// holds; commands for other rows are ignored.
		case 16:
			// Pause track
			if (audioService != null && playlist != null) {
				/*
				 * Ignore command for track not in current list
				 */
				if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setResumePending(false);
					Intent intent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 17:
			// Stop track
			if (audioService != null && playlist != null) {
				/*
				 * Ignore command for track not in current list
				 */
				if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setResumePending(false);
					Intent intent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			break;
		// Reset rewinds the current track in the service and clears its saved cache progress; for
		// any other track only the cache progress is cleared. Rows are rebound only when something
		// changed.
		case 18:
			// Reset track position
			if (audioService != null && playlist != null) {
				boolean playlistChanged = false;
				if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
					/*
					 * Track is the current track of the playing list; reset
					 * it in the service too
					 */
					audioService.startPosition = 0;
					audioService.setResumePending(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemProgress(
								playlist.getItemUri(trackIndex), 0);
					}
					playlistChanged = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(
							playlist.getItemUri(trackIndex), 0);
					playlistChanged = true;
				}
				if (playlistChanged) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Removal deletes the cached copy, directly when bound or through a DELETE intent
		// otherwise.
		case 19:
			// Remove cached item
			if (playlist != null) {
				trackItem = playlist.getItem(trackIndex);
				if (trackItem != null) {
					if (cacheService != null) {
						cacheService.deleteItem(trackItem.uri);
					} else {
						Intent serviceIntent = new Intent(
								"com.melralin.ebiet.g.ade.mp3.ebietgade.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);
						serviceIntent.putExtra(
								"com.melralin.ebiet.g.ade.mp3.ebietgade.extra.FROM_URI",
								trackItem.uri);
						startService(serviceIntent);
					}
				}
			}
			break;
		// Unknown groups go to the superclass, whose result is returned; every handled group
		// returns true.
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio324826_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.checkParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/*
	 * Continue a pending request once the write settings permission screen
	 * returns
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the system write-settings screen resumes the sound command saved by
		// requestWriteSettingsPermission if the grant now holds, which leads on to the storage
		// check; a refusal just forgets the command.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingTrackPosition != -1) {
					setSoundWithPermission(pendingPermissionRequest,
							pendingTrackPosition);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/*
	 * Activity lifecycle methods
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio324826_activity_title);

		// Use a view stub for music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls are inflated into the stub at runtime; with NO_ID the inflated root keeps
		// the ID from its own layout, and the button lookups below depend on this inflate having
		// happened.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button's listener is this activity, and onClick dispatches on the view ID.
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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// setHasFixedSize tells RecyclerView that adapter changes do not change the view's own
		// size, so item updates skip a full relayout.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		/*
		 * Station ID must always be set before playlist is created.
		 */
		if (stationId == -1) {
			// The station ID is fetched only when nothing has set it yet; -1 means unset.
			stationId = AppUtils.getStationId(this);
		}

		boolean gettingTrackInfo;
		// gettingTrackInfo is true when the info dialog was showing or a fetch was pending before
		// recreation; it chooses the load age below.
		if (savedInstanceState != null) {
			/*
			 * Restore track info state, if any
			 */
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			// Keys here must match those written in onSaveInstanceState exactly, including this
			// one's spelling.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// getParcelable returns null when onSaveInstanceState stored nothing, which happens
			// when no fetch was pending.
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}

			/* Restore cached track info fields */
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
					0);

			/* Restore status text, if any */
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			/*
			 * Restore progressWhenReady and needRefresh flags for toolbar
			 * progress spin
			 */
			progressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState
					.getBoolean("NeedRefreshAction");

			/*
			 * Restore playlistExpandable flag
			 */
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		// Reset on every creation, so track 0 is started automatically only if pendingRefresh is
		// set again later.
		pendingRefresh = false;

		/*
		 * If the playlist manager is currently loading or expanding, don't
		 * attempt to load or create a playlist. Otherwise, load the saved
		 * expandable playlist or build one from resources.
		 */
		if (!Audio324826_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandability is decided from the track type and file arrays; an expandable list is
			// never built here but requested from the manager, whose PLAYLIST_LOADED or
			// PLAYLIST_NOT_LOADED broadcast finishes the job, the latter by calling
			// expandPlaylist.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio324826_track_types,
					R.array.Audio324826_track_files);
			if (playlistExpandable) {
				// needRefresh keeps the toolbar refresh action, which runs the expansion again.
				needRefresh = true;

				if (!showingTrackInfo && !gettingTrackInfo) {
					/*
					 * Accept a saved playlist up to 24 hours old
					 */
					loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
				} else {
					/*
					 * Always reload
					 */
					loadPlaylistFile(0);
				}
			} else {
				/*
				 * This list contains embedded data in resources; load it
				 * directly.
				 */
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				// A non-expandable list is built synchronously from the file, title, description
				// and type arrays and shown at once; the service receives it on connecting if it
				// has no list of its own.
				expander.path = PLAYLIST_ID;
				expander = expander.fromResources(this,
						R.array.Audio324826_track_files,
						R.array.Audio324826_track_titles,
						R.array.Audio324826_track_descriptions,
						R.array.Audio324826_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getSavedShuffleMode();
				expander.repeatMode = getSavedRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy, the list arrives later by broadcast; after recreation the
			// restored flags are kept, otherwise they are recomputed here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio324826_track_types,
						R.array.Audio324826_track_files);
				needRefresh = playlistExpandable;
			}

			// Only an expansion, not a load, shows the toolbar spin.
			if (Audio324826_PlaylistManager.isExpanding(this)) {
				startRefreshSpin();
			}
		}

		/*
		 * Allow hardware volume keys to control music playback volume
		 */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The content ad is loaded into contentAdLayout here and again from onDelayedAdLoad.
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		/*
		 * Save initial display rotation
		 */
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		// The rotation is read once at creation.
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyToolbarColors take the action color from the toolbar theme;
		// onToolbarSwatchReady later passes a real color.
		applyToolbarColors(-1);
	}

	/*
	 * Create and return dialog for track info
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per ID and then passed to onPrepareDialog before each
		// showing; removeDialog discards one so the next showDialog creates it again.
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater factory = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog can fill its fields and
			// onSaveInstanceState can read its scroll position.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both ways of closing the dialog clear showingTrackInfo, so a
							// recreated activity does not reopen it.
							showingTrackInfo = false;
						}

					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}

					}).create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			final ProgressDialog getInfoDlg = new ProgressDialog(this);
			getInfoDlg.setMessage(getString(R.string.getting_track_info));
			getInfoDlg.setIndeterminate(true);
			getInfoDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the spinner cancels the fetch and removes the dialog so the next
					// request builds a new one; if the fetch has already finished and cleared
					// trackInfoTask, nothing more is done.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			dialog = getInfoDlg;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/*
	 * Standard menu lifecycle methods
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing on, the share action is forced onto the toolbar with its own icon;
		// otherwise it is removed from the menu.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshItem is kept only when the refresh action is wanted; a spin requested before the
		// menu existed, recorded in progressWhenReady, starts now that the item is available.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			/*
			 * Start the progress spin that was requested while the menu
			 * wasn't ready
			 */
			if (progressWhenReady) {
				startRefreshSpin();
			}
		} else {
			/*
			 * No refresh button; remove from menu.
			 */
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The fetch is cancelled so its result does not arrive for a destroyed activity;
		// audioService is dropped because onStop has already released the binding.
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
	}

	/*
	 * Tool bar menu handler
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		Playlist.ShuffleMode shuffleMode;
		switch (item.getItemId()) {
		// Jumping to the current track only shows a no-current-track toast.
		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			break;
		case R.id.refresh:
			// List position and current track are saved before the manager rebuilds the list.
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.share:
			// The text prefers the service's now-playing text plus its item's shareable URI, then
			// the list's current item, then a listening-to line with the app name; for example,
			// now-playing X with shareable URI u gives listening_to(X) followed by a space and u.
			String shareText = "";
			if (audioService != null && audioService.isTrackLoaded()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null
						&& nowPlaying.length() > 0
						&& !nowPlaying
								.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, nowPlaying);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.hasShareableUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						AppUtils.getAppName(this, stationId));
			}
			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", shareText);
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				applyRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				applyRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				applyRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_on:
			// The shuffle cases leave handled false, so the superclass also receives these items
			// and its result is returned.
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			applyShuffleMode(shuffleMode, null);
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			applyShuffleMode(shuffleMode, null);
			break;
		// Stop counts as handled even when no service is bound.
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}
		if (handled == false) {
			/*
			 * Not one of this activity's handlers; call parent class's
			 * onOptionsItemSelected() and return its result.
			 */
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		// List position, playback state and current track go to preferences each time the activity
		// leaves the foreground; refreshPlaylistView reads listIndex back.
		super.onPause();

		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		// Each of the five sections below follows one pattern: a non-empty value shows its
		// heading, divider and text, and an empty or null value hides all three.
		case DIALOG_TRACK_INFO:
			/*
			 * If showingTrackInfo flag is set, restore track info dialog using
			 * previously-obtained info.
			 */
			if (showingTrackInfo && trackInfoView != null) {
				/*
				 * Set title
				 */
				TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				// A missing or empty title shows the no-title string.
				if (titleText != null) {
					titleText
							.setText(trackInfoTitle != null
									&& trackInfoTitle.length() > 0 ? trackInfoTitle
											: getString(R.string.track_has_no_title));
				}

				/*
				 * Set Artist
				 */
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

				/*
				 * Set Album
				 */
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

				/*
				 * Set Year
				 */
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

				/*
				 * Set shoutcast
				 */
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

				/*
				 * Set description
				 */
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, when the new description
						// has a height to scroll within.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(
											0, trackInfoScrollY);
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
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// The fetch starts here each time the progress dialog is prepared, so it also restarts
			// after recreation when pendingTrackItem was restored.
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				// Streams are queried by fetching their URI with HtmlFetchTask; other items use
				// AssetInfoTask for assets and LocalInfoTask otherwise. Each listener gets this
				// activity and the item, and storing the task lets the dialog's cancel handler
				// stop it.
				if (trackItem.type.isStream()) {
					/*
					 * Skip the stream lookup if this stream was the last one
					 * that returned no info
					 */
					if (isNewBadHtml(trackItem.uri)) {
						pendingTrackItem = trackItem;
						PlaylistCallbacks.CompletionListener streamInfoListener = new Audio324826_StreamInfoListener(this, trackItem);
						HtmlFetchTask htmlLoadTask = new HtmlFetchTask(
								streamInfoListener);

						trackInfoTask = htmlLoadTask;
						htmlLoadTask.execute(new String[] { trackItem.uri });
					} else {
						// A stream that matches lastBadHtml skips the network and shows the dialog
						// with TrackInfo.empty().
						showTrackInfo(trackItem, TrackInfo.empty());
					}
				} else {
					pendingTrackItem = trackItem;

					MetadataListener onTrackInfoLoadListener = new Audio324826_MetadataListener(this, trackItem);

					/*
					 * Create and store new track info fetch task, then execute
					 */
					if (trackItem.isAsset()) {
						AssetInfoTask assetTrackInfoTask = new AssetInfoTask(
								onTrackInfoLoadListener);
						trackInfoTask = assetTrackInfoTask;
						try {
							String assetName = trackItem.uri;
							// Asset paths are prefixed with the playlist folder when it is
							// non-empty; for example, folder music and uri a.mp3 give music/a.mp3.
							String assetFolder = playlist.folder;
							String assetPath = assetFolder != null
									&& !"".equals(assetFolder) ? assetFolder
									+ "/" + assetName : assetName;
							assetTrackInfoTask
									.execute(new AssetFileDescriptor[] { getAssets()
											.openFd(assetPath) });
						} catch (IOException e) {

							// An asset that cannot be opened clears the pending fetch and posts
							// Audio324826_TrackInfoFallback for the item instead.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio324826_TrackInfoFallback(this, trackItem));
							}
						}
					} else {
						LocalInfoTask localTrackInfoTask = new LocalInfoTask(
								onTrackInfoLoadListener);
						trackInfoTask = localTrackInfoTask;
						localTrackInfoTask
								.execute(new String[] { trackItem.uri });
					}
				}
			} else {
				// With no pending item there is nothing to fetch, and Audio324826_TrackInfoFailure
				// is posted to the handler.
				if (handler != null) {
					handler.post(new Audio324826_TrackInfoFailure(this));
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		/*
		 * An item in the Shuffle submenu should be checked to indicate current
		 * shuffle mode. This code is run each time options menu is shown.
		 */
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				int shuffleItem = R.id.shuffle_mode_off;
				// The checked items follow the saved modes; for example, a saved SHUFFLE checks
				// shuffle_mode_on and a saved ALL_TRACKS checks repeat_mode_all.
				switch (shuffleMode) {

				case SHUFFLE:
					shuffleItem = R.id.shuffle_mode_on;
					break;
				case SEQUENTIAL:
				default:
					break;
				}
				shuffleModeMenuItem = shuffleModeSubMenu.findItem(shuffleItem);
				if (shuffleModeMenuItem != null) {
					shuffleModeMenuItem.setChecked(true);
				}
			}
		}

		/*
		 * An item in the Repeat submenu should be checked to indicate current
		 * repeat mode. This code is run each time options menu is shown.
		 */
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int repeatItem = R.id.repeat_mode_off;
				switch (repeatMode) {

				case ONE_TRACK:
					repeatItem = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatItem = R.id.repeat_mode_all;
					break;
				case OFF:
				default:
					break;
				}
				repeatModeMenuItem = repeatModeSubMenu.findItem(repeatItem);
				if (repeatModeMenuItem != null) {
					repeatModeMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/*
	 * Handle permissions request result, if permission is granted, continue
	 * request
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Permission results reuse the REQUEST_SET_* codes; a grant runs the sound command for
		// pendingTrackPosition, and in every case the pending pair is cleared afterwards.
		switch (requestCode) {
		case REQUEST_SET_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundFromTrack(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundFromTrack(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_SET_ALARM_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundFromTrack(pendingTrackPosition,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingTrackPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to an expandable list resyncs with the manager: an EXPANDED status starts
		// another expansion, SAVED reloads the file if it is at most a day old, and any other
		// status does nothing.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();

			PlaylistStatus status = Audio324826_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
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
		/*
		 * Save fact that instance is being retained instead of reloaded
		 */
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/*
	 * Save configuration data immediately to permit seamless configuration
	 * changes
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Only a pending fetch item is stored; its absence restores as null in onCreate.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo",
				showingTrackInfo);
		// The scroll position is read from the live dialog only while it shows; otherwise no value
		// is written and onCreate's default of 0 applies.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY",
							trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction",
				needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);

		/*
		 * Save status text
		 */
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binding is asynchronous, so serviceBinding blocks a duplicate bind until onStop; the
		// START intent carries player type 0, the same value Play sends.
		if (!serviceBound && !serviceBinding) {
			/*
			 * Set up connection to audio playback service
			 */
			serviceBinding = true;
			Intent intent = new Intent("com.melralin.ebiet.g.ade.mp3.ebietgade.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.PLAYER_TYPE",
					0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound once and never unbound.
		if (!cacheBound) {
			bindService(new Intent("com.melralin.ebiet.g.ade.mp3.ebietgade.AudioCache.action.START", null,
					this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		/*
		 * Create broadcast receivers for audio playback progress/state
		 * broadcasts
		 */
		if (audioReceiver == null) {
			// Receivers are registered here and unregistered in onStop, so service broadcasts
			// update the screen only between onStart and onStop.
			IntentFilter filter = new IntentFilter(
					"com.melralin.ebiet.g.ade.mp3.ebietgade.broadcast.STATE_CHANGED");
			filter.addAction("com.melralin.ebiet.g.ade.mp3.ebietgade.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.melralin.ebiet.g.ade.mp3.ebietgade.broadcast.POSITION_CHANGED");
			filter.addAction("com.melralin.ebiet.g.ade.mp3.ebietgade.broadcast.TRACK_CHANGED");
			filter.addAction("com.melralin.ebiet.g.ade.mp3.ebietgade.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		/*
		 * Create broadcast receivers for ringtone-setting events
		 */
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.melralin.ebiet.g.ade.mp3.ebietgade.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.melralin.ebiet.g.ade.mp3.ebietgade.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		/*
		 * Create playlist manager broadcast receivers
		 */
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324826.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324826.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324826.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324826.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// The controls are refreshed before any binding completes; onServiceConnected repeats the
		// refresh once a service is available.
		refreshPlaybackControls();
	}

	@Override
	protected void onStop() {
		// Teardown order: save an expandable list, cancel the cache sync, release the player
		// binding, unregister the three receivers, drop two view references and stop the spin.
		super.onStop();

		/*
		 * Save an expandable playlist unless the manager is already saving
		 * or expanding it
		 */
		if (playlistExpandable) {
			// Skipped while the manager is already saving or expanding, so no save request is
			// added on top of that work.
			if (!Audio324826_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}

		/*
		 * If cache sync task is running, stop it
		 */
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);

			cacheSyncTask = null;
		}

		// A bind still in flight is unbound too, so its connection does not outlive the activity.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		/*
		 * Unregister broadcast receivers
		 */
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		/*
		 * Clear view references
		 */
		titleView = null;
		// seekBar and titleView are looked up again on next use; with titleView null, the next
		// refreshPlaybackControls also reloads the now-playing text from the service.
		seekBar = null;

		/*
		 * Stop progress spin animation if needed
		 */
		stopRefreshSpin();
	}

	@Override
	protected void onToolbarSwatchReady(int defaultColor, int actionItemColor) {
		/*
		 * A value of -1 means the theme's default should be used
		 */
		if (defaultColor != -1) {
			toolbarColor = defaultColor;

			LinearLayout bottomBar = (LinearLayout) findViewById(R.id.music_controls);
			if (bottomBar != null) {
				bottomBar.setBackgroundColor(toolbarColor);
			}
		}

		// actionItemColor is passed on even when it is -1, in which case applyToolbarColors reads
		// it from the toolbar theme.
		applyToolbarColors(actionItemColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private String buildNowPlayingText(AudioItem item) {
		// Metadata goes in parentheses in the order album, artist, year, separated by commas; for
		// example, title T with artist A, year 1999 and no album gives T (A, 1999). A shareable
		// URI is appended after a space, and without a title only the URI is used.
		String itemText = "";
		/*
		 * Compose "now listening" text string that includes title and
		 * metadata (if present)
		 */
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0), hasArtist = (artist != null && artist
						.length() > 0), hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					itemText = title + " (";
					if (hasAlbum) {
						itemText += album;
						if (hasArtist) {
							itemText += ", "
									+ artist;
						}
						if (hasYear) {
							itemText += ", " + year;
						}
					} else {
						if (hasArtist) {
							itemText += artist;
							if (hasYear) {
								itemText += ", " + year;
							}
						} else if (hasYear) {
							itemText += year;
						}
					}
					itemText += ")";
				} else {
					itemText = title;
				}

				/*
				 * If a URL field is present, append it to metadata string
				 */
				if (item.hasShareableUri()) {
					if (itemText.length() > 0) {
						itemText += " ";
					}
					itemText += item.uri;
				}
			} else if (item.uri != null
					&& item.uri.length() > 0) {
				itemText = item.uri;
			}
		}
		// Text is wrapped in the listening_to string; none gives "" for the caller's fallback.
		return itemText.length() == 0 ? itemText : getString(R.string.listening_to, itemText);
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Before Android M there is no runtime write-settings grant to check, so it counts as
		// held.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE rules it out.
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/*
	 * Context menu for a playlist item
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Items carry the command as group ID and the position as item ID, read back in
		// onContextItemSelected; an invalid position gives an empty menu, and the ringtone item
		// also needs a phone.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem trackItem = playlist.getItem(position);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	private void expandPlaylist() {
		/*
		 * Ask the playlist manager to expand the list and save it afterwards
		 */
		Intent serviceIntent = new Intent(
				"com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324826.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Audio324826_PlaylistManager.class);
		// Before the manager starts, a list built from PLAYLIST_ID, the saved modes and this class
		// name is put in its static slot; the resource IDs and file name travel as extras,
		// SAVE_AFTER_EXPANDING asks for a save when done, and the result returns as
		// PLAYLIST_EXPANDED.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		expander.path = PLAYLIST_ID;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.className = getClass().getName();
		Audio324826_PlaylistManager.setLoadedPlaylist(
				expander.build());
		serviceIntent.putExtra(
				"com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio324826_track_files);
		serviceIntent.putExtra(
				"com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio324826_track_titles);
		serviceIntent.putExtra(
				"com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio324826_track_descriptions);
		serviceIntent.putExtra(
				"com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio324826_track_types);
		serviceIntent.putExtra(
				"com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILE_NAME);
		serviceIntent.putExtra(
				"com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(serviceIntent);
		// If the menu is not built yet, the spin waits in progressWhenReady until
		// onCreateOptionsMenu.
		startRefreshSpin();
	}

	/*
	 * Select the track and start playing it
	 */
	private void playTrackAt(int trackIndex) {
		/* Set selection to tapped track */
		if (playlist != null) {
			// The selection moves first, even when no service is bound and nothing plays.
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem trackItem = null;
		if (adapter != null) {
			// The item comes from the adapter; null means an invalid position or no adapter yet,
			// and the request is then ignored.
			trackItem = (AudioItem) adapter.getItem(trackIndex);
		}

		/*
		 * Ignore taps on invalid list items
		 */
		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePending(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra(
					"com.melralin.ebiet.g.ade.mp3.ebietgade.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing titleView makes refreshPlaybackControls reload the now-playing text for the
			// new track.
			this.titleView = null;
			// While unbound, the same play intent is reused to bind to the service.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackControls();
			}
		}
	}

	private void requestWriteSettingsPermission(final int requestId, int position) {
		// The request and position are stored first so onActivityResult can resume them; one
		// listener handles both dialog buttons and switches on which button fired.
		pendingPermissionRequest = requestId;
		pendingTrackPosition = position;
		showChoiceDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI opens the system write-settings page for this
							// application.
							requestIntent.setData(Uri.parse("package:com.melralin.ebiet.g.ade.mp3.ebietgade"));
							startActivityForResult(requestIntent, REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingTrackPosition = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackPosition = -1;
					}
				});
	}

	/*
	 * UI methods
	 */

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created on first use and given the new list afterwards; the scroll
		// position saved by savePlaybackState is then restored, 0 if none was saved.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this,
					playlist, R.layout.audio_list_row_audio324826));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		/*
		 * Restore vertical position
		 */
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int selection = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(selection);
			}
		}

		/*
		 * Start playing the first track if a refresh is pending and the
		 * service is stopped, or paused on another playlist
		 */
		if (pendingRefresh && playlist != null && audioService != null) {
			boolean thisPlaylistSelected = playlist
					.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped()
					|| (audioService.isPaused() && !thisPlaylistSelected)) {
				playTrackAt(0);
			}
			// pendingRefresh is cleared whether or not playback started, so it fires at most once.
			pendingRefresh = false;
		}
	}

	private void applyToolbarColors(int actionItemColor) {
		// defaultColor comes from the given action color or, for -1, the toolbar theme's text
		// color, and activeColor is the theme's secondary text color; if the theme attribute does
		// not resolve, defaultColor keeps its previous value and activeColor equals it.
		if (actionItemColor == -1) {
			int resId = ThemeUtils.getResourceIdFromAttr(this,
					R.attr.toolbar_theme);
			if (resId != 0) {
				actionItemColor = ThemeUtils.getTextColor(ThemeUtils
						.createTheme(this, resId));
				defaultColor = actionItemColor;
			}
		} else {
			defaultColor = actionItemColor;
		}
		activeColor = defaultColor;
		int resId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
		if (resId != 0) {
			activeColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.createTheme(this, resId), defaultColor);
		}

		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(defaultColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(defaultColor);
		}

		icon = (ImageView) findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(defaultColor);
		}

	}

	private void showChoiceDialog(String message,
			DialogInterface.OnClickListener positiveClickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both OK and Cancel, and callers tell them apart by the which
		// argument, as requestWriteSettingsPermission and setSoundWithPermission do.
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, positiveClickListener)
				.setNegativeButton(android.R.string.cancel, positiveClickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/*
	 * Set a sound from a track once external storage permission is granted;
	 * request the permission otherwise
	 */
	private void setSoundWithPermission(int requestCode, int position) {
		/*
		 * Save request code
		 */
		pendingPermissionRequest = requestCode;
		pendingTrackPosition = position;

		// External storage permission gates the ringtone service; when the system advises a
		// rationale, a dialog asks first and OK requests with the saved code, and a grant finishes
		// in onRequestPermissionsResult.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			/*
			 * Permission is not granted; check whether an explanation should
			 * be shown
			 */
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(
							this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showChoiceDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Audio324826.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingPermissionRequest);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionRequest = -1;
									pendingTrackPosition = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingTrackPosition = -1;
							}
						});
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								requestCode);
			}
		} else {
			/*
			 * Permission is already granted
			 */
			switch (requestCode) {
			// With permission already held, the command runs at once and the pending pair is
			// cleared.
			case REQUEST_SET_RINGTONE:
				setSoundFromTrack(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				setSoundFromTrack(position,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM_SOUND:
				setSoundFromTrack(position,
						RingtoneManager.TYPE_ALARM);
				break;
			}

			/*
			 * Clear request code
			 */
			pendingPermissionRequest = -1;
			pendingTrackPosition = -1;
		}
	}

	/*
	 * Set sound from track
	 */
	private void setSoundFromTrack(int position, int type) {
		// Checks run in order: mounted external storage, a playlist, a valid item, not a stream,
		// and a phone for ringtones; the first failure shows a toast. Passing all of them sends
		// the item, folder and type to SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if (item != null) {
					/*
					 * A live stream can't be used as a sound
					 */
					if (item.type.isStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneLabel(type)),
								Toast.LENGTH_LONG).show();
						return;
					} else {
						if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent serviceIntent = new Intent(this,
									SetRingtoneService.class);
							serviceIntent.putExtra(
									"com.melralin.ebiet.g.ade.mp3.ebietgade.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra(
									"com.melralin.ebiet.g.ade.mp3.ebietgade.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							serviceIntent.putExtra(
									"com.melralin.ebiet.g.ade.mp3.ebietgade.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(serviceIntent);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Both copies take the mode; the service copy is shuffled only if hasSameOrder says its
		// order differs from the local list, which avoids shuffling again a list the local one has
		// just shuffled.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService
				.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		// Modes are stored by enum name with commit, a synchronous write, so the next
		// getSavedShuffleMode call sees the new value.
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(PREFERENCE_PLAYLIST_MODE,
						shuffleMode.name());
				preferencesEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/*
	 * Apply repeat mode to local and service copies of playlist. A message may
	 * be passed to display the applied value. If null, no message will be
	 * shown.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {

		// The service takes the mode through setRepeatMode rather than through its playlist field.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(PREFERENCE_REPEAT_MODE,
						repeatMode.name());
				preferencesEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/*
	 * Returns true if the track's URL differs from the last one that gave no
	 * stream info
	 */
	private boolean isNewBadHtml(String url) {
		// A null URL counts as not new, so no stream lookup starts for it.
		return url != null && !url.equals(lastBadHtml);
	}

	/*
	 * Returns true if the cached file for this URI exists
	 */
	private boolean isCachedFilePresent(String uri) {
		// The path comes from the cache service; a missing service, an empty URI or an absent file
		// all read as not present, which CacheSyncTask treats as an unusable download.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getItemPath(uri)).exists();
	}

	/*
	 * Match the selection of a newly loaded playlist with the playlist held
	 * by the AudioService, then hand it to the service
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// If the service's list matches the local field, no alignment is done. Otherwise an
		// unrelated service list ends the method; a list that isSameAs the new one aligns the new
		// selection to the service's current track, keeping its index if it still names that item,
		// else searching by item, then by URI.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.areSame(
									servicePlaylist.getItem(trackIndex),
									audioService.getCurrentItem())) {
						/*
						 * Find the service's current track in the new
						 * playlist, by item first and then by its URI
						 */
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							trackIndex = newPlaylist.indexOf(currentTrack);
							if (trackIndex == -1) {
								trackIndex = newPlaylist
										.indexOfUri(currentTrack.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				/*
				 * Save service's playback state in the new playlist
				 */
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// When the service has no list, the new list is simply installed.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void setTrackTitleText(String statusText) {
		// statusText is recorded even when the view is missing, so it is still saved and restored
		// with the instance state.
		this.statusText = statusText;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(statusText);
		}
	}

	/*
	 * The track info fetch is over: a later cancel of the progress dialog finds
	 * no task to cancel
	 */
	void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	/*
	 * Nothing is pending any more, so a recreated screen does not fetch again
	 */
	void clearPendingTrackItem() {
		pendingTrackItem = null;
	}

	/*
	 * New track info is shown from its top (onPrepareDialog scrolls to
	 * trackInfoScrollY)
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	void showTrackInfo(final AudioItem trackItem,
			final TrackInfo trackInfo) {

		// Clearing these first means a later cancel of the progress dialog finds no task, and a
		// recreated screen does not fetch again.
		trackInfoTask = null;
		pendingTrackItem = null;
		final Audio324826 outer = this;
		if (handler != null) {
			// All dialog work is posted to the main-thread handler, so callers on any thread get
			// it run on the UI thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String metadataString;
					// TrackInfo.empty() is compared by identity and means no stream info; the
					// title then stays the item title and the metadata text is empty.
					if (trackInfo != null && trackInfo != TrackInfo.empty()) {

						String separator = System.getProperty("line.separator");
						outer.trackInfoTitle = trackInfo.getStreamTitle().length() > 0 ? trackItem.title
								+ separator + separator
								+ trackInfo.getStreamTitle()
								: trackItem.title;
						// A non-zero status reads as online; the listener, peak, maximum and
						// bitrate lines follow, one per line.
						metadataString = getString(trackInfo.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						metadataString += separator
								+ getString(R.string.metadata_current_listeners,
										trackInfo.currentListeners,
										trackInfo.uniqueListeners)
								+ separator
								+ getString(R.string.metadata_peak_listeners,
										trackInfo.peakListeners)
								+ separator
								+ getString(R.string.metadata_max_listeners,
										trackInfo.maxListeners)
								+ separator
								+ getString(R.string.metadata_bitrate,
										trackInfo.bitrate);
					} else {
						outer.trackInfoTitle = trackItem.title;
						metadataString = "";
					}
					outer.trackInfoShoutcast = metadataString;

					outer.trackInfoArtist = "";
					outer.trackInfoAlbum = "";
					outer.trackInfoYear = "";
					outer.trackInfoDescription = trackItem.description;
					outer.trackInfoScrollY = 0;
					outer.showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(trackItem.uri);
				}
			});
		}
	}

	/*
	 * Update playback control buttons (Play, Pause) to reflect current
	 * playback state
	 */
	private void updateControlButtons(boolean ready) {
		// Pause shows only when ready is true and this list is the service's; otherwise Play
		// shows. For example, a Paused broadcast passes false, so Play returns.
		boolean playing = ready && isPlayingThisPlaylist();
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

	/*
	 * Update shuffle icon
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		// Shuffle on uses defaultColor and shuffle off uses activeColor, so the tint alone signals
		// the mode; the drawable is reset only on the off path.
		if (shuffleIcon != null) {
			int tint;
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIcon.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				tint = activeColor;
				break;
			case SHUFFLE:
				tint = defaultColor;
				break;
			default:
				shuffleIcon.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/*
	 * Update repeat icon
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int tint = defaultColor;
			// ONE_TRACK gets the repeat-one icon, while ALL_TRACKS and OFF share the plain icon
			// and differ by tint, defaultColor against activeColor.
			switch (repeatMode) {

			case ONE_TRACK:
				repeatIcon.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				tint = defaultColor;
				break;
			case ALL_TRACKS:
				repeatIcon.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(ThemeUtils.getColorFromAttr(this,
						R.attr.colorPrimary));
				tint = defaultColor;
				break;
			case OFF:
			default:
				repeatIcon.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				tint = activeColor;
				break;
			}
			repeatIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick successive mode changes replace its text instead of
			// queueing several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/*
	 * Save list position and playback state in preferences. Typically called
	 * from onPause.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, when no row is fully visible, is stored as 0.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor preferencesEditor = preferences.edit();
				if (preferencesEditor != null) {
					preferencesEditor.putInt("listIndex", listIndex);

					if (playlist != null) {
						preferencesEditor.putString("playerState",
								playlist.playbackState.name());
						preferencesEditor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					preferencesEditor.commit();
				}
			}
		}
	}

	private SharedPreferences getAppPreferences() {
		return getSharedPreferences(
				"com.melralin.ebiet.g.ade.mp3.ebietgade.AudioActivity",
				MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			// With no saved mode the default is SEQUENTIAL; a stored name that is not a constant
			// makes valueOf throw.
			shuffleMode = Playlist.ShuffleMode
					.valueOf(preferences.getString(PREFERENCE_PLAYLIST_MODE,
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			// With no saved mode the default is OFF; a stored name that is not a constant makes
			// valueOf throw.
			repeatMode = Playlist.RepeatMode
					.valueOf(preferences.getString(PREFERENCE_REPEAT_MODE,
							Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/*
	 * Return true only if audioService is valid and playing this list
	 */
	private boolean isPlayingThisPlaylist() {
		// True whenever the service holds this list, per isSameAs, even if it is paused or stopped
		// rather than playing.
		boolean result = false;
		if (audioService != null) {
			if (playlist != null) {
				Playlist servicePlaylist = audioService
						.getPlaylist();
				result = playlist.isSameAs(servicePlaylist);
			}
		}
		return result;
	}

	private void startRefreshSpin() {
		/*
		 * If item is ready, spin it now. Otherwise, set flag to spin ASAP.
		 */
		if (refreshItem != null) {
			// The action view replaces the refresh icon with a progress layout until
			// stopRefreshSpin clears it.
			refreshItem.setActionView(R.layout.action_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshSpin() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		// progressWhenReady is cleared as well, so a spin requested before the menu existed does
		// not start later.
		progressWhenReady = false;
	}

	/*
	 * Set seekbar, times and buttons from current song and playback state.
	 */
	private void refreshPlaybackControls() {
		// seekBar is looked up afresh on each call, and without it the method does nothing; the
		// bar is enabled and wired only while this list is the service's, with its maximum from
		// getDuration so progress and position share units.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService != null && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.isTrackLoaded()) {

				seekBar.setMax(audioService.getDuration());
				if (titleView == null) {
					/*
					 * Refresh player status text from service
					 */
					setTrackTitleText(audioService.getNowPlayingText());
				}
				int elapsed = audioService.getCurrentPosition();
				String timeText;
				if (elapsed != -1) {
					seekBar.setProgress(elapsed);
					timeText = TimeFormatter.format(elapsed);
				} else {
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTimeText(timeText);

				int duration = audioService.getDuration();
				if (duration != -1) {
					timeText = TimeFormatter.format(duration);
				} else {
					timeText = "0:00";
				}
				setTotalTimeText(timeText);

				// The updater starts only for a playing service; a paused track shows its fixed
				// position.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater,
							1000L);
				}
			} else {
				seekBar.setProgress(0);
			}

			/*
			 * Set seekbar tracking listener to adjust position in audio
			 * service as user moves knob.
			 */
			seekBar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// Only user drags seek; setProgress calls from broadcasts and the
							// updater arrive with fromUser false and are ignored.
							if (fromUser && audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter
										.format(progress));
							}

						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}

					});

			// isPlaying is passed as ready, so Pause shows only while the track is actually
			// playing.
			updateControlButtons(audioService.isPlaying());
		} else {
			// With no service or another list playing, the bar is disabled but keeps its last
			// values and listener.
			seekBar.setEnabled(false);
		}
	}

	/*
	 * Ask the playlist manager to save the current playlist
	 */
	private void savePlaylistFile() {
		// The list reaches the manager through its static setLoadedPlaylist slot, with only the
		// file name in the intent; the manager reports completion as PLAYLIST_SAVED.
		Intent serviceIntent = new Intent("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324826.PlaylistManager.action.SAVE", null,
				this, Audio324826_PlaylistManager.class);
		serviceIntent
				.putExtra(
						"com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.FILENAME",
						PLAYLIST_FILE_NAME);
		Audio324826_PlaylistManager
				.setLoadedPlaylist(playlist);
		startService(serviceIntent);
	}

	/*
	 * Ask the playlist manager to load a saved playlist no older than
	 * maxAgeMillis
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		// onCreate passes 0 when the track-info dialog is involved and DAY_IN_MILLIS otherwise;
		// the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent serviceIntent = new Intent("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324826.PlaylistManager.action.LOAD", null,
				this, Audio324826_PlaylistManager.class);
		serviceIntent
				.putExtra(
						"com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		serviceIntent
				.putExtra(
						"com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMillis);
		startService(serviceIntent);
	}

}
