/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast. onHandleIntent picks the work from the intent action.
 * LOAD reads a file through a PlaylistLoader and checks its age, EXPAND builds a new Playlist from
 * the current one plus four string-array resources, and SAVE writes the current playlist to a
 * file. A loaded or expanded playlist is kept in a static field that other classes read and write
 * through getCurrentPlaylist and setCurrentPlaylist. Each status change is stored both in a field
 * and in shared preferences, so other components can check progress through the static is… methods
 * without holding a service instance.
 */
package com.melralin.ebiet.g.ade.mp3.ebietgade;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio324848_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives this service instance; later LOAD, EXPAND and SAVE requests, in this or
   * a new instance, work from it.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Written by onStartCommand on the main thread and read on the worker thread, hence volatile. It
   * is never reset, so every later LOAD or EXPAND handled by this instance reports cancellation.
   */
  private volatile boolean cancelled = false;
  /**
   * Hold the running worker so that onStartCommand and onDestroy can cancel it from another
   * thread.
   */
  private volatile Playlist.PlaylistExpander expander = null;
  private volatile Playlist.PlaylistLoader loader = null;
  /**
   * Last value written by setStatus; broadcastError and the not-loaded broadcast send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio324848_PlaylistManager()
  {
    super("Audio324848_PlaylistManager");
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * These checks read the persisted status, not the field, so they reflect the last status any
   * instance wrote. The status stays at LOADING or EXPANDING if no final status was written
   * afterwards.
   */
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = readStatus(wrapper);
    return (savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = readStatus(wrapper);
    return (savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns a playlist only when the load was neither cancelled nor failed and the playlist is
   * fresh enough. It sets STALE, FRESH, NOT_FOUND or ERROR_LOADING. If the loader reports
   * cancelled or failed without throwing, the status is left as the caller set it.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        // The time is taken before loading, so the time spent reading the file does not count
        // toward the playlist's age.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          // A non-positive maximum age accepts playlists of any age
          long age = now - this.loader.timestamp;
          // Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now give age
          // 90,000,000, which is too old, so the result is STALE and null. A timestamp later than
          // now gives a negative age, which is also STALE.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          return playlist;
        }
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failureStatus);
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN when the preferences are unavailable or hold no STATUS key. The preferences
   * name and key must match those used in setStatus.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324848.PlaylistManager", MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      savedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return savedStatus;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
   * plus an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        // On success it sets SAVED and broadcasts PLAYLIST_SAVED with the filename. The return
        // keeps the error steps below from running.
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324848.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(savedIntent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    // Reached both for rejected input and for an IOException during save.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    // commit() writes synchronously, so the stored status is in place before any broadcast that
    // follows a setStatus call.
    SharedPreferences prefs = getSharedPreferences("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324848.PlaylistManager", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId)
  {
    // Carries the current status name so receivers can tell which step failed; the filename and
    // playlist id are added only when non-null.
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324848.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      errorIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      errorIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(errorIntent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // A loader is left alone while the status is SAVING, so destroying the service does not mark a
    // save in progress as cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
    {
      this.loader.state = Playlist.PlaylistLoader.LoadTaskState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
    {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324848.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is recorded before the filename is checked, so even an empty filename passes
      // through LOADING before ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.FILENAME");
      // The default maximum age is one day (24 hours).
      long maxAgeMillis = intent.getLongExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
      // Cancellation is checked after loading ends, so a cancelled request discards any playlist
      // it read. An expander left from an earlier EXPAND in this instance also counts.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      // A playlist that is stale, missing or unreadable gets a PLAYLIST_NOT_LOADED broadcast
      // carrying the status, not an ERROR broadcast.
      if (loadedPlaylist == null)
      {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notLoadedIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(notLoadedIntent);
        return;
      }
      Intent loadedIntent = new Intent();
      loadedIntent.setAction("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324848.PlaylistManager.broadcast.PLAYLIST_LOADED");
      loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The playlist is stored before the broadcast, so receivers that call getCurrentPlaylist see
      // the new playlist.
      setCurrentPlaylist(loadedPlaylist);
      loadedIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.FILENAME", filename);
      sendBroadcast(loadedIntent);
      return;
    }
    if ("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324848.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist sourcePlaylist = getCurrentPlaylist();
      // With no current playlist there is nothing to expand; the error broadcast carries neither a
      // filename nor an id.
      if (sourcePlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = sourcePlaylist.id;
      int filesResId = intent.getIntExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.FILENAME");
      // Saving after the expansion needs both the flag and a filename other than empty;
      // savePlaylist also rejects a null filename.
      boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
      Playlist expandedPlaylist = null;
      // The flag is checked once before expanding; a cancel that arrives during expand() is caught
      // by the expander check below.
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, sourcePlaylist.id);
      }
      else
      {
        Resources resources = getResources();
        if (resources != null)
        {
          this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            // The new playlist keeps the source's id and name through the constructor, and its
            // timeAdded, author, description and artwork through these fields.
            Playlist.PlaylistExpander currentExpander = this.expander;
            currentExpander.timeAdded = sourcePlaylist.timeAdded;
            currentExpander.author = sourcePlaylist.author;
            currentExpander.description = sourcePlaylist.description;
            currentExpander.artwork = sourcePlaylist.artwork;
            expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // A cancel during expand() discards the result even if a playlist was built.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      // The order is EXPANDED, then the store and broadcast, then the optional save, so SAVED or
      // ERROR_SAVING follows EXPANDED.
      if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        if (expandedPlaylist != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324848.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          setCurrentPlaylist(expandedPlaylist);
          expandedIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          sendBroadcast(expandedIntent);
        }
        if (saveAfterExpanding)
          savePlaylist(expandedPlaylist, filename);
      }
      else if (!this.cancelled)
      {
        // Skipped when the cancelled flag was set, because that branch has already broadcast
        // CANCELLED_EXPANDING.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if ("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324848.PlaylistManager.action.SAVE".equals(action))
    {
      // savePlaylist sets SAVING again. A null current playlist ends in ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.FILENAME"));
      return;
    }
    // The CANCEL action is handled in onStartCommand
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // CANCEL is handled here on the main thread because the worker thread may be busy with the
    // request it is cancelling. The intent still goes to super and is queued, but onHandleIntent
    // matches no action for it.
    if ((intent != null) && ("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324848.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
      {
        this.loader.state = Playlist.PlaylistLoader.LoadTaskState.CANCELLED;
      }
      if (this.expander != null)
      {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
