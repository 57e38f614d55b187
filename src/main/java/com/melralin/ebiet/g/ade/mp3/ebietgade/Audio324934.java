/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and controls playback by sending intents to a bound AudioService, while a bound
 * AudioCacheService keeps records of offline copies. onStart binds both services and registers
 * three broadcast receivers, and onStop unbinds the player and unregisters those receivers, so
 * screen updates pushed by the services arrive only between those two calls. A playlist comes
 * either straight from resource arrays or from Audio324934_PlaylistManager, which loads, expands
 * and saves it in the background and reports back through PlaylistManagerReceiver. Shuffle and
 * repeat modes are kept in shared preferences and copied onto both the local and the player's
 * playlist. Row context menus set ringtones after two permission steps, share text, manage
 * downloads and open a track info dialog filled by background loader tasks.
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
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * The activity itself implements the button click listener and the adapter's item click and
 * context menu listeners, so it passes itself to each button in onCreate and three times to the
 * PlaylistAdapter constructor in refreshPlaylistView.
 */
public class Audio324934 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {


    /**
     * Mirrors the player's broadcasts on the controls. State changes switch the play and pause
     * buttons, the blinking time text and the seek bar. Position changes move the seek bar, text
     * changes set the title, and error broadcasts put the message in the title. All of it is
     * dropped unless the player is on this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // broadcasts from AudioService can only be accepted for our playlist
                return;
            }


            if ("com.melralin.ebiet.g.ade.mp3.ebietgade.broadcast.STATE_CHANGED".equals(action)) {

                String stateExtra = intent.getStringExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.STATE");
                intent.getIntExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant, and NullPointerException when the STATE extra is missing, so every
                // state broadcast must carry a constant's name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);

                switch (state) {
                    // While paused the current time text blinks: each blinkHelper tick toggles
                    // currentTimeView between visible and invisible, and the pause button is
                    // swapped back to play.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start(); // turn on the blinker
                        }
                        break;

                    // updateSeekBar re-reads the duration and position and, while playing,
                    // schedules progressUpdater. The blinker is stopped and the time view forced
                    // visible, because a stop in mid-blink could leave the view invisible.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if ((blinkHelper != null) && (currentTimeView != null)) {
                            blinkHelper.stop(); // turn off the blinker
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // A new track is being prepared, so the title is taken from the player, the
                    // pause button shows, and the bar and time text go back to zero before any
                    // position broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinkHelper != null) && (currentTimeView != null)) {
                            blinkHelper.stop(); // turn off the blinker
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // onStop sets seekBar to null, so a Stopped broadcast after a restart looks
                    // the bar up again before resetting it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (currentTimeView != null) {
                            if (blinkHelper != null) {
                                blinkHelper.stop(); // turn off the blinker
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // A stop clears the title, but when the title already shows the no_track
                        // string it is left as is. A null statusText also leaves the title alone.
                        if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // After any state broadcast the whole list is redrawn so each row is bound again
                // against the player's new state. recyclerView is set in onCreate, before any
                // receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.melralin.ebiet.g.ade.mp3.ebietgade.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // The seek position uses the same unit as the bar's maximum, which
                    // updateSeekBar takes from getDuration. A missing extra moves the bar to 0.
                    int seekPosition = intent.getIntExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.melralin.ebiet.g.ade.mp3.ebietgade.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.NOW_PLAYING_TEXT");

                // Empty or missing text falls back to the no_track string. Non-empty text is
                // replaced by an empty title when the player is stopped and the title is not
                // already the no_track string, the same rule the Stopped case uses.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);

            } else if ("com.melralin.ebiet.g.ade.mp3.ebietgade.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.melralin.ebiet.g.ade.mp3.ebietgade.broadcast.ERROR".equals(action)) {

                // A broadcast without a message leaves the title unchanged.
                String errorMsg = intent.getStringExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.ERROR_MESSAGE");

                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }

        }
    }

    /**
     * Its onReceive is empty, so any broadcast delivered to it has no effect.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that brings the cache service's records in line with the playlist and the
     * player. It clears downloaded flags when caching is off or the file is gone, queues automatic
     * downloads, and sets PLAYING, STREAMING, PAUSED or STOPPED status on rows. doInBackground
     * returns whether any record changed, and onPostExecute then redraws the list. The activity
     * field must be set before execute(), as cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio324934 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean madeChanges = false;

            // Nothing is checked until both the playlist and the cache service exist; the result
            // is then false and the list is not redrawn.
            if ((activity.playlist != null) && (activity.cacheService != null)) {

                // Both policy flags are read once, so the whole pass uses one setting even if they
                // change mid-loop.
                boolean cachingAllowed = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isDownloadAllEnabled();

                if (activity.audioService != null) {

                    // When the player holds some other playlist, an empty item is used as the
                    // current one, so item.matches finds no current track in this list and every
                    // PLAYING or STREAMING row is set to STOPPED.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentAudio = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; ++i) {

                        // onStop calls cancel(true); checking here lets the pass stop between two
                        // items instead of finishing the whole list.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            String uri = item.uri;
                            boolean trackIsCurrentTrack = item.matches(currentAudio);
                            // Only items with a cache record get the downloaded and status checks,
                            // but the current-track status update further down runs for every item
                            // with a uri match, record or not.
                            if (activity.cacheService.hasItem(uri)) {

                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // a cached item must be removed unless caching is allowed
                                    // and its file is actually present
                                    boolean wouldCache = cachingAllowed && ((activity.cacheService != null)
                                            && (uri != null)
                                            && (uri.length() > 0)
                                            && (new File(activity.cacheService.getItemPath(uri))).exists());
                                    // Example: caching is allowed but the cached file was deleted
                                    // from storage, so exists() is false, wouldCache is false, and
                                    // the record's downloaded flag is cleared and counted as a
                                    // change.
                                    if (!wouldCache) {
                                        // need to remove item from cache
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        madeChanges = true;
                                    }

                                }

                                CacheItem.ItemStatus itemStatus = cacheItem.status;
                                // Only records marked QUEUED are downloaded here, and only while
                                // downloading all is enabled; streams and items that are not
                                // cacheable are skipped. The last download argument is false, the
                                // plain download used by context group 12.
                                if (autoDownload && (itemStatus == CacheItem.ItemStatus.QUEUED)) {
                                    // queue up download request
                                    if (item.isCacheable() && !(item.type.isStream())) {
                                        // queue up a download
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((itemStatus == CacheItem.ItemStatus.PLAYING)
                                        || (itemStatus == CacheItem.ItemStatus.STREAMING)) {

                                    // item's status should be STOPPED if it's not the current item
                                    if (!isCurrentPlaylist || !trackIsCurrentTrack) {
                                        // Example: a row still marked PLAYING after the player
                                        // moved to the next track gives trackIsCurrentTrack false,
                                        // so the row is set to STOPPED and the list is redrawn.
                                        activity.cacheService.setItemStatus(uri, CacheItem.ItemStatus.STOPPED);
                                        madeChanges = true;
                                    }
                                }
                            }

                            // The current track's status follows the player. A player that is
                            // neither playing nor paused leaves the status as it was.
                            if (isCurrentPlaylist && trackIsCurrentTrack) {
                                // current track item's status needs to be updated
                                if (activity.audioService.isPlaying()) {
                                    // isStreaming picks STREAMING over PLAYING for the current
                                    // row.
                                    activity.cacheService.setItemStatus(uri, activity.audioService.isStreaming() ? CacheItem.ItemStatus.STREAMING : CacheItem.ItemStatus.PLAYING);
                                    madeChanges = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.ItemStatus.PAUSED);
                                    madeChanges = true;
                                }
                            }
                        }
                    }

                } else {
                    // just need to enforce sdcard cache policy
                    int count = activity.playlist.size();
                    // Without a bound player no playback status can be known, so only the
                    // downloaded flags are checked, by the same rule as above.
                    for (int i = 0; i < count; ++i) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {

                                if (activity.cacheService.getItem(uri).downloaded) {
                                    // a cached item must be removed unless caching is allowed
                                    // and its file is actually present
                                    boolean wouldCache = cachingAllowed && ((activity.cacheService != null)
                                            && (uri != null)
                                            && (uri.length() > 0)
                                            && (new File(activity.cacheService.getItemPath(uri))).exists());
                                    if (!wouldCache) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        madeChanges = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    // have playlist, it's just that the cache service is null
                    AudioCacheService tempCacheService = activity.cacheService;
                }
            }

            // The boolean is boxed to a Boolean here; onPostExecute casts it back.
            return madeChanges;
        }

        @Override
        protected final void onPostExecute(Object result) {

            // The cast relies on doInBackground returning a Boolean, because the raw AsyncTask
            // type gives no compile-time check.
            Boolean madeChanges = (Boolean)result;

            // A cancelled task, as after onStop, leaves the list alone; otherwise the adapter is
            // redrawn only when the pass changed at least one record.
            if (!isCancelled() && madeChanges && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions; neither branch
     * acts on the intent.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.melralin.ebiet.g.ade.mp3.ebietgade.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.melralin.ebiet.g.ade.mp3.ebietgade.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    /**
     * Handles the playlist manager's results. LOADED and EXPANDED take the manager's current
     * playlist, apply the saved shuffle and repeat modes, hand it to the player and redraw.
     * NOT_LOADED starts an expansion instead, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324934.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before playlist is replaced: true when the player has no playlist or
                // holds one that isSameAs the old local one. It decides below whether the new list
                // is pushed to the player again.
                boolean isCurrentPlaylist =
                        (audioService != null)
                                && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSameAs(playlist));

                // The saved preferences win over whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // The manager hands the playlist over through a static slot rather than the
                // intent. A null there means nothing usable came back, and the broadcast then
                // changes nothing.
                Playlist loadedPlaylist = Audio324934_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Called after playlist is reassigned, because applyPlaylistToService compares
                    // the player's list against this field.
                    applyPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // now set the playlist to save it
                    savePlaylist();

                    // The new list goes to the player only when it was idle or already on the old
                    // local playlist, so playback of some other list is left alone.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        // startPosition is reset every time the service is given a playlist.
                        audioService.startPosition = 0;
                    }

                    // update the seekbar: we may have started playing something
                    updateSeekBar();

                    // Blinking resumes when the player is paused on this playlist, as it does
                    // after binding.
                    if ((audioService != null)
                            && isPlayingCurrentPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkHelper != null) {
                            blinkHelper.start(); // turn on the blinker
                        }
                    }
                }

            } else if ("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was loaded, so expandPlaylist asks the manager to rebuild it
                // from the resource arrays and starts the spinner.
                expandPlaylist();
            } else if ("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324934.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handling as LOADED, except there is no savePlaylist call and the seek bar
                // and blinker are not touched; the expand request already carries
                // SAVE_AFTER_EXPANDING set to true.
                boolean isCurrentPlaylist =
                        (audioService != null)
                                && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist expandedPlaylist = Audio324934_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the expansion produced no playlist.
                stopRefreshProgress();

            } else if ("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324934.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324934.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusStr = intent.getStringExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        // Save and load errors change nothing here. Only an expansion error stops
                        // the spinner, since only expansion starts it.
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private static boolean analyticsEnabled = true;
    /**
     * One helper shared by every instance; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    private int toolbarColor;
    /**
     * -1 means no station id has been resolved yet; onCreate fills it in.
     */
    int stationId = -1;

    /**
     * Last text passed to setTrackTitle. It is saved in the instance state, and compared with the
     * no_track string to decide whether a stop clears the title.
     */
    private String statusText;

    /**
     * Ringtone action (1 ringtone, 2 notification, 3 alarm) and playlist row waiting for a
     * permission result; -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    private PlayerType playerType = PlayerType.STREAM; // FIXME: unused

    /**
     * Set when the player binding connects and cleared in onDestroy. Commands issued before it is
     * set are ignored, since nearly every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound; // we make no attempt to use unbindService on the cache service
    private AudioCacheStore cacheStore; // FIXME: unused.
    private Toast toast = null;
    /**
     * Both colours start at the same value and are replaced by applyThemeColors. The active colour
     * tints the playback controls and any mode that is on; the inactive colour tints modes that
     * are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBinding is true from a bindService call until onStop; serviceBound turns true only
     * once the connection arrives. onStart binds only when neither is set, and onStop unbinds when
     * either is.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Each flag gates both its context menu entry and the action behind it; all of them start
     * true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true the share item is forced into the toolbar with an icon; when false it is removed
     * from the options menu.
     */
    private boolean shareAsAction = true;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set to false in onCreate. When true, the first track starts once both the playlist and the
     * player are ready, either in refreshPlaylistView or when the player connects.
     */
    private boolean pendingAutoplay;
    /**
     * True when Playlist.isExpandable says the manager must expand the resource tracks. It chooses
     * between loading and building in onCreate, and whether onStop saves and onRestart re-syncs.
     */
    private boolean playlistExpandable;
    /**
     * A new task is made on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // variables for track info dialog
    int trackInfoScrollY;
    /**
     * Text for the info dialog, saved and restored with the instance state; onPrepareDialog hides
     * any section whose field is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending. It is parcelled into
     * the saved state, and its presence in onCreate makes an expandable playlist load with no age
     * allowance.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task. Cancelling the progress dialog and onDestroy both cancel it, and
     * setting it to null marks the fetch as over.
     */
    TrackInfoLoader infoLoader;
    /**
     * Volatile, so a write from another thread is seen here. isNewBadHtml compares a stream's uri
     * against it, and an equal uri skips the HTML fetch.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is up. OK and cancel clear it, and it is saved so the dialog can
     * be refilled after recreation.
     */
    boolean showingTrackInfo;

    private boolean retainingInstance; // FIXME: unused
    private Playlist playlist;
    /**
     * Remembers a request to spin the refresh item made before the options menu existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needsRefresh;
    private MenuItem refreshItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The visibility the next blink tick applies; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Made on the thread that builds the activity, the main thread, so posted runnables run where
     * views may be touched.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private View trackInfoView;
    /**
     * Each tick of the controller alternates the current time view between visible and invisible,
     * which marks a paused track.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // toggle the visibility of the time progress text view
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself on the seek bar every 1000 ms while the player reports playing and stops once
     * it does not; updateSeekBar starts it. A position of -1 from the player sets the time text to
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item. A title gets album, artist and year in brackets, skipping
     * empty ones, and then the uri if it is shareable. Without a title the uri alone is used.
     * Example: title Song, artist Band, year Y and no album give "Song (Band, Y)", which is then
     * wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {

        String text = "";
        if (item != null) {

            String title = item.title;
            if ((title != null) && (title.length() > 0)) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                // The bracket is added only when at least one of the three fields is present, so a
                // bare title stays as it is.
                if (haveAlbum || haveArtist || haveYear) {
                    String extra = "";
                    extra += title;
                    extra += " (";
                    if (haveAlbum) {
                        extra += album;
                        if (haveArtist) {
                            extra += ", ";
                            extra += artist;
                        }
                        if (haveYear) {
                            extra += ", ";
                            extra += year;
                        }
                    } else if (haveArtist) {
                        extra += artist;
                        if (haveYear) {
                            extra += ", ";
                            extra += year;
                        }
                    } else if (haveYear) {
                        extra += year;
                    }
                    extra += ")";
                    title = extra;
                }
                text = title;
                // hasShareableUri decides whether the link is appended; a space separates it from
                // the title.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }

            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    // Without a title the uri is used even when hasShareableUri would say no.
                    text = item.uri;
                }
            }
        }

        // Text passes through the listening-to format string; none stays empty for the callers'
        // fallback.
        return text.length() == 0 ? text : getString(R.string.listening_to, text);
    }

    /**
     * True only when the player is bound, a local playlist exists and it isSameAs the player's. It
     * filters player broadcasts and decides whether prev and next drive the player or just move
     * the local cursor.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below VERSION_CODES.M there is no runtime check for writing system settings, so true is
     * returned; from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * PHONE_TYPE_NONE marks a device without a phone radio. That hides the ringtone menu entry and
     * blocks setting a ringtone in startSetRingtoneService.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Assume the user does have telephony if something returns null to be safe
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Gives the analytics event name, audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * One Toast is reused, so a new message replaces the text of the last one; null or empty
     * messages are ignored.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Stores the pending action and row, then asks the user to open the system write-settings
     * screen for this package. That screen returns to onActivityResult with request code 50.
     * Declining or cancelling the dialog clears the pending pair.
     */
    private void requestWriteSettingsPermission(int action, final int position) {
        pendingRequestCode = action;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Request code 50 is the write-settings screen. The permission is checked again with
        // canWriteSettings rather than relying on resultCode.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
                    // Goes on to the storage permission step with the remembered action and row.
                    setSoundWithPermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes button clicks by view id. Play, pause and stop become player intents. Prev and next
     * go to the player when it is on this playlist and otherwise move the local cursor. The
     * shuffle and repeat indicators step through their modes.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            int clickedId = view.getId();

            if (clickedId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist); // in case the playlist changed

                    // startPosition is set to 0 at every setPlaylist handover in this class.
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The local playlist's current index picks the track, or 0 when there is no
                    // playlist.
                    intent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (clickedId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (clickedId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (clickedId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Only the local cursor moves; the player is untouched, and the list is
                    // redrawn to show the new current row.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (clickedId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // TrackAdvance.MANUAL is passed because this step comes from a button press.
                    playlist.next(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (clickedId == R.id.indicator_shuffle) {
                // The toggle reads the saved mode, not the playlist's field, so it matches what
                // the preferences hold.
                Playlist.ShuffleMode shuffle = getSavedShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    String msg = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
                } else {
                    String msg = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
                }
            } else if (clickedId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = getSavedRepeatMode();
                // Repeat steps from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for each step.
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, then to the player's, then saves it under
     * PLAYLIST_MODE and shows the message if one is given. Turning shuffle on reshuffles the local
     * list. The player's list is reshuffled only when hasSameOrder reports that its order differs
     * from the local one. Turning shuffle off only changes the mode fields.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String confirmMsg) {

        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffle;

            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
            boolean needsShuffle = true;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    needsShuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffle);
        SharedPreferences settings = getAppPreferences();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // commit writes the preference file before it returns; getSavedShuffleMode reads
                // this key back.
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if ((confirmMsg != null) && (confirmMsg.length() > 0)) {
            showToast(confirmMsg);
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. Only when the preferences cannot be opened does
     * it fall back to the local playlist, then the player, then OFF. valueOf throws on a stored
     * name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {

        Playlist.RepeatMode repeat = null;

        SharedPreferences settings = getAppPreferences();

        if (settings != null) {
            String repeatName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(repeatName);
        }

        if (repeat == null) {
            // the shared prefs weren't available so just use the current playlist values
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }


    /**
     * Sets repeat on the player through setRepeatMode first, then on the local playlist, then
     * redraws the indicator and saves the mode under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String confirmMsg) {

        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);

        SharedPreferences settings = getAppPreferences();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if ((confirmMsg != null) && (confirmMsg.length() > 0)) {
            showToast(confirmMsg);
        }
    }

    /**
     * Shuffle and repeat modes share this one private preferences file; list scroll state goes to
     * getPreferences instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.melralin.ebiet.g.ade.mp3.ebietgade.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The manager's static slot is set to this playlist before the SAVE action starts, because the
     * intent carries only the file name.
     */
    private void savePlaylist() {

        Intent saveIntent = new Intent("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324934.PlaylistManager.action.SAVE", null, this, Audio324934_PlaylistManager.class);
        saveIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        Audio324934_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default, with the same fallbacks as the repeat
     * mode; valueOf throws on a stored name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {

        Playlist.ShuffleMode shuffle = null;

        SharedPreferences settings = getAppPreferences();

        if (settings != null) {
            String shuffleName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(shuffleName);
        }

        if (shuffle == null) {
            // the shared prefs weren't available so just use the current playlist values
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active. SEQUENTIAL and any other mode reset
     * the shuffle icon and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {

        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon and tints it active. ALL_TRACKS and OFF use the
     * plain repeat icon, active for ALL_TRACKS and inactive otherwise.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            switch (repeat) {
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // hands the loaded playlist to the service, keeping the service's current track if possible
    private void applyPlaylistToService(Playlist newPlaylist) {

        // Nothing happens without both a bound player and a new playlist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // playlist here is the field, which both callers set to newPlaylist before the
                // call. When the player's list does not match it and is not even the same
                // playlist, the method returns and the player keeps its own list.
                if (!servicePlaylist.matches(playlist)) {

                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The player's index is trusted only when that slot holds the item the player
                    // is on. Otherwise the current item is searched for in the new list, first as
                    // an item, then by uri. Example: the player's index is -1, and
                    // newPlaylist.indexOf finds the current item at 3, so the new list's current
                    // index becomes 3.
                    int foundPos = servicePlaylist.getCurrentIndex();
                    if ((foundPos == -1)
                            || (!AudioItem.areSame(servicePlaylist.getItem(foundPos),
                            audioService.getCurrentItem()))) {
                        // couldn't find the old track in the loaded playlist
                        // try searching based on the uri
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            foundPos = newPlaylist.indexOf(curItem);
                            if (foundPos == -1) {
                                // search for track in playlist
                                foundPos = newPlaylist.indexOfUri(curItem.uri);
                            }
                        } else {
                            foundPos = -1;
                        }
                    }
                    // An index outside the new list, such as -1 from a failed search, leaves its
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(foundPos)) {
                        newPlaylist.setCurrentIndex(foundPos);
                    }
                }
                // The new list takes over the player's playback state whether or not the track was
                // found.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the player had no playlist, so the new list goes to an idle player
            // as well.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the row menu choices built in onCreateItemContextMenu: sound settings, share, track
     * info, downloads, cache deletion and playback control for one row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // The menu item id holds the playlist position, and the group id holds the action; see
        // onCreateItemContextMenu.
        final int playlistPosition = menuItem.getItemId();

        // -1 is not a row position, so such items go to the superclass.
        if (playlistPosition == -1) {
            return super.onContextItemSelected(menuItem);
        }

        boolean trackPlayEvent = false;
        boolean listChanged = false;

        switch (menuItem.getGroupId()) {

            // Ringtone, notification and alarm share one flow. With write-settings access it goes
            // straight to the storage permission step; otherwise it asks for write-settings first
            // and resumes from onActivityResult. The group number also serves as the permission
            // request code.
            case 1: // ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, playlistPosition);
                    } else {
                        requestWriteSettingsPermission(1, playlistPosition);
                    }
                }
                break;

            case 2: // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, playlistPosition);
                    } else {
                        requestWriteSettingsPermission(2, playlistPosition);
                    }
                }
                break;

            case 3: // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, playlistPosition);
                    } else {
                        requestWriteSettingsPermission(3, playlistPosition);
                    }
                }
                break;

            case 4: // share
                if (shareAllowed) {

                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(playlistPosition);
                        if (item != null) {

                            String text = buildNowPlayingText(item);
                            // An item with no text falls back to the app name.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
                            }

                            // ACTION_SEND with text/plain lets the user pick any app that takes
                            // shared text.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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

            // The item is stored for onPrepareDialog, which starts the info fetch when the
            // progress dialog is shown.
            case 6: // Track Info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(playlistPosition);
                    if (item != null) {
                        item.type.isStream();
                        trackInfoItem = item;
                        showDialog(DIALOGID_TRACKINFOITEM);
                    }
                }
                break;

            // The autoplay flag of download (true) and the AUTOPLAY extra mark the download to start
            // playing; group 12 passes false for a plain download.
            case 11: // queue uncached offline track
                // Streams and items that are not cacheable are skipped with no message.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(playlistPosition);
                    if ((item != null) && item.isCacheable() && !(item.type.isStream())) {
                        // Counted as a play event for analytics, as groups 14 and 15 are.
                        trackPlayEvent = true;
                        // queue up a download
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, true);
                        } else {
                            // start cache service and get it to queue up the uri for downloading
                            Intent dlIntent = new Intent("com.melralin.ebiet.g.ade.mp3.ebietgade.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            dlIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.FROM_URI", item.uri);
                            dlIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.AUTOPLAY", true);
                            startService(dlIntent);
                        }
                    }
                }
                break;

            case 12: // download offline track
                if (playlist != null) {
                    AudioItem item = playlist.getItem(playlistPosition);
                    if ((item != null) && item.isCacheable() && !(item.type.isStream())) {
                        // queue up a download
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, false);
                        } else {
                            // start cache service and get it to queue up the uri for downloading
                            Intent dlIntent = new Intent("com.melralin.ebiet.g.ade.mp3.ebietgade.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            dlIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.FROM_URI", item.uri);
                            dlIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.AUTOPLAY", false);
                            startService(dlIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: // cancel download
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item = playlist.getItem(playlistPosition);
                    if ((item != null)) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Deletion uses the bound cache service, or else starts it with the DELETE action and
            // the uri.
            case 19: // delete track from offline cache
                if (playlist != null) {
                    AudioItem item = playlist.getItem(playlistPosition);
                    if (item != null) {
                        // remove item from sdcard cache
                        if (cacheService != null) {
                            cacheService.deleteItem(item.uri);
                        } else {
                            // start cache service and get it to delete the cached file
                            Intent deleteIntent = new Intent("com.melralin.ebiet.g.ade.mp3.ebietgade.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            // Both groups play the row through playTrack, which also moves the local cursor.
            case 14: // play selected item
            case 15: // no track cache item - so just play the selected item
                trackPlayEvent = true;
                playTrack(playlistPosition);
                break;

            // Pause and stop apply only when the player holds this playlist and the row is its
            // current track. startPosition and the pending resume are cleared before the intent is
            // sent.
            case 16: // pause item
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(playlistPosition)) {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17: // stop item
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(playlistPosition)) {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Rewind. For the current track of the playing list, the player seeks to 0 and the
            // cached progress is cleared. For any other row only the cached progress is cleared,
            // which needs the cache service. The list is redrawn only if something changed.
            case 18: // move to beginning/reset
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistPosition)) {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        listChanged = true;
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(playlistPosition), 0);
                        }
                    } else {
                        if (cacheService != null) {
                            listChanged = true;
                            cacheService.setItemProgress(playlist.getItemUri(playlistPosition), 0);
                        }
                    }
                    if (listChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Groups not listed go to the superclass, and the analytics step below is skipped.
            default:
                return super.onContextItemSelected(menuItem);
        }

        if (trackPlayEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }


    /**
     * Second permission step: makes sure WRITE_EXTERNAL_STORAGE is granted, then starts the
     * ringtone service for the action (1 ringtone, 2 notification, 3 alarm). When the permission
     * is missing, the action number becomes the request code so onRequestPermissionsResult can
     * pick the type, and a rationale dialog comes first when the system asks for one. The pending
     * pair is kept for that callback.
     */
    private void setSoundWithPermission(int action, int position) {

        pendingRequestCode = action;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Audio324934.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // Can go ahead and request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        action);
            }
        } else {
            // Permission has already been granted
            switch (action) {
                case 1:
                    startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared here because a direct start gets no permission callback that would clear it.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermission, and a grant starts the service with
     * the remembered row. An empty grantResults, as after an interrupted request, counts as a
     * refusal. The pending pair is cleared in every case, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * The action goes in the group id and the row in the item id, which onContextItemSelected
     * reads back. Entries are added only for a valid index. Track info needs an existing item, and
     * the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null) {
            if (playlist.isValidIndex(position)) {

                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Negative positions are ignored; any other goes to playTrack before the analytics calls.
     */
    @Override
    public void onItemClick(int position) {

        if (position >= 0) {
            playTrack(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * -1 means no accent was given, so the active colour comes from the toolbar theme's text
     * colour when that theme exists. The inactive colour starts equal to the active one and
     * becomes the theme's secondary text colour. Playback controls, title and times get the active
     * tint, while shuffle and repeat start inactive until their update methods tint them.
     */
    private void applyThemeColors(int accentColor) {

        if (accentColor == -1) {
            int toolbarThemeResId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, toolbarThemeResId));
            }
        } else {
            activeColor = accentColor;
        }

        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createTheme(this, toolbarThemeResId), activeColor);
        }

        // update the various ImageView objects:
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView currentText = (TextView)findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView)findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(activeColor);
        }
    }

    /**
     * A background of -1 leaves the controls bar as it is; any other value paints it with the
     * toolbar colour. The accent then recolours the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {

        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            // Update the color of the music controls
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio324934_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {

        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.checkParentReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen. It inflates the music controls, wires click listeners, sets up the list,
     * restores the saved dialog and refresh fields, then gets a playlist either from resources at
     * once or through the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio324934_activity_title);

        // The music controls stub is inflated with its inflated id set to -1 (no id), so the
        // inflated layout keeps its root's own id, R.id.music_controls, and onToolbarSwatchReady's
        // lookup of that id finds the controls.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Later code calls getAdapter on recyclerView without a null check, so the layout must
        // provide R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo = false;

        if (stationId == -1) {
            stationId = AppUtils.getStationId(this);
        }

        // decide whether we need to reload the playlist from disk or not.
        if (savedInstanceState != null) {

            // get the saved state information
            restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            this.showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            // A pending fetch also counts as restoring track info.
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);

            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(KEY_START_PROGRESS_ON_ACTION_READY);
            needsRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        pendingAutoplay = false;

        // if the playlist manager is currently expanding/saving the playlist,
        // wait for its broadcast and handle the event then.
        if (!Audio324934_PlaylistManager.isLoadingOrExpanding(this)) {

            // Decided from the track type and file arrays; the result picks one of the two paths
            // below.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio324934_track_types, R.array.Audio324934_track_files);

            if (playlistExpandable) {

                // An expandable playlist keeps the refresh item in the options menu.
                needsRefresh = true;

                // when track info is being shown, load the playlist right away
                long maxAgeMillis = playlistExpandable && (this.showingTrackInfo || restoringTrackInfo) ? 0 : (24 * 60 * 60 * 1000);

                // Example: with no track info showing, maxAgeMillis is 24 * 60 * 60 * 1000 =
                // 86,400,000 ms, a one-day allowance sent as MAX_AGE_MILLISECS; with track info
                // showing or restored it is 0. The result arrives as a PlaylistManagerReceiver
                // broadcast.
                loadPlaylist(maxAgeMillis);

            } else {
                // the playlist can be completely built from local resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_PATH;
                expander = expander.fromResources(this, R.array.Audio324934_track_files, R.array.Audio324934_track_titles, R.array.Audio324934_track_descriptions, R.array.Audio324934_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // the playlist manager is in the middle of either expanding or
            // saving so the flag should be set and the broadcast from the
            // playlist manager will determine what action we take.
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these; a recreated screen keeps the values
                // restored from the bundle.
                needsRefresh = Playlist.isExpandable(this, R.array.Audio324934_track_types, R.array.Audio324934_track_files);
                playlistExpandable = needsRefresh;
            }
            // The spinner is restarted while an expansion runs; the EXPANDED or ERROR broadcast
            // stops it.
            if (Audio324934_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 applies the toolbar theme's colours until onToolbarSwatchReady supplies an accent.
        applyThemeColors(-1);
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when playing and the player is on this
     * playlist, so playback of another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On connect, if the player's non-empty playlist isSameAs the local one, the screen adopts the
     * player's object, so both share one current index and the adapter draws it. If the player has
     * no playlist or an empty one, the local one is handed over instead. A different non-empty
     * player playlist is left alone. Indicators are then redrawn from the saved modes.
     */
    private ServiceConnection playerConnection =
            new ServiceConnection() {

                // Called when the connection with the service is established
                @Override
                public final void onServiceConnected(ComponentName className, IBinder service) {

                    // The binder exposes the service through serviceRef, which works because the
                    // service runs in this process.
                    audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

                    serviceBound = true;

                    updateSeekBar();

                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start(); // turn on the blinker
                        }
                    }

                    if ((playlist != null) && (audioService != null)) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                            if (playlist.isSameAs(servicePlaylist)) {
                                playlist = servicePlaylist;
                                audioService.startPosition = 0;
                                audioService.setResumePending(false);

                                // The adapter must draw the shared object so row states follow the
                                // player.
                                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setResumePending(false);
                        }

                        // An autoplay that was waiting for the player starts the first track now.
                        if (pendingAutoplay) {
                            playTrack(0);
                            pendingAutoplay = false;
                        }
                    }
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                }

                @Override
                public final void onServiceDisconnected(ComponentName className) {
                    // Only the flag drops; audioService keeps the last reference until onDestroy
                    // clears it.
                    serviceBound = false;
                }
            };

    /**
     * Each connect points the cache service at this screen's data file and starts a new sync pass
     * with this activity.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {

                // Called when the connection with the service is established
                @Override
                public final void onServiceConnected(ComponentName className, IBinder service) {

                    cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                    cacheBound = true;

                    cacheService.setCacheFile(CACHE_DATA_FILE_NAME);
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.activity = Audio324934.this;
                    cacheSyncTask.execute();
                }

                @Override
                public final void onServiceDisconnected(ComponentName className) {
                    // With cacheBound false, the next onStart binds again.
                    cacheBound = false;
                    cacheStore = null;
                }
            };

    /**
     * Looks the seek bar up on every call, since onStop sets it to null. When the player is on
     * this playlist it sets the maximum to the duration, shows position and total time, starts the
     * updater while playing and installs the drag listener; otherwise the bar is disabled.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Without a loaded track the bar goes to 0 and the time texts keep their old
                // values.
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is fetched only when no title view is cached, as after playTrack
                    // or onStop set it to null.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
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
                    // Only a playing track starts the periodic updater.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int seekPos, boolean fromUser) {

                        // only set the service's position if the user changed the slider
                        // and only if the service's playlist is the current one
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(seekPos); // set service's playback position
                            }
                            // The time text follows the drag even when the player is on another
                            // playlist and no seek is sent.
                            setCurrentTimeText(TimeFormatter.format(seekPos));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The title is kept in statusText even when the view cannot be found, so it is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {

        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Cached title view. playTrack and onStop set it to null, which tells updateSeekBar to fetch
     * the title again.
     */
    private TextView trackTitleView;

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * With the menu item present it shows the progress view at once; otherwise refreshSpinning
     * keeps the request for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {

        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.action_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Restores the normal refresh item and drops any stored request.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        refreshSpinning = false;
    }

    /**
     * Managed dialog id for the filled info view; DIALOGID_TRACKINFOITEM is the progress dialog
     * shown while fetching.
     */
    static final int DIALOGID_TRACKINFOVIEW = 2;
    /**
     * Bundle keys for the dialog and refresh state that onSaveInstanceState writes and onCreate
     * reads.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    static final String KEY_STATUS_TEXT = "StatusText";

    static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    static final String PLAYLIST_PATH = "Audio324934/playlist_794845_495624_324934";
    /**
     * Playlist file name sent to the manager on load, save and expand.
     */
    static final String PLAYLIST_NAME = "Audio324934_playlist.json";

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    static final String CACHE_DATA_FILE_NAME = "Audio324934_cache.dat";
    private static final String KEY_START_PROGRESS_ON_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Stores the first fully visible row for refreshPlaylistView to scroll back to, plus the
     * playback state name and current index, in this activity's own preferences. Example: with no
     * row fully visible the call returns NO_POSITION, -1, which is stored as 0.
     */
    private void savePlaylistState() {

        if (layoutManager != null) {
            // FirstCompletelyVisibleItemPosition may return -1
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == RecyclerView.NO_POSITION) {
                firstPos = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPos);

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
     * Moves the local cursor, hands the playlist to the player and sends PLAY with the index.
     * Starting the service keeps it running apart from the binding. When not yet bound, the same
     * intent is used to bind; when bound, the seek bar is refreshed at once.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        // The item comes from the adapter. Without an adapter or an item nothing plays, though the
        // cursor has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }

        if ((item != null) && (audioService != null)) {

            audioService.setPlaylist(playlist); // in case the playlist changed
            audioService.startPosition = 0;
            audioService.setResumePending(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.TRACK_INDEX", position);
            startService(intent);

            // Setting the cached view to null makes updateSeekBar fetch the new track's title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Creates the adapter on the first call and swaps its playlist after that, then scrolls to the
     * row saved by savePlaylistState. A pending autoplay starts track 0 only if the player is
     * stopped, or paused on another playlist, and the flag is cleared either way.
     */
    private void refreshPlaylistView() {

        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {

                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio324934));

            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {

                int listPos = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listPos);
                }
            }

            if (pendingAutoplay && (playlist != null) && (audioService != null)) {

                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }

                pendingAutoplay = false;
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label. Other types throw IllegalArgumentException, so
     * callers pass only the three types.
     */
    private String getRingtoneTypeName(int type) {

        int resId;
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

    /**
     * Checks in order: storage mounted, playlist present, item at a valid row, not a live stream,
     * and telephony for ringtones. Each failure shows its own toast. Otherwise the item, the
     * playlist folder and the type go to SetRingtoneService.
     */
    private void startSetRingtoneService(int position, int type) {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isStream()) {
                        String typeName = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.SetRingtoneService.AUDIO_ITEM", item);
                        setIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; null never counts as new.
     */
    private boolean isNewBadHtml(String html) {

        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * The track info fetch is over: a later cancel of the progress dialog finds no loader to cancel.
     */
    void clearTrackInfoTask() {
        infoLoader = null;
    }

    /**
     * Nothing is pending any more, so a recreated screen does not fetch again.
     */
    void clearPendingTrackItem() {
        trackInfoItem = null;
    }

    /**
     * New track info is shown from its top (onPrepareDialog scrolls to trackInfoScrollY).
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Takes fetched stream info, clears the pending fetch, then on the main thread swaps the
     * progress dialog for the info dialog. With info, the title gets the stream title under two
     * line breaks, and the status text lists online state, listeners, peak, maximum and bitrate.
     * Without info only the item's title and description are shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {

        infoLoader = null;
        trackInfoItem = null;
        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public final void run() {

                    removeDialog(DIALOGID_TRACKINFOITEM);

                    String description = "";
                    // The check is by identity: besides null, only the object returned by
                    // TrackInfo.empty() counts as no info.
                    if (info != null && info != TrackInfo.empty()) {

                        String newLine = System.getProperty("line.separator");

                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline, any other value as online.
                        description += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        description += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
                        description += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
                        description += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
                        description += getString(R.string.metadata_bitrate, info.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOGID_TRACKINFOVIEW);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Runs each time a managed dialog is shown. For the info view it fills or hides each section.
     * For the progress dialog it starts the fetch suited to the item: an HTML fetch for a stream
     * whose uri differs from lastBadHtml, an asset task for bundled files, and a local task
     * otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // The info dialog hides each heading, divider and text for any empty field. artist, album
        // and year are filled only for local and bundled tracks; showTrackInfo clears them.
        if (id == DIALOGID_TRACKINFOVIEW) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A missing or empty title shows the track_has_no_title string.
                    titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(android.view.View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(android.view.View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out,
                        // when the saved offset can be reached.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {

                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOGID_TRACKINFOITEM) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isStream()) {
                    // A stream whose uri equals lastBadHtml skips the fetch and shows only the
                    // item's own text.
                    if (isNewBadHtml(item.uri)) {

                        // Kept set while fetching so a recreation can parcel it.
                        trackInfoItem = item;
                        PlaylistCallbacks.CompletionListener listener = new Audio324934_StreamInfoListener(this, item);

                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(listener);
                        infoLoader = htmlFetchTask;
                        htmlFetchTask.execute(new String[]{item.uri});

                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }

                } else {
                    trackInfoItem = item;
                    MetadataListener listener = new Audio324934_MetadataListener(this, item);
                    // Assets are opened relative to the playlist folder when one is set. Example:
                    // folder audio and uri a.mp3 give audio/a.mp3.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        infoLoader = assetInfoTask;
                        try {
                            String assetUri = item.uri;
                            String assetFolder = playlist.folder;
                            if ((assetFolder != null) && !"".equals(assetFolder)) {
                                assetUri = assetFolder + "/" + assetUri;
                            }
                            // openFd throws an IOException for an asset it cannot open, handled
                            // below.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
                        } catch (IOException e) {
                            // On failure the fetch state is cleared and a fallback runnable for
                            // the item is posted.
                            e.printStackTrace();
                            infoLoader = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio324934_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        LocalInfoTask localInfoTask = new LocalInfoTask(listener);
                        infoLoader = localInfoTask;
                        localInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Somehow there's no longer a selected track? Just get out of the dialog
                if (handler != null) {
                    handler.post(new Audio324934_TrackInfoFailure(this));
                }
            }

        }
    }

    static final int DIALOGID_TRACKINFOITEM = 3;

    /**
     * Each managed dialog is created once. The info view inflates audio_track_info and keeps it in
     * trackInfoView for onPrepareDialog, and OK or cancel clears showingTrackInfo. The progress
     * dialog is indeterminate, and cancelling it stops the loader.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOGID_TRACKINFOVIEW:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case DIALOGID_TRACKINFOITEM:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoLoader != null) {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            trackInfoItem = null;
                            // Removing the dialog rather than dismissing it makes onCreateDialog
                            // build a new one the next time.
                            removeDialog(DIALOGID_TRACKINFOITEM);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Asks the playlist manager to LOAD the playlist file with an age limit in milliseconds;
     * PlaylistManagerReceiver handles the result.
     */
    private void loadPlaylist(long maxAge) {

        Intent loadIntent = new Intent("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324934.PlaylistManager.action.LOAD", null, this, Audio324934_PlaylistManager.class);
        loadIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        loadIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Scroll position and playback state are saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the sync task, unbinds the player and
     * unregisters the three receivers. Cached views are dropped so they are looked up again later,
     * and the spinner stops.
     */
    @Override
    protected void onStop() {

        super.onStop();

        // Skipped while the manager is saving or expanding; an expansion from expandPlaylist is
        // already set to save once it ends.
        if (playlistExpandable && !Audio324934_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBinding covers a bind still in progress, and unbinding then drops that pending
        // connection too.
        if (serviceBound || serviceBinding) {
            // Detach our existing connection
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Binds the player with the START action and player type 0, and binds the cache service if it
     * is not bound yet. It then registers receivers for player, ringtone and playlist manager
     * broadcasts, each only when not already held, and refreshes the seek bar.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Bind the service to this activity
            Intent intent = new Intent("com.melralin.ebiet.g.ade.mp3.ebietgade.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound once and never unbound.
        if (!cacheBound) {
            bindService(new Intent("com.melralin.ebiet.g.ade.mp3.ebietgade.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // set up the intent filter for audio service broadcasts
            IntentFilter audioFilter = new IntentFilter("com.melralin.ebiet.g.ade.mp3.ebietgade.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.melralin.ebiet.g.ade.mp3.ebietgade.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.melralin.ebiet.g.ade.mp3.ebietgade.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.melralin.ebiet.g.ade.mp3.ebietgade.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.melralin.ebiet.g.ade.mp3.ebietgade.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // set up the intent filter for ringtone service broadcasts
            IntentFilter ringtoneFilter = new IntentFilter("com.melralin.ebiet.g.ade.mp3.ebietgade.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.melralin.ebiet.g.ade.mp3.ebietgade.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            // set up the intent filter for playlist manager service broadcasts
            IntentFilter filter = new IntentFilter("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324934.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324934.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324934.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324934.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // The player is usually not bound yet here; the connection callback refreshes the bar
        // again once it is.
        updateSeekBar();
    }

    /**
     * Each time the menu is shown, it checks the shuffle and repeat submenu entries that match the
     * saved modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = null;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {

                Playlist.ShuffleMode shuffle = getSavedShuffleMode();
                int resId = (shuffle == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {

                Playlist.RepeatMode repeat = getSavedRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                menuItem = subMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Coming back to an expandable playlist re-syncs with the manager's last status: EXPANDED
     * starts a new expansion and SAVED reloads the file with a one-day limit; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Audio324934_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // force a load to handle external changes to file
                long maxAge = 24 * 60 * 60 * 1000; // 24 hrs * 60 mins * 60 secs * 1000 millisecs

                loadPlaylist(maxAge);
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

    /**
     * After a delayed ad load, the content ad container is filled again.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any info fetch and drops the player reference; the null checks elsewhere rely on it
     * being gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Saves the dialog and refresh state that onCreate restores. The scroll offset is read from
     * the live dialog only while it shows; otherwise the key is left out and onCreate's default of
     * 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_ON_ACTION_READY, refreshSpinning);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needsRefresh);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; a cancel by
     * back press goes to cancelListener.
     */
    private void showConfirmDialog(String confirmMsg, DialogInterface.OnClickListener yesNoListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(confirmMsg)
                .setPositiveButton(android.R.string.ok, yesNoListener)
                .setNegativeButton(android.R.string.cancel, yesNoListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Inflates the options menu. Share is kept as a toolbar action with an icon when shareAsAction
     * is set, else removed, and refresh stays only when needsRefresh is set. A spin asked for
     * before the menu existed is started once refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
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

        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                // spinning was set before the refresh item was available
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles toolbar actions, and anything not handled goes to the superclass. Share text prefers
     * the player's loaded track, then the local current item, then the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                // This entry shows the no_current_track message in every case.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                // share the current track info
                String description = "";

                // Only a track the player has loaded counts, and the no_track string is not shared
                // as its title.
                if ((audioService != null) && audioService.isTrackLoaded()) {

                    String text = audioService.getNowPlayingText();
                    if ((text != null)
                            && (text.length() > 0)
                            && !(text.equals(getString(R.string.no_track)))) {
                        description = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem curItem = playlist.getCurrentItem();
                        description = buildNowPlayingText(curItem);
                    }
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                // stop the player
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffle, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle, null);
                break;
            }
            // The repeat entries need a local playlist; without one they are not marked handled
            // and reach the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            // The scroll position is saved first, since the list scrolls to the saved row when the
            // expansion result is redrawn.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return handled;
    }

    /**
     * Puts a playlist built with the path and saved modes, without fromResources, in the manager's
     * slot. It then asks the manager to EXPAND from the four resource arrays into the playlist
     * file and save afterwards, and starts the spinner.
     */
    private void expandPlaylist() {

        Intent expandIntent = new Intent("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324934.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio324934_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_PATH;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = getClass().getName();

        Audio324934_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.FILES_RES_ID", R.array.Audio324934_track_files);
        expandIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio324934_track_titles);
        expandIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio324934_track_descriptions);
        expandIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio324934_track_types);
        expandIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        expandIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
    }


}
