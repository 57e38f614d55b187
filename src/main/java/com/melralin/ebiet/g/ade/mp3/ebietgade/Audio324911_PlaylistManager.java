/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a broadcast with the DEFAULT category. The playlist from the
 * last successful load or expand is kept in a static field shared by every instance, so an expand
 * or save request works on whatever an earlier request left there. Each step records its status in
 * a volatile field and in private SharedPreferences, so the static query helpers can read progress
 * from any context. A cancel intent is handled in onStartCommand on the main thread, before
 * queuing, by flagging the current loader or expander.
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

public class Audio324911_PlaylistManager extends IntentService
{
  public static final String ACTION_LOAD            = "com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324911.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND          = "com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324911.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE            = "com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324911.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL          = "com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324911.PlaylistManager.action.CANCEL";

  public static final String BROADCAST_ERROR        = "com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324911.PlaylistManager.broadcast.ERROR";
  public static final String BROADCAST_PLAYLIST_LOADED  = "com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324911.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED  = "com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324911.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED   = "com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324911.PlaylistManager.broadcast.PLAYLIST_SAVED";

  public static final String EXTRA_STATUS                   = "com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.STATUS";
  public static final String EXTRA_FILENAME                 = "com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID              = "com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_FILES_RES_ID            = "com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID            = "com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID      = "com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID      = "com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS        = "com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_SAVE_AFTER_EXPANDING     = "com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  public static final String PREFS = "com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324911.PlaylistManager";
  public static final String PREF_STATUS = "STATUS";

  /**
   * Static, so it outlives one service run. It is written on the worker thread by load and expand,
   * and by setCurrentPlaylist from callers; receivers read it through getCurrentPlaylist after a
   * loaded or expanded broadcast.
   */
  private static Playlist currentPlaylist;

  /**
   * Mirrors the last value given to setStatus. broadcastError and the not-loaded broadcast send
   * its name. onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the most recent load or save task, so the main-thread cancel and onDestroy paths can
   * reach it while the worker runs it.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a cancel intent and never cleared in this class, so it affects every later intent
   * this instance handles.
   */
  private volatile boolean cancelled;

  public Audio324911_PlaylistManager()
  {
    super("Audio324911_PlaylistManager");
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns UNKNOWN when nothing is stored. The stored string comes from name() in setStatus, so
   * valueOf maps it back to the same constant; a string that is not a constant name would make
   * valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    final SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
    if (prefs != null)
    {
      if (prefs.contains(PREF_STATUS))
      {
        status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }

    return status;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);

    if (status == PlaylistStatus.EXPANDING)
      return true;
    else
      return false;
  }

  /**
   * Like the other two helpers, this reads the stored status rather than a live instance, so it
   * reports the last value written until the next setStatus.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);

    if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
      return true;
    else
      return false;
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);

    if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
      return true;
    else
      return false;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * The field is set first, then the preference. commit() writes synchronously, so a getStatus
   * call made after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;

    final SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    if (prefs != null)
    {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(PREF_STATUS, newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Carries the current status name, so callers should call setStatus before this to say which
   * failure occurred. A null filename or ID is left out of the intent.
   */
  private void broadcastError(String filename, String playlistID)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);

    if (playlistID != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

    sendBroadcast(intent);
  }

  /**
   * Returns null on cancel, loader failure, stale data, a missing file or an IOException. On
   * cancel or failure the status is not changed here, so it stays at whatever the caller set.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();

    if (loader != null)
    {
      try
      {
        long start = System.currentTimeMillis();

        loader.load(this, filename);

        if ((loader.isCancelled() == true) || (loader.isFailed() == true))
          /* cancelled or failed to load playlist */
          return playlist;

        // Age is measured from just before the load started. Example: with maxAge 86,400,000 (one
        // day) and a timestamp 90,000,000 ms older than start, age exceeds maxAge and the result
        // is STALE. A negative age, meaning a timestamp after start, is also STALE. A maxAge of
        // zero or less turns the check off.
        long age = start - loader.timestamp;

        if (maxAge > 0 && (age < 0 || age > maxAge))
        {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }

        playlist = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * A null playlist or a null or empty filename skips saving and falls through to ERROR_SAVING
   * with an error broadcast. Otherwise the loader field is replaced by a saving loader, and
   * onDestroy leaves that loader alone while the status is SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist != null && filename != null && !"".equals(filename))
    {
      /* save playlist */

      setStatus(PlaylistStatus.SAVING);

      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null)
      {
        try
        {
          loader.save(this, filename);

          setStatus(PlaylistStatus.SAVED);

          /* broadcast saved playlist */

          Intent intent = new Intent();
          intent.setAction(BROADCAST_PLAYLIST_SAVED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(EXTRA_FILENAME, filename);

          sendBroadcast(intent);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }

      return;
    }

    /* something went wrong */
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // The loader is only marked cancelled if it is running or pending, and never while a save is
    // in progress.
    if (status != PlaylistStatus.SAVING && loader != null)
    {
      if (loader.isRunning() || loader.isPending())
        loader.state = Playlist.PlaylistLoader.LoadTaskState.CANCELLED;
    }

    if (expander != null)
    {
      if (expander.isRunning() || expander.isPending())
        expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default is one day (24 hours).
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

        if (filename != null && !"".equals(filename))
        {
          Playlist playlist = loadPlaylist(filename, maxAge);

          // Cancellation is checked before the result, so a cancel reported by the flag, the
          // loader or the expander field wins even if a playlist came back.
          if (cancelled == true || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
          {
            /* cancelled playlist load */
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            /* if playlist is loaded, broadcast to caller */

            if (playlist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // The shared playlist is set before sending, so a receiver that calls
              // getCurrentPlaylist sees the new one.
              currentPlaylist = playlist;
              loadedIntent.putExtra(EXTRA_FILENAME, filename);

              sendBroadcast(loadedIntent);
            }
          }
          else
          {
            /* if playlist was not loaded, broadcast to caller */

            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells the receiver why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING,
            // or still LOADING when the loader failed without throwing.
            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

            sendBroadcast(notLoadedIntent);
          }
        }
        else
        {
          /* no filename provided */
          setStatus(PlaylistStatus.ERROR_LOADING);
          // Also reached for an empty filename, which is then sent as an empty extra.
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        /* expand currentPlaylist, and save it if extra in intent indicates to do so */

        final Playlist playlist = currentPlaylist;

        // Expansion needs a playlist already set by a load, an earlier expand or
        // setCurrentPlaylist.
        if (playlist == null)
        {
          /* nothing to expand */
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        String playlistID = null;

        if (playlist != null)
          playlistID = playlist.id;

        // All four resource IDs must be supplied. A missing one reads as 0, which is not a valid
        // resource ID for getStringArray.
        final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename forces no save. A null filename keeps the extra's value, and
        // savePlaylist then reports ERROR_SAVING.
        final boolean saveAfterExpanding = ("".equals(filename))? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        Playlist expandedPlaylist = null;

        if (cancelled == true)
        {
          /* cancelled playlist expansion */
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          // After this branch expandedPlaylist stays null. The final "cancelled == false" test
          // below then stops a second error broadcast.
          broadcastError(null, playlist.id);
        }
        else if (playlist != null)
        {
          /* expand playlist */

          Resources resources = getResources();
          if (resources != null)
          {
            // The expander takes the source playlist's id and name plus its description, author,
            // category and artwork, so the expanded playlist keeps that metadata.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

            if (expander != null)
            {
              final String files[] = resources.getStringArray(filesResID);
              final String titles[] = resources.getStringArray(titlesResID);
              final String descriptions[] = resources.getStringArray(descriptionsResID);
              final String trackTypes[] = resources.getStringArray(trackTypesResID);

              expander.description = playlist.description;
              expander.author = playlist.author;
              expander.category = playlist.category;
              expander.artwork = playlist.artwork;

              expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }

        // Checked after expand returns, so a cancel sent during expansion is reported as
        // CANCELLED_EXPANDING even if a partial result was built.
        if (expander != null && expander.isCancelled())
        {
          /* cancelled playlist expansion */
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistID);
        }
        else if (expandedPlaylist != null)
        {
          /* if playlist expanded, broadcast to caller */

          setStatus(PlaylistStatus.EXPANDED);

          if (expandedPlaylist != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The expanded playlist replaces the shared one before the broadcast, so a later save
            // request stores the expanded form.
            currentPlaylist = expandedPlaylist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

            sendBroadcast(expandedIntent);
          }

          if (saveAfterExpanding == true)
          {
            // Runs after the expanded broadcast is sent, so the status moves on from EXPANDED to
            // SAVING and then to SAVED or ERROR_SAVING.
            savePlaylist(expandedPlaylist, filename);
          }
        }
        else if (cancelled == false)
        {
          /* something went wrong */
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          // Reached when expansion built nothing and no cancel was seen.
          broadcastError(null, playlistID);
        }

      }
      else if (ACTION_SAVE.equals(action))
      {
        // savePlaylist sets SAVING again. Setting it here as well means the status is SAVING
        // before the filename is read.
        setStatus(PlaylistStatus.SAVING);

        /* save currentPlaylist */

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final Playlist playlist = currentPlaylist;

        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        /* cancel is handled in onStartCommand */
      }
    }
  }

  /**
   * Runs on the main thread when the intent arrives, before it is queued, so a cancel reaches a
   * task that is still running instead of waiting behind it. The cancel intent still goes to super
   * and later reaches onHandleIntent, where it does nothing.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;

        // The loader's state is set directly; the load or save code is expected to notice
        // CANCELLED through isCancelled.
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.LoadTaskState.CANCELLED;

        if (expander != null)
          expander.cancel();

        stopSelf();
      }

    }

    return super.onStartCommand(intent, flags, startId);
  }

}
