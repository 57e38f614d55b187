/*
 * Hosts a playlist screen for audio tracks: it shows the tracks in a RecyclerView, drives an
 * AudioService for playback and mirrors its state in a control bar. A playlist either comes
 * straight from resource arrays or is loaded, expanded and saved by Audio324911_PlaylistManager,
 * which is started with intents and answers with broadcasts. The screen also binds an
 * AudioCacheService, lets a track be set as ringtone, notification or alarm sound after permission
 * prompts, shares what is playing, and shows a track info dialog. onStart binds the services and
 * registers the receivers, and onStop undoes both. In between, the playlist field and the bound
 * audioService are the shared state that every callback reads.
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
 * The activity is its own click listener for the control bar buttons. It is also the item click
 * and context menu listener of PlaylistAdapter, because refreshPlaylistView passes this for both
 * when it creates the adapter.
 */
public class Audio324911 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * One static instance is shared by every instance of this screen. isParentReachable queries it
     * with the key "material".
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * -1 means not yet known. onCreate fills it from AppUtils.getStationId, and both share paths
     * pass it to AppUtils.getAppName when they have no track text.
     */
    int stationId = -1;

    // Storage/Settings access and requesting permissions
    private int pendingRequestCode = -1;
    /**
     * Holds the track position of a pending set-as-sound request; pendingRequestCode holds which
     * sound type (1, 2 or 3). The two are always written together and reset together to -1 once
     * the request runs, is cancelled or gets a permission result. They carry the request across
     * the permission dialog and the write-settings screen.
     */
    private int pendingTrackIndex = -1;

    /**
     * Holds this screen's copy of the tracks. It is replaced by load and expand broadcasts and may
     * become the very object the service plays after onServiceConnected. isSameAs comparisons
     * against the service's playlist decide whether the control bar reflects this list at all.
     */
    private Playlist playlist;
    /**
     * Assigned in onStart from PodcastPreferences. Every intent built here sends the player type
     * extra as 0.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set only in onServiceConnected and cleared in onDestroy, so it is null before the first
     * bind. Almost every method checks it before use.
     */
    private AudioService audioService;

    /**
     * A single Toast is kept and its text replaced, so quick successive messages reuse one toast
     * instead of creating a new one each time.
     */
    private Toast toast = null;

    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private int toolbarColor;
    /**
     * Tint for the controls and for indicators that are on. applyThemeColors replaces it in
     * onCreate and again when the toolbar swatch arrives.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators when off. applyThemeColors derives it from the
     * toolbar theme's secondary text color, or copies activeColor when no theme is set.
     */
    private int inactiveColor = 0xDFFFFFFF;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceBound turns true in onServiceConnected. serviceStarting is true from a bindService
     * call until onStop. onStart binds only when both are false, so a bind already in flight is
     * not repeated.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * These flags gate the context menu entries and the share action in the options menu. All of
     * them start true and nothing here changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Flips on every blink tick, so the elapsed time alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so its posts run on the main thread. showTrackInfo
     * and the track info fallbacks rely on this to touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Stays -1 when no default display is returned in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Created each time the cache service connects and cancelled in onStop, so a pass over the
     * playlist stops when the screen is no longer visible.
     */
    private CacheCheckTask cacheCheckTask;

    /**
     * Each run of the controller's task applies the current blinkVisible flag to the elapsed-time
     * view and then flips the flag. On Paused it is started; on Preparing, Playing and Stopped it
     * is stopped and the view is forced visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                // Before the time view has been looked up there is nothing to show or hide, and
                // the flag is left as it is.
                if(currentTimeView == null) {
                    // do nothing
                } else {
                    if (Audio324911.this.blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio324911.this.blinkVisible = !Audio324911.this.blinkVisible;
                }
            }
        }    );

    /**
     * Looks the view up lazily and caches it in the field. If the layout has no time_total view,
     * the text is dropped.
     */
    private void setTotalTimeText(String showTime) {
        if (Audio324911.this.totalTimeView == null) {
            Audio324911.this.totalTimeView = (TextView) Audio324911.this.findViewById(R.id.time_total);
        }
        if(Audio324911.this.totalTimeView != null) {
            Audio324911.this.totalTimeView.setText(showTime);
        }
    }

    /**
     * Uses the same lazy lookup. The cached currentTimeView is also the view the blinker toggles
     * and the one Preparing and Stopped force visible.
     */
    private void setCurrentTimeText(String showTime) {
        if (Audio324911.this.currentTimeView == null) {
            Audio324911.this.currentTimeView = (TextView) Audio324911.this.findViewById(R.id.time_current);
        }
        if(Audio324911.this.currentTimeView != null) {
            Audio324911.this.currentTimeView.setText(showTime);
        }
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the track resource arrays.
     * The manager answers with PLAYLIST_EXPANDED or ERROR, which PlaylistManagerReceiver handles.
     * The refresh spinner started at the end is stopped there on either outcome.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324911.PlaylistManager.action.EXPAND", null,
                Audio324911.this.getApplicationContext(), Audio324911_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander =
                new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio324911/playlist_794845_495624_324911";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = Audio324911.this.getShuffleMode();
        playlistExpander.repeatMode = Audio324911.this.getRepeatMode();
        playlistExpander.className = getClass().getName();
        // The template playlist goes to the manager through its static current-playlist slot, not
        // through the intent. It must therefore be set before startService runs.
        Audio324911_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio324911_track_files);
        intent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio324911_track_titles);
        intent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio324911_track_descriptions);
        intent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio324911_track_types);
        intent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.FILENAME",
                "Audio324911_playlist.json");
        // The expanded playlist is saved by the manager itself. The PLAYLIST_EXPANDED branch of
        // the receiver does not call savePlaylist, unlike the PLAYLIST_LOADED branch.
        intent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches a PlaylistAdapter the first time and afterwards only swaps its playlist. It then
     * scrolls back to the row saved by saveListState. When autoPlayPending is set, it starts the
     * first track and clears the flag. A missing recyclerView makes this a no-op.
     */
    private void refreshPlaylistView() {
        final PlaylistAdapter adapter;
        if(recyclerView == null) {
            // Nothing to do
            return;
        }
        if(recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio324911);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's private file, separate from getSettingsPrefs. It holds
        // listIndex, playerState and currentTrack.
        SharedPreferences prefs = Audio324911.this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Java binds && tighter than ||, so the test reads stopped || (paused && other playlist).
        // A service paused on this same playlist is left paused. The flag is cleared whether or
        // not playback starts, so auto-play happens at most once per set.
        if(autoPlayPending && playlist != null && audioService != null) {
            final Playlist listOnService = audioService.getPlaylist();
            boolean isSame = playlist.isSameAs(listOnService);
            if (audioService.isStopped() ||
                    audioService.isPaused() && isSame == false) {
                // Auto-play when the service is stopped, or paused on another playlist
                Audio324911.this.playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * This named file holds the REPEAT_MODE and PLAYLIST_MODE keys read by getRepeatMode and
     * getShuffleMode.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.melralin.ebiet.g.ade.mp3.ebietgade.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolves the repeat mode from the stored name, defaulting to OFF. Because getString returns
     * that default, the playlist and service fallbacks apply only when no preferences object is
     * returned. A stored name that is not an enum constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(repeatName);
        }
        if(repeat == null) {
            if(playlist != null) {
                repeat = playlist.repeatMode;
            } else {
                if(audioService != null) {
                    repeat = audioService.getRepeatMode();
                } else {
                    repeat = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeat;
    }

    /**
     * Mirrors getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as both the stored default
     * and the last fallback. setPlaylistMode commits the value read here.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            String shuffleName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(shuffleName);
        }
        if(shuffle == null) {
            if(playlist != null) {
                shuffle = playlist.shuffleMode;
            } else {
                if(audioService != null) {
                    shuffle = audioService.getShuffleMode();
                } else {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffle;
    }

    /**
     * Returns "audio_event": "Audio" lowercased is "audio", then "_event" is appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Marks the position current on the local playlist and hands that playlist to the service. It
     * zeroes startPosition and the resume flag so the track starts from the beginning, then sends
     * the play action with the track index. Nothing is sent when the adapter has no item there or
     * the service is not bound. recyclerView must already exist, which onCreate ensures.
     */
    private void playTrackAt(int selectedPosition) {
        if(playlist != null) {
            playlist.setCurrentIndex(selectedPosition);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(selectedPosition);
        }
        if(audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumePending(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio324911.this, audioService.getClass());
                intent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.TRACK_INDEX", selectedPosition);
                startService(intent);
                // refreshPlaybackUi writes the now-playing title only while titleView is null.
                // Clearing it forces the new track's title to be shown, and setTrackTitle looks
                // the view up again.
                titleView = null;
                // If the service is not bound yet, the same play intent is used to bind.
                // onServiceConnected then refreshes the controls, so the refresh here happens only
                // when already bound.
                if (serviceBound == false) {
                    serviceStarting = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its user-visible name for error toasts. Any type other than
     * ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType) {
        final String label;
        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return label;
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private boolean playlistExpandable;
    private String statusText;
    private MenuItem refreshItem;
    private boolean needRefreshAction;

    private boolean startProgressWhenReady;

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument. Dismissing
     * the dialog without a button goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                                 DialogInterface.OnClickListener listener,
                                                 DialogInterface.OnCancelListener canceler) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(canceler)
                .create();
        dialog.show();
    }

    /**
     * Reports a phone radio. A missing TelephonyManager counts as having one, and otherwise any
     * phone type except PHONE_TYPE_NONE does. A false result hides the ringtone menu entry and
     * blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        boolean retVal = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if(manager == null) {
            retVal = true;
        } else {
            int phoneType = manager.getPhoneType();
            retVal = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return retVal;
    }

    /**
     * Second step of setting a track as a sound; the first is write-settings access. If storage
     * write access is already granted, the sound is set at once and the pending pair is cleared.
     * Otherwise it asks for the permission, showing an explanation first when Android says one is
     * due. The answer arrives in onRequestPermissionsResult under the same request code.
     */
    private void requestStorageAndSet(int pendingRequestCode, int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch(pendingRequestCode) {
                case REQUEST_PERMISSION_RINGTONE:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION_SOUND:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM_SOUND:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        } else {
            // shouldShowRequestPermissionRationale is true after the user has already denied once.
            // Only then is the explanation shown, with the real request deferred to the OK button.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == true) {

                Audio324911.this.showConfirmDialog(
                        Audio324911.this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio324911.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio324911.this.pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio324911.this.pendingRequestCode = -1;
                                        Audio324911.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio324911.this.pendingRequestCode = -1;
                                Audio324911.this.pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(Audio324911.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
            }
        }
    }

    /**
     * First step when the system does not yet let the app write settings. After an explanation, OK
     * opens the system screen for this package, and the result comes back to onActivityResult
     * under REQUEST_PERMISSION_WRITE_SETTINGS. Cancel, or dismissing the dialog, drops the pending
     * request.
     */
    private void requestWriteSettingsAndSet(int pendingRequestCode, int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        Audio324911.this.showConfirmDialog(
                Audio324911.this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page of this app
                                // instead of a list of all apps.
                                intent.setData(Uri.parse("package:com.melralin.ebiet.g.ade.mp3.ebietgade"));
                                Audio324911.this.startActivityForResult(intent, Audio324911.REQUEST_PERMISSION_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio324911.this.pendingRequestCode = -1;
                                Audio324911.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio324911.this.pendingRequestCode = -1;
                        Audio324911.this.pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * The write-settings check exists only from API 23 (M). On earlier versions the access is
     * treated as always available.
     */
    private boolean canWriteSettings() {
        boolean retVal = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        } else {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Swaps the refresh menu item for a progress view. If the options menu has not been created
     * yet, it only records the wish, and onCreateOptionsMenu starts the spinner once the item
     * exists. That flag also survives recreation through the saved instance state.
     */
    private void startRefreshAnimation() {
        if(refreshItem != null) {
	    refreshItem.setActionView(R.layout.action_progress);
	    startProgressWhenReady = false;
        }
        else {
            // The menu item is not ready yet; start once it is created
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the wish flag even when no menu item exists, so a later onCreateOptionsMenu does not
     * restart the spinner.
     */
    private void stopRefreshAnimation() {
        if(refreshItem != null) {
	    refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to read the saved JSON playlist no older than maxAgeMillis. It answers
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which the receiver turns into an expansion. Callers
     * pass 1000 * 60 * 60 * 24 = 86,400,000 ms (one day), or 0 from onCreate when track info was
     * being shown.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324911.PlaylistManager.action.LOAD", null,
                Audio324911.this,
                Audio324911_PlaylistManager.class);
        intent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.FILENAME",
                "Audio324911_playlist.json");
        intent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands the current playlist to the manager through its static slot before starting the SAVE
     * action, in the same way expandPlaylist hands over its template.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324911.PlaylistManager.action.SAVE", null, this,
                Audio324911_PlaylistManager.class);
        intent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.FILENAME",
                "Audio324911_playlist.json");
        Audio324911_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rebuilds the control bar from the service's state. It looks up the seek bar again on every
     * call, because onStop drops it. It disables the bar unless the service holds this playlist,
     * then copies duration, position and title. It starts the one-second progress poll while
     * playing, installs the seek listener and sets the play/pause buttons.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) Audio324911.this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || isPlayingCurrentPlaylist() == false) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    int progress = 0;
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        Audio324911.this.setTrackTitle(audioService.getNowPlayingText());
                    }
                    progress = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no position is known, so the bar and text
                    // show the start, 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        String currentTimeText = TimeFormatter.format(progress);
                        setCurrentTimeText(currentTimeText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    progress  = audioService.getDuration();
                    if(progress != -1) {
                        String totalTime = TimeFormatter.format(progress);
                        setTotalTimeText(totalTime);
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // The poll is only started while playing. progressUpdater keeps rescheduling
                    // itself until playback stops.
                    if (audioService.isPlaying() == true) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on each refresh. Only touches by the user
                // (changedByUser) seek, so the programmatic setProgress calls elsewhere never feed
                // back into seekTo.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean changedByUser) {
                        if (changedByUser) {
                            if(audioService != null) {
                                // The service is told to seek only when it holds this playlist.
                                // The time label still follows the user's drag either way.
                                if(isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String currentTimeText = TimeFormatter.format(progress);
                                setCurrentTimeText(currentTimeText);
                            }
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    /**
     * Polls the service position once per second and mirrors it into the seek bar and the
     * elapsed-time text. It stops rescheduling when playback is no longer playing. After onStop
     * sets seekBar to null, a pending run does nothing and ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    String currentTimeText;
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        currentTimeText = TimeFormatter.format(progress);
                        setCurrentTimeText(currentTimeText);
                    } else {
                        // Here progress is -1, and ProgressBar clamps values below its minimum, so
                        // the bar shows 0 while the text reads 0:00.
                        seekBar.setProgress(progress);
                        currentTimeText = "0:00";
                        setCurrentTimeText(currentTimeText);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Show if it is playing or paused for the audio service
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playback of some other screen's playlist counts as not playing here, so this screen
        // keeps showing its play button.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(isPlaying == true) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying == true) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Despite the name, this does not look at the playback state at all. It is true whenever the
     * bound service holds a playlist that isSameAs this one, including paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Null or empty messages are ignored. Otherwise the one cached toast gets new text and is
     * shown again.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, reshuffling on
     * SHUFFLE. It then updates the indicator, commits PLAYLIST_MODE and shows the message. The
     * service copy is reshuffled only when the local list is missing or its order differs from the
     * service copy. When both are the same object, the local shuffle has already reordered it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String message) {
        if(playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist playlistOnService;
        if(audioService != null) {
            playlistOnService = audioService.getPlaylist();
        } else {
            playlistOnService = null;
        }
        if(playlistOnService != null) {
            playlistOnService.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || playlistOnService.hasSameOrder(playlist) == false)) {
                playlistOnService.shuffle();
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences prefs = getSettingsPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so the next getShuffleMode, for example in
                // onPrepareOptionsMenu, already reads the new name.
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist, tints the indicator, commits
     * REPEAT_MODE and shows the optional message. A null or empty message shows no toast, which is
     * how the options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getSettingsPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it activeColor. SEQUENTIAL resets the drawable
     * and tints it inactiveColor. Any other enum value resets and tints inactive, then returns
     * before the shared tint call.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        int color;
        if(shuffleButton != null) {
            switch(shuffleMode) {
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor. ONE_TRACK shows the repeat-one icon in
     * activeColor. ALL_TRACKS shows the plain icon, and the shared call below leaves it tinted
     * activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
        int color;
        if(repeatButton != null) {
            switch(repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * On connect, the service is taken from the binder's serviceRef, the controls are refreshed
     * and a paused state starts the blinker. The two playlists are then reconciled. If the service
     * already has a non-empty playlist that isSameAs ours, the screen adopts the service's object.
     * If the service has none or an empty one, it gets ours. Pending auto-play and both indicators
     * are handled last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            Audio324911.this.refreshPlaybackUi();
            AudioService.PlaybackState oldPlaybackState = audioService.getPlaybackState();
            if (oldPlaybackState == AudioService.PlaybackState.Paused) {
                if(blinker != null) {
                    blinker.start();
                }
            }
            if(playlist != null && audioService != null) {
                final Playlist listOnService = audioService.getPlaylist();
                if(listOnService != null && listOnService.size() != 0) {
                    if (playlist.isSameAs(listOnService) == true) {
                        // After this assignment, the activity and the service share one Playlist
                        // object. Index or shuffle changes made here act on what the service
                        // plays.
                        playlist = listOnService;
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                }
                if (autoPlayPending) {
                    Audio324911.this.playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            Playlist.ShuffleMode shuffle = Audio324911.this.getShuffleMode();
            updateShuffleIndicator(shuffle);
            Playlist.RepeatMode repeat = Audio324911.this.getRepeatMode();
            updateRepeatIndicator(repeat);
        }

        // Only the bound flag is cleared. audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service is bound, it is pointed at CACHE_FILE and a CacheCheckTask is run.
     * That task brings cached item flags and statuses in line with the files and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCacheFile(CACHE_FILE);
            cacheCheckTask = new CacheCheckTask();
            cacheCheckTask.owner = Audio324911.this;
            cacheCheckTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheStore cacheLoadTask;
    /**
     * Package-visible name of the cache data file given to the cache service on every connection.
     */
    final static String CACHE_FILE = "Audio324911_cache.dat";

    /**
     * Codes 1 to 3 are both the permission request codes and the pendingRequestCode values.
     * requestStorageAndSet and onRequestPermissionsResult map them to the ringtone, notification
     * and alarm types.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

    /**
     * A grant for codes 1 to 3 sets the pending track as the matching sound. Denied or empty
     * results do nothing; Android delivers an empty array when the request is interrupted. The
     * pending pair is cleared afterwards for every code, including ones passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the position is valid, the
     * item is not a stream, and a ringtone has telephony. Each failure shows its own long toast.
     * When all pass, SetRingtoneService is started with the item, the playlist folder and the
     * type. SetRingtoneReceiver receives its RINGTONE_SET or ERROR broadcast.
     */
    private void setTrackAsSound(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if(playlist != null) {
                boolean isValidSelection = playlist.isValidIndex(position) == true;
                AudioItem audioItem = null;
                if (isValidSelection == true) {
                    audioItem = playlist.getItem(position);
                }
                if(audioItem != null) {
                    if(audioItem.type.isStream() == true) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if(!Audio324911.this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs one pass over the owner's playlist off the main thread to correct the cache service's
     * records. It reads the owner's fields directly, so owner must be set before execute. The
     * result is true when any record changed, and onPostExecute then redraws the list.
     */
    final class CacheCheckTask extends AsyncTask<Void, Void, Boolean> {
        Audio324911 owner;

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean retVal = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // Both policies are read once per pass, so a change during the pass takes effect
                // on the next run.
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean resumeDownload = CachePolicy.isDownloadAllEnabled();
                if (owner.audioService != null) {
                    boolean playlistRunning = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another playlist, every item is compared with
                    // AudioItem.empty(). playlistRunning being false already keeps the
                    // playing-status branches below from running.
                    AudioItem playingAudioItem = playlistRunning == true
                            ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int N = owner.playlist.size();
                    // isCancelled is checked per item, so the cancel in onStop ends the loop
                    // early. It does not wait for the whole playlist.
                    for (int i = 0; i < N && !isCancelled(); i++) {
                        final AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            final String fromUri = audioItem.uri;
                            final boolean isPlayingThis = (audioItem.matches(playingAudioItem));
                            if (owner.cacheService.hasItem(fromUri) == true) {
                                CacheItem cacheItem = owner.cacheService.getItem(fromUri);
                                if (cacheItem.downloaded == true) {
                                    // Auto-removable items are kept only while their cached file exists
                                    boolean keepIt = false;
                                    // With caching disabled, keepIt stays false, so every item
                                    // flagged as downloaded is marked not downloaded.
                                    if (cacheEnabled == true &&
                                            owner.cacheService != null &&
                                            fromUri != null && fromUri.length() > 0) {
                                        String cacheFilePath = owner.cacheService.getItemPath(fromUri);
                                        File cacheFile = new File(cacheFilePath);
                                        keepIt = cacheFile.exists();
                                    }
                                    if (keepIt == false) {
                                        owner.cacheService.setItemDownloaded(fromUri, false);
                                        retVal = true;
                                    }
                                }
                                CacheItem.ItemStatus itemStatus = cacheItem.status;
                                // QUEUED items are re-requested only under the download-all
                                // policy, and only when cacheable and not a stream. Streams are
                                // never downloaded here.
                                if (resumeDownload == true && itemStatus == CacheItem.ItemStatus.QUEUED) {
                                    if (audioItem.isCacheable() == true && !audioItem.type.isStream()) {
                                        owner.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (itemStatus == CacheItem.ItemStatus.PLAYING ||
                                        itemStatus == CacheItem.ItemStatus.STREAMING) {
                                    if (playlistRunning == false || isPlayingThis == false) {
                                        owner.cacheService.setItemStatus(fromUri, CacheItem.ItemStatus.STOPPED);
                                        retVal = true;
                                    }
                                }
                            }
                            // The item the service is on gets its live status: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other state it is
                            // left unchanged.
                            if (playlistRunning == true && isPlayingThis == true) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(fromUri, CacheItem.ItemStatus.STREAMING);
                                        retVal = true;
                                    } else {
                                        owner.cacheService.setItemStatus(fromUri, CacheItem.ItemStatus.PLAYING);
                                        retVal = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(fromUri, CacheItem.ItemStatus.PAUSED);
                                    retVal = true;
                                }
                            }
                        }
                    }
                } else {
                    // Audio service is not available, only drop auto-removable items without a cached file
                    final int N = owner.playlist.size();
                    for (int i = 0; i < N && !isCancelled(); i++) {
                        final AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            final String fromUri = audioItem.uri;
                            if (owner.cacheService.hasItem(fromUri) == true) {
                                CacheItem cacheItem = owner.cacheService.getItem(fromUri);
                                if (cacheItem.downloaded == true) {
                                    boolean keepIt = false;
                                    if (cacheEnabled == true && owner.cacheService != null &&
                                            fromUri != null && fromUri.length() > 0) {
                                        String cacheFilePath = owner.cacheService.getItemPath(fromUri);
                                        File cacheFile = new File(cacheFilePath);
                                        keepIt = cacheFile.exists();
                                    }
                                    if (keepIt == false) {
                                        owner.cacheService.setItemDownloaded(fromUri, false);
                                        retVal = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheSrv = owner.cacheService;
            }
            return retVal;
        }

        /**
         * Runs on the main thread. The adapter is redrawn only when the pass changed something and
         * was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled()) {
                if (changed && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED install the new playlist,
     * NOT_LOADED starts an expansion, and an ERROR during expansion stops the spinner. LOADED and
     * EXPANDED share most steps, but only LOADED saves the result and refreshes the control bar.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324911.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // This is computed before the playlist field is replaced. It is true when the
                // bound service has no playlist or holds one that isSameAs the old local list, and
                // only then does the service receive the new copy below.
                boolean sameAsServicePlaylist = audioService != null &&
                (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes come from the settings file, not from the loaded JSON, so the user's
                // current shuffle and repeat choices always win.
                Playlist.RepeatMode repeat = Audio324911.this.getRepeatMode();
                Playlist.ShuffleMode shuffle = Audio324911.this.getShuffleMode();
                Playlist loaded = Audio324911_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    if(audioService != null) {
                        // syncPlaylistBlock runs before the list is redrawn, so the new list
                        // already carries the service's current track and playback state.
                        syncPlaylistBlock(playlist);
                    }
                    refreshPlaylistView();
                    updateShuffleIndicator(shuffle);
                    updateRepeatIndicator(repeat);
                    // Saving right after a load rewrites the file with the modes just applied.
                    savePlaylist();
                    if(sameAsServicePlaylist == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // After the new list is installed, the control bar is refreshed. A paused
                    // service on this playlist starts the blinker, just as onServiceConnected
                    // does.
                    refreshPlaybackUi();
                    if(audioService != null && isPlayingCurrentPlaylist() == true) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if(blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324911.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Like the LOADED branch, but without savePlaylist (the manager saves after
                // expanding) and without a control bar refresh.
                boolean sameAsServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = Audio324911.this.getRepeatMode();
                Playlist.ShuffleMode shuffle = Audio324911.this.getShuffleMode();
                Playlist expanded = Audio324911_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    if (audioService != null) {
                        syncPlaylistBlock(playlist);
                    }
                    refreshPlaylistView();
                    updateShuffleIndicator(shuffle);
                    updateRepeatIndicator(repeat);
                    if (sameAsServicePlaylist == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist, so a failed
                // expansion does not leave it running.
                stopRefreshAnimation();
            } else if("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324911.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324911.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String sStatus = intent.getStringExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.STATUS");
                if(sStatus != null) {
                    // The status string must name a PlaylistStatus constant, or valueOf throws.
                    // Only ERROR_EXPANDING acts, by stopping the spinner started in
                    // expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch(status) {
                        case ERROR_LOADING:
                            // Do nothing
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            // Do nothing
                            break;
                        default:
                            // Do nothing
                            break;
                    }
                }
            }
        }
    }

    /**
     * onReceive ignores every intent it is given.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the set-ringtone results. Both RINGTONE_SET and ERROR are received
     * and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.melralin.ebiet.g.ade.mp3.ebietgade.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if("com.melralin.ebiet.g.ade.mp3.ebietgade.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the control bar. Every broadcast is dropped while the
     * service holds another playlist, so one screen does not show another's playback.
     * STATE_CHANGED ends with a list redraw; position, now-playing text and error messages update
     * single views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int playerType;
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist() == false) {
                return;
            }
            if ("com.melralin.ebiet.g.ade.mp3.ebietgade.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.STATE");
                playerType = intent.getIntExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant. valueOf throws
                // on an unknown or missing name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button before audio starts, stops the blinker and
                    // resets the position to 0:00 for the new track.
                    case Preparing:
                        if(audioService != null) {
                            Audio324911.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Audio324911.this.updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        Audio324911.this.refreshPlaybackUi();
                        Audio324911.this.updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts the blinker, so the frozen elapsed time flashes until playback
                    // resumes or stops.
                    case Paused:
                        Audio324911.this.updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // The seek bar may have been dropped by onStop, so it is looked up again
                    // before being reset. The title is cleared unless it already shows the
                    // no-track text.
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar) Audio324911.this.findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        Audio324911.this.updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            Audio324911.this.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, so per-row playing indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else if ("com.melralin.ebiet.g.ade.mp3.ebietgade.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int progress = intent
                            .getIntExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    final String currentTimeText = TimeFormatter.format(progress);
                    setCurrentTimeText(currentTimeText);
                }
                return;
            } else if ("com.melralin.ebiet.g.ade.mp3.ebietgade.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. A non-empty text arriving while the
                // service is stopped becomes blank, unless the title already reads no-track.
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if(audioService != null) {
                    // Show nothing if the audio service is stopped, except No track
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if(state == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            statusText.equals(getString(R.string.no_track)) == false) {
                        nowPlayingText = "";
                    }
                }
                Audio324911.this.setTrackTitle(nowPlayingText);
                return;
            } else if ("com.melralin.ebiet.g.ade.mp3.ebietgade.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing
            } else if ("com.melralin.ebiet.g.ade.mp3.ebietgade.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title. A null message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio324911.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Negative positions are ignored, which covers RecyclerView.NO_POSITION (-1).
     */
    @Override
    public void onItemClick(int position) {
        int selectedPosition = position;
        if (selectedPosition < 0) {
            return;
        }
        playTrackAt(selectedPosition);
        String eventName = getEventName();
        String screenName = getActivityTitleForAnalytics();
    }

    /**
     * Each entry encodes the action as the group id and the track position as the item id, which
     * onContextItemSelected decodes. Group 6 is track info, 1 ringtone (only with telephony), 2
     * notification, 3 alarm and 4 share. Nothing is added for an invalid position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position) == true) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    // Keeps the current track of the service playlist when it is replaced by an updated copy
    private void syncPlaylistBlock(Playlist playlist) {
        // In both callers the field is assigned just before the call, so the parameter and
        // this.playlist are the same object. If the service's list does not match it and is not
        // isSameAs it either, the method returns without handing anything over. Otherwise the
        // service's current track is located in the new list: first by its index, then by item,
        // then by URI. The service's playback state is copied, and the list is finally given to
        // the service.
        if (audioService != null && playlist != null) {
            Playlist playlistOnService = audioService.getPlaylist();
            if (playlistOnService != null) {
                Playlist.checkConsistency();
                if (!playlistOnService.matches(this.playlist)) {
                    if (!playlistOnService.isSameAs(playlist)) {
                        return;
                    }
                    int trackIndex = playlistOnService.getCurrentIndex();
                    // The service's index is trusted only if the item at that index is still its
                    // current item. Otherwise the new list is searched by item equality and then
                    // by URI.
                    if (trackIndex == -1 || !AudioItem.areSame(playlistOnService.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = playlist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is not found (-1) or out of range leaves the new list's
                    // current index unchanged.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio324911_activity_title);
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
        // Delegates to the shared static ActivityHelper with the key "material".
        return parentChecker.checkParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the system write-settings screen: if writing is now allowed and a request is
     * still pending, the storage permission step runs next. Otherwise the pending pair is dropped.
     * super is called in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_PERMISSION_WRITE_SETTINGS) {
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the local playlist to the service and plays its current index, or 0 with no
     * playlist. Pause and stop only forward the action. Previous and next go to the service when
     * it holds this playlist, and otherwise only move the local selection and redraw. Shuffle
     * toggles, and repeat cycles through its three modes.
     */
    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }
        int selectedPosition;

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    selectedPosition = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.TRACK_INDEX", selectedPosition);
                    intent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String eventName = getEventName();
                    String screenName = getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if(playlist != null) {
                    playlist.previous();
                    playlistReset();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if(playlist != null) {
                    playlist.next(Playlist.TrackAdvance.MANUAL);
                    playlistReset();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Any mode other than SEQUENTIAL counts as on, so the toggle always turns it off.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode newMode;
                Playlist.ShuffleMode oldMode = getShuffleMode();
                if(oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(newMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(newMode, getString(R.string.audio_shuffle_is_off));
                }
                break;
            // The cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For example, two taps
            // from OFF give ALL_TRACKS, each with its own toast.
            case R.id.indicator_repeat:
                Playlist.RepeatMode newRepeatMode;
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                switch(oldRepeatMode) {
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newRepeatMode,
                                getString(R.string.repeating_current_song));
                    break;
                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newRepeatMode,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The item id carries the track position and the group id the action. An id of -1 goes to
     * super. Group 6 records the track and shows the progress dialog, and onPrepareDialog then
     * starts the fetch. Groups 1 to 3 start the permission chain, and 4 shares. Groups 11 to 19
     * control downloads and playback of that one track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retVal = true;
        int id = item.getItemId();
        Intent intent = null;
        String eventName, screenName;
        AudioItem audioItem;
        if(id == -1) {
            retVal = super.onContextItemSelected(item);
        } else if(item.getGroupId() == 6) {
            if(playlist != null) {
                // Get track info
                audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    final boolean isNetworkItem = audioItem.type.isStream();
                    Audio324911.this.gettingTrackInfo = audioItem;
                    Audio324911.this.showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
        } else {
            int groupId = item.getGroupId();
            switch (groupId) {
                // When the app may not yet write system settings, that screen comes first.
                // onActivityResult then continues with the storage permission.
                case 1:
                    if(ringtoneEnabled) {
                        if(canWriteSettings()) {
                            requestStorageAndSet(REQUEST_PERMISSION_RINGTONE, id);
                        } else {
                            requestWriteSettingsAndSet(REQUEST_PERMISSION_RINGTONE, id);
                        }
                    }
                    break;
                case 2:
                    if(notificationEnabled) {
                        if(canWriteSettings()) {
                            requestStorageAndSet(REQUEST_PERMISSION_NOTIFICATION_SOUND, id);
                        } else {
                            requestWriteSettingsAndSet(REQUEST_PERMISSION_NOTIFICATION_SOUND, id);
                        }
                    }
                    break;
                case 3:
                    if(alarmEnabled) {
                        if(canWriteSettings()) {
                            requestStorageAndSet(REQUEST_PERMISSION_ALARM_SOUND, id);
                        } else {
                            requestWriteSettingsAndSet(REQUEST_PERMISSION_ALARM_SOUND, id);
                        }
                    }
                    break;
                // Uses the formatted title text, falling back to the app name. A missing item or
                // playlist shows a toast, and no chooser is started.
                case 4:
                    if(shareEnabled) {
                        if (playlist != null) {
                            audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String listeningText = buildListeningText(audioItem);
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, stationId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            } else {
                                int messageResource = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, messageResource, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            int messageResource = R.string.error_no_playlist;
                            Toast.makeText(this, messageResource, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Groups 11 and 12 both download a cacheable, non-stream track and differ only in
                // the autoplay flag (true or false). They call the bound cache service directly,
                // or start it with a DOWNLOAD intent when it is not bound.
                case 11:
                    if(playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable() == true && audioItem.type.isStream() == false) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                intent = new Intent("com.melralin.ebiet.g.ade.mp3.ebietgade.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            eventName = getEventName();
                            screenName = getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if(playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable() == true &&
                                audioItem.type.isStream() == false) {
                            if(cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                intent = new Intent("com.melralin.ebiet.g.ade.mp3.ebietgade.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service. With no binding, this entry does
                    // nothing.
                    if(playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(id);
                    eventName = getEventName();
                    screenName = getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause (16) and stop (17) act only when that track is the current one of the
                    // playlist the service runs. For any other row, nothing is sent.
                    if (audioService != null && playlist != null) {
                        boolean isRunning = playlist.isSameAs(audioService.getPlaylist());
                        isRunning = isRunning && playlist.isCurrentIndex(id);
                        if (isRunning == true) {
                            audioService.startPosition = 0;
                            audioService.setResumePending(false);
                            intent = new Intent(audioService.getPauseAction(), null, Audio324911.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isRunning = playlist.isSameAs(audioService.getPlaylist());
                        isRunning = isRunning && playlist.isCurrentIndex(id);
                        if (isRunning == true) {
                            audioService.startPosition = 0;
                            audioService.setResumePending(false);
                            intent = new Intent(audioService.getStopAction(), null, Audio324911.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Group 18 rewinds a running track to 0 and also clears its stored progress in the
                // cache. For a track that is not running, only the stored progress is cleared. The
                // list is redrawn when either happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        boolean isRunning = playlist.isSameAs(audioService.getPlaylist());
                        isRunning = isRunning && playlist.isCurrentIndex(id);
                        if (isRunning == true) {
                            audioService.startPosition = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(id), 0);
                            }
                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(id), 0);
                            reset = true;
                        }
                        if (reset == true) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached copy, either directly or through a DELETE intent
                // when the cache service is not bound.
                case 19:
                    if(playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if(cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                intent = new Intent("com.melralin.ebiet.g.ade.mp3.ebietgade.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    retVal = super.onContextItemSelected(item);
                    break;
            }
        }
        return retVal;
    }

    /**
     * Inflates the control bar, wires its buttons and the list, and restores the dialog and title
     * state from the bundle. It then picks the playlist source. If the manager is idle, an
     * expandable playlist is loaded asynchronously and a fixed one is built synchronously from
     * resources. If the manager is busy, only the spinner is resumed. Volume routing, the content
     * ad, the display rotation and the theme colors come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio324911_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated layout keeps its own id, music_controls, which
            // onToolbarSwatchReady looks up to color the bar.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The layout must contain the recycler view. Later code calls recyclerView.getAdapter()
        // without a null check.
        recyclerView.setHasFixedSize(true);

        layoutManager =  new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(stationId == -1) {
            stationId = AppUtils.getStationId(this);
        }

        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track info fetch still in progress counts as showing track info, which makes the
            // load below pass a max age of 0.
            if(gettingTrackInfo != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist  = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                Audio324911.this.setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Reset on every creation, so auto-play cannot carry over from an earlier instance.
        autoPlayPending = false;

        // While the manager is still loading or expanding, no new request is sent. The reply is
        // picked up by the receiver registered in onStart.
        boolean isExpanding = Audio324911_PlaylistManager.isLoadingOrExpanding(this);
        if(isExpanding == false) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio324911_track_types,
                    R.array.Audio324911_track_files);
            if(playlistExpandable == true) {
                needRefreshAction = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, so a saved playlist up to one day old is
                // accepted.
                long maxAgeMillis = ((wasShowingTrackInfo == true) ? 0 :
                        1000 * 60 * 60 * 24);
                this.loadPlaylist(maxAgeMillis);
            } else {
                final Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio324911/playlist_794845_495624_324911";
                // A non-expandable playlist needs no manager round trip. It is built directly from
                // the four resource arrays, and no refresh action is offered.
                final Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
                        R.array.Audio324911_track_files,
                        R.array.Audio324911_track_titles, R.array.Audio324911_track_descriptions,
                        R.array.Audio324911_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the refresh action follows expandability. On recreation, both
            // values were already restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio324911_track_types,
                        R.array.Audio324911_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio324911_PlaylistManager.isExpanding(this) == true) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream on this screen even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the title color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds "title (album, artist, year)", listing only the non-empty parts, and appends the URI
     * after a space when it is shareable. For example, title "Song", no album, artist "Band" and
     * year "1999" give "Song (Band, 1999)". Without a title, the URI alone is used.
     */
    private String buildListeningText(AudioItem audioItem) {
        String listeningText = "";
        if(audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String albumPart = audioItem.album;
                String artistPart = audioItem.artist;
                String yearPart = audioItem.year;
                boolean hasAlbum = albumPart != null && albumPart.length() > 0;
                boolean hasArtist = artistPart != null && artistPart.length() > 0;
                boolean hasYear = yearPart != null && yearPart.length() > 0;
                listeningText = audioItem.title;
                if (hasAlbum || hasArtist || hasYear) {
                    listeningText = audioItem.title + " (";
                    if (hasAlbum == true) {
                        listeningText += albumPart;
                        if (hasArtist == true) {
                            listeningText += ", " + artistPart;
                        }
                        if (hasYear == true) {
                            listeningText += ", " + yearPart;
                        }
                    } else if (hasArtist == true) {
                        listeningText += artistPart;
                        if (hasYear == true) {
                            listeningText += ", " + yearPart;
                        }
                    } else if (hasYear == true) {
                        listeningText += yearPart;
                    }
                    listeningText += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += audioItem.uri;
                }
            } else if (audioItem.uri != null) {
                if (audioItem.uri.length() > 0) {
                    listeningText = audioItem.uri;
                } else {
                    listeningText = "";
                }
            }
        }
        // Text is wrapped in the "listening to" string; none stays empty for the caller's fallback.
        if (listeningText.length() > 0) {
            listeningText = getString(R.string.listening_to, listeningText);
        }
        return listeningText;
    }

    /**
     * Cancelling the progress dialog cancels the fetch, forgets the pending item and removes the
     * dialog so it is created afresh next time. Once the fetch is over, infoTask is null and a
     * cancel does nothing.
     */
    private Dialog.OnCancelListener canceler = new Dialog.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            if(infoTask != null) {
                infoTask.cancel(true);
                infoTask = null;
                gettingTrackInfo = null;
                removeDialog(DIALOG_GET_TRACK_INFO);
            }
        }
    };

    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog mechanism. 3 is the progress
     * dialog and 2 the info dialog.
     */
    static final int DIALOG_GET_TRACK_INFO = 3;
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState. It stays
     * null until the info dialog has been created once.
     */
    View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;

    /**
     * These texts fill the info dialog's sections. showTrackInfo sets them, and the bundle
     * restores them after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched. It is saved as a Parcelable, so a recreated screen
     * shows the progress dialog again and restarts the fetch.
     */
    AudioItem gettingTrackInfo;

    TrackInfoLoader infoTask;

    /**
     * volatile makes a write from any thread visible to the main-thread reads in isNewBadHtml. The
     * value is restored from the bundle under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the URI is non-null and differs from lastBadHtml. For a stream whose URI equals
     * it, onPrepareDialog shows empty info instead of fetching again.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && html.equals(lastBadHtml) == false);
    }

    /**
     * The framework calls this once per id and caches the dialog until removeDialog. The info
     * dialog's OK button and its cancel both clear showingTrackInfo, so it is not restored after
     * recreation. The progress dialog is indeterminate and uses canceler.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final AlertDialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
                return dialog;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(canceler);
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the toolbar as an action with its own icon when sharing is
        // on, and removed otherwise.
        if(shareActionEnabled) {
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
        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed is started now that the item is known.
        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // This three-argument super overload comes from AndromoActivity. Its result is what this
        // method returns.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Cancels a running info fetch and drops the service reference. The bundle saved earlier still
     * holds gettingTrackInfo.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    /**
     * Share uses the service's now-playing text, when a track is loaded and the text is not
     * no-track, plus a shareable URI. With no loaded track it formats the local current item. With
     * no text at all it falls back to the app name. Items left with retVal false are also passed
     * to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share: {
                String listeningText = "";
                if(audioService != null && audioService.isTrackLoaded()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    final String TITLE_SEPARATOR = " ";
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
                        listeningText = nowPlayingText;
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasShareableUri()) {
                            if (listeningText.length() > 0) {
                                listeningText = listeningText + TITLE_SEPARATOR;
                            }
                            listeningText = listeningText + audioItem.uri;
                        }
                    }
                } else if(playlist != null) {
                    final int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        listeningText = buildListeningText(audioItem);
                    }
                }
                if(listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                retVal = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                retVal = true;
                break;
            // This entry always shows the no-current-track toast and does not move the list.
            case R.id.goto_current_track:
                retVal = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(newMode, null);
                // retVal stays false for both shuffle entries, so super also receives them after
                // the mode is set.
                retVal = false;
                break;
            case R.id.shuffle_mode_off:
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(newMode, null);
                retVal = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries change the mode only when a playlist exists. Otherwise they fall
                // through to super.
                if(playlist != null) {
                    final Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                    retVal = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    final Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                    retVal = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    final Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                    retVal = true;
                }
                break;
            // The scroll position is saved first, so refreshPlaylistView can restore it when
            // PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                retVal = true;
                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
                break;
            default:
                break;
        }
        if(retVal == false) {
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    /**
     * Stores the list scroll position and the playlist state every time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the info dialog, each section's heading, line and text are
     * shown when its value is non-empty and hidden otherwise. For the progress dialog, the fetch
     * is chosen by item type: stream metadata for streams, the asset file for bundled assets, and
     * the URI for anything else. A missing item posts Audio324911_TrackInfoFailure.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO:
                if(showingTrackInfo && trackInfoView != null) {
                    final TextView titleTextView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                    if(titleTextView != null) {
                        if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading;
                    View line;
                    TextView textView;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description is
                                // laid out. Scrolling earlier would be limited by the old content
                                // height.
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
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO:
                if(gettingTrackInfo != null) {
                    AudioItem trackInfoItem = gettingTrackInfo;
                    if (trackInfoItem.type.isStream()) {
                        // A stream whose URI equals lastBadHtml is not fetched again. Empty info
                        // is shown at once.
                        if (Audio324911.this.isNewBadHtml(trackInfoItem.uri)) {
                            gettingTrackInfo = trackInfoItem;
                            PlaylistCallbacks.CompletionListener trackInfoProgressHandler =
                                    new Audio324911_StreamInfoListener(this, trackInfoItem);
                            HtmlFetchTask htmlFetchTask = new HtmlFetchTask(trackInfoProgressHandler);
                            Audio324911.this.infoTask = htmlFetchTask;
                            htmlFetchTask.execute(new String[]{trackInfoItem.uri});
                        } else {
                            showTrackInfo(trackInfoItem, TrackInfo.empty());
                        }
                    } else {
                        gettingTrackInfo = trackInfoItem;
                        MetadataListener trackInfoProgressHandler =
                                new Audio324911_MetadataListener(this, trackInfoItem);
                        if (trackInfoItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoProgressHandler);
                            Audio324911.this.infoTask = assetInfoTask;
                            try {
                                String fromUri = trackInfoItem.uri;
                                String audioFolder = playlist.folder;
                                // Bundled asset paths are relative to the playlist folder. For
                                // example, folder "music" and URI "a.mp3" open "music/a.mp3",
                                // while a null or empty folder keeps the URI as is.
                                if(audioFolder != null && "".equals(audioFolder) == false) {
                                    fromUri = audioFolder + "/" + fromUri;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor. The catch clears the task state and posts a
                                // fallback that shows whatever the item itself holds.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fromUri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                Audio324911.this.infoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Audio324911_TrackInfoFallback(this, trackInfoItem));
                                }
                            }
                        } else {
                            LocalInfoTask localInfoTask = new LocalInfoTask(trackInfoProgressHandler);
                            Audio324911.this.infoTask = localInfoTask;
                            localInfoTask.execute(new String[]{trackInfoItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio324911_TrackInfoFailure(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The track info fetch is over: a later cancel of the progress dialog finds no task to cancel.
     */
    void clearTrackInfoTask() {
        infoTask = null;
    }

    /**
     * Nothing is pending any more, so a recreated screen does not fetch again.
     */
    void clearPendingTrackItem() {
        gettingTrackInfo = null;
    }

    /**
     * New track info is shown from its top (onPrepareDialog scrolls to trackInfoScrollY).
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the task and pending item at once, then on the main thread replaces the progress
     * dialog with the info dialog. With real stream info, the stream title is added under the item
     * title after two line separators, and the status, listener counts and bitrate are listed.
     * TrackInfo.empty() is recognised by reference and gives just the title and description.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        infoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String lineSeparator = System.getProperty("line.separator");
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        if (trackInfo.getStreamTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator +
                                lineSeparator + trackInfo.getStreamTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A non-zero status reads online and zero reads offline. Each count
                        // follows on its own line.
                        trackInfoShoutcast =
                            getString((trackInfo.status != 0) ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                            lineSeparator +
                            getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                                    trackInfo.uniqueListeners) +
                            lineSeparator +
                            getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                            lineSeparator +
                            getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                            lineSeparator +
                            getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // These are emptied so onPrepareDialog hides the artist, album and year
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Audio324911.this.showDialog(DIALOG_TRACK_INFO);
                    // Its result is not used.
                    Audio324911.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the stored modes. An unexpected
     * repeat mode ticks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    subItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if(subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if(repeat != null) {
            SubMenu subMenu = repeat.getSubMenu();
            if(subMenu != null) {
                MenuItem subItem;
                Playlist.RepeatMode mode = getRepeatMode();
                int menuId;
                switch (mode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                subItem = subMenu.findItem(menuId);
                if(subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable playlists are refreshed when returning to the screen. An EXPANDED status
     * triggers a new expansion, SAVED reloads the file if it is at most a day old, and other
     * states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio324911_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 1000 * 60 * 60 * 24;
                this.loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the framework is retaining this instance across a configuration change. onPause
     * sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

   /**
    * The keys written here must match those read in onCreate, including "LastBad7Html". The info
    * dialog's scroll offset is read from the live view only while that dialog is showing.
    * Otherwise the last stored trackInfoScrollY is not saved.
    */
   @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once, guarded by both bind flags, and binds the cache service while
     * it is not bound. Then it registers the three receivers. onStop undoes all of this except the
     * cache binding. The closing refresh shows the controls from a connection that is already
     * live.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(serviceBound == false && serviceStarting == false) {
            serviceStarting = true;
            // The START action with player type 0 is only used for binding. Playing later sends
            // the service's own play action.
            final Intent startIntent = new Intent("com.melralin.ebiet.g.ade.mp3.ebietgade.audio.action.START", null,
                    Audio324911.this, AudioService.class);
            startIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound once and never unbound.
        if(cacheBound == false) {
            bindService(new Intent("com.melralin.ebiet.g.ade.mp3.ebietgade.AudioCache.action.START", null,
                    Audio324911.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.melralin.ebiet.g.ade.mp3.ebietgade.broadcast.STATE_CHANGED");
            filter.addAction("com.melralin.ebiet.g.ade.mp3.ebietgade.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melralin.ebiet.g.ade.mp3.ebietgade.broadcast.POSITION_CHANGED");
            filter.addAction("com.melralin.ebiet.g.ade.mp3.ebietgade.broadcast.TRACK_CHANGED");
            filter.addAction("com.melralin.ebiet.g.ade.mp3.ebietgade.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.melralin.ebiet.g.ade.mp3.ebietgade.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melralin.ebiet.g.ade.mp3.ebietgade.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324911.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324911.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324911.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324911.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. Then it
     * cancels the cache pass, unbinds the player, unregisters the receivers, drops the cached
     * title and seek bar views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(playlistExpandable && Audio324911_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }
        if(cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        if(serviceBound == true || serviceStarting == true) {
            // Unbinding also happens while only starting, because bindService was already called
            // and the connection must be released either way.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, final int titleColor) {
        // -1 means no swatch, in which case the bar keeps its background and only the text colors
        // are applied.
        if(swatch != -1) {
            toolbarColor = swatch;
            final LinearLayout layout =(LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    /**
     * activeColor is the given title color, or the toolbar theme's text color when -1 is passed
     * and a theme is set. inactiveColor is the theme's secondary text color, or activeColor
     * without a theme. Controls and texts get the active tint and both indicators the inactive
     * one, until their update methods retint them by mode.
     */
    private void applyThemeColors(int titleColor) {
        if(titleColor == -1) {
            int theme = ThemeUtils.getResourceIdFromAttr(this,
                    R.attr.toolbar_theme);
            if (theme != 0) {
                titleColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, theme));
                activeColor = titleColor;
            }
        } else {
            activeColor = titleColor;
        }
        inactiveColor = activeColor;
        int theme = ThemeUtils.getResourceIdFromAttr(Audio324911.this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createTheme(this, theme), activeColor);
        }

        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Records the text as statusText, which is saved across recreation and compared with the
     * no-track text in the receiver. It then shows the text in the title view it looks up lazily.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (Audio324911.this.titleView == null) {
            Audio324911.this.titleView = (TextView) Audio324911.this.findViewById(R.id.track_title);
        }
        if(Audio324911.this.titleView != null) {
            Audio324911.this.titleView.setText(statusText);
        }
    }

    /**
     * Only redraws the rows. The playlist and the service are not touched.
     */
    private void playlistReset() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Saves the first fully visible row, with -1 (none visible) stored as 0, and
     * refreshPlaylistView scrolls back to it. When a playlist exists, it also stores its playback
     * state name and current index.
     */
    private void saveListState() {
        if(layoutManager != null) {
            int listIndex = -1;
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = Audio324911.this.getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
}
