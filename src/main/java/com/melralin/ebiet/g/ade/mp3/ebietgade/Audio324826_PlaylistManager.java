/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the result in a static slot that is read through getLoadedPlaylist. onHandleIntent
 * dispatches on the action: LOAD reads a file with a PlaylistLoader and checks its age, EXPAND
 * rebuilds the loaded playlist from string-array resources with a PlaylistExpander and may then
 * save it, and SAVE writes the loaded playlist out. Each step stores a PlaylistStatus in a field
 * and in private shared preferences, which the static getStatus helpers read, and each outcome is
 * announced by a broadcast. CANCEL is intercepted in onStartCommand.
 */
package com.melralin.ebiet.g.ade.mp3.ebietgade;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio324826_PlaylistManager extends IntentService
{
   /**
    * Static, so the last loaded or expanded playlist outlives any one service instance and is
    * shared with other components in the process.
    */
   private static Playlist loadedPlaylist;
   /**
    * Written on the worker thread and cancelled from onStartCommand or onDestroy on the main
    * thread, hence volatile; savePlaylist also keeps its saving loader here, so a CANCEL request
    * reaches a save too.
    */
   private volatile Playlist.PlaylistLoader loadTask;
   private volatile Playlist.PlaylistExpander expandTask;
   /**
    * Set by a CANCEL request on the main thread and read by the worker after loading and before
    * expanding.
    */
   private volatile boolean cancelled; 
   /**
    * Mirrors the value last passed to setStatus; onDestroy reads it to spare a running save, and
    * sendErrorBroadcast sends its name.
    */
   private volatile PlaylistStatus status;

   public Audio324826_PlaylistManager()
   {
      super("Audio324826_PlaylistManager");
      status = PlaylistStatus.UNKNOWN;
   }

   static Playlist getLoadedPlaylist()
   {
      return loadedPlaylist;
   }
   
   static void setLoadedPlaylist(Playlist playlist)
   {
      loadedPlaylist = playlist;
   }

   /**
    * Reads the persisted status rather than the field, so any component can call it without a
    * service instance; it returns UNKNOWN when nothing is stored yet, and a stored string must
    * name a PlaylistStatus constant or valueOf throws IllegalArgumentException.
    */
   static PlaylistStatus getStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324826.PlaylistManager",  Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS"))
      {
         String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
         status = PlaylistStatus.valueOf(statusStr);
      }
      
      return status;
   }
   
   static boolean isExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.LOADING ||
              status == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.SAVING ||
              status == PlaylistStatus.EXPANDING);
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
   }

   @Override
   public void onDestroy()
   {
      // Only stop the load task if we're not saving the playlist
      if (status != PlaylistStatus.SAVING)
      {
         if (loadTask != null && (loadTask.isPending() || loadTask.isRunning()))
         {
            // Cancel the load task
            loadTask.state = Playlist.PlaylistLoader.LoadTaskState.CANCELLED;
         }
      }
      if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
      {
         // Cancel the task
         expandTask.cancel();
      }
      super.onDestroy();
   }


   /**
    * Runs on the worker thread, one intent at a time, so a LOAD, EXPAND and SAVE never overlap;
    * the main thread touches the shared fields only through onStartCommand and onDestroy.
    */
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if ("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324826.PlaylistManager.action.LOAD".equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            
            String filename = intent.getStringExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.FILENAME");
            // Defaults to one day; a value of zero or less accepts a file of any age (see
            // loadPlaylist).
            long maxAgeMS = intent.getLongExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            
            // A missing or empty filename fails at once with ERROR_LOADING, and the error
            // broadcast carries the filename only if it was non-null.
            if (filename == null || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               sendErrorBroadcast(filename, null);
            }
            else
            {
               Playlist playlist = loadPlaylist(filename, maxAgeMS);
               // Any cancellation, whether by the flag or by either task, overrides the load
               // result, so a playlist read just before a cancel is dropped rather than published.
               if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  sendErrorBroadcast(filename, null);
               }
               else
               {
                  // The status left by loadPlaylist, such as NOT_FOUND, STALE or ERROR_LOADING,
                  // goes out with this broadcast so receivers can tell why nothing loaded.
                  if (playlist == null)
                  {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Send the status
                     broadcastIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.STATUS", status.name());
                     // Send the filename
                     broadcastIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.FILENAME", filename);
                     sendBroadcast(broadcastIntent);       
                  }
                  else
                  {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324826.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Stored before the broadcast so a receiver calling getLoadedPlaylist finds
                     // the new playlist.
                     setLoadedPlaylist(playlist);
                     // Send the filename
                     broadcastIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.FILENAME", filename);
                     sendBroadcast(broadcastIntent);
                  }
               }
            }
         }
         else if ("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324826.PlaylistManager.action.EXPAND".equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = getLoadedPlaylist();
            Playlist newPlaylist = null;
            
            int fileEntriesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int typesResId = 0;

            // Captured before expanding so that error broadcasts name the playlist the request was
            // made for.
            final String prevId = (playlist != null) ? playlist.id : null;
            
            boolean saveAfterExpand = false;
            String filename = null;
            
            // With no loaded playlist nothing is expanded, newPlaylist stays null, and the request
            // ends in ERROR_EXPANDING unless it was cancelled.
            if (playlist != null)
            {
               fileEntriesResId = intent.getIntExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.FILES_RES_ID", 0);
               titlesResId = intent.getIntExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.TITLES_RES_ID", 0);
               descriptionsResId = intent.getIntExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               typesResId = intent.getIntExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               // Get the filename to save after expanding (if specified)
               filename = intent.getStringExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.FILENAME");
               // Saving needs the boolean extra and a filename that is not empty; a null filename
               // passes this test, and savePlaylist then reports ERROR_SAVING.
               saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  sendErrorBroadcast(null, playlist.id);
               }
               else if (playlist != null)
               {
                  Resources r = getResources();
                  if (r != null)
                  {
                     expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                     if (expandTask != null)
                     {
                        String[] fileEntries = r.getStringArray(fileEntriesResId);
                        String[] titles = r.getStringArray(titlesResId);
                        String[] descriptions = r.getStringArray(descriptionsResId);
                        String[] types = r.getStringArray(typesResId);
                        
                        // Fields that are not rebuilt from the resources are handed over from the
                        // old playlist.
                        expandTask.author = playlist.author;
                        expandTask.artwork = playlist.artwork;
                        expandTask.description = playlist.description;
                        expandTask.category = playlist.category;
                        
                        newPlaylist = expandTask.expand(fileEntries,
                                                        titles, descriptions, types).build();
                     }
                  }
               }
            }
            
            // A cancel that reached the expander overrides any result, and the old ID is reported
            // because no new playlist is published.
            if (playlist != null && expandTask != null && expandTask.isCancelled())
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               sendErrorBroadcast(null, prevId);
            }
            else if (newPlaylist != null)
            {
               setStatus(PlaylistStatus.EXPANDED);
               
               if (newPlaylist != null)
               {
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324826.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  setLoadedPlaylist(newPlaylist);
                  // Send the ID of the expanded playlist
                  broadcastIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                  sendBroadcast(broadcastIntent);       
               }
               
               // The save runs after the EXPANDED broadcast, so receivers first see EXPANDED and
               // then either SAVED or an error, while the persisted status moves on to SAVING and
               // then SAVED or ERROR_SAVING.
               if (saveAfterExpand)
               {
                  savePlaylist(newPlaylist, filename);
               }
            }
            else if (!cancelled)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               sendErrorBroadcast(null, prevId);
            }
         }
         else if ("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324826.PlaylistManager.action.SAVE".equals(action))
         {
            // SAVING is set before the write so that onDestroy leaves the loader running while the
            // file is written.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.FILENAME");
            savePlaylist(getLoadedPlaylist(), filename);
         }
         else if ("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324826.PlaylistManager.action.CANCEL".equals(action))
         {
            // Cancelling is handled in onStartCommand
         }
      }
   }
   
   /**
    * Returns the playlist only when the file loads and is fresh enough; every other path returns
    * null, and the status names the reason wherever this method sets one.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMS)
   {
      Playlist playlist = null;
      
      loadTask = new Playlist.PlaylistLoader();
      if (loadTask != null)
      {
         try
         {
            // Save the current time
            long nowMS = System.currentTimeMillis();
            // nowMS is taken before loading, so the time spent reading does not add to the file's
            // age.
            loadTask.load(Audio324826_PlaylistManager.this, filename);
            // A cancelled or failed load returns null without touching the status, which stays
            // LOADING from the caller.
            if (loadTask.isCancelled() ||
                loadTask.isFailed())
            {
               return null;
            }
            
            // With the default limit of 86,400,000 ms, a loader timestamp two days old gives an
            // age of 172,800,000 ms, which fails the check below and marks the playlist STALE.
            long fileAgeMS = (nowMS - loadTask.timestamp);

            // A limit of zero or less turns the age check off; a negative age, from a timestamp
            // later than now, counts as stale.
            if (maxAgeMS <= 0 ||
                fileAgeMS >= 0 && fileAgeMS <= maxAgeMS)
            {
               playlist = loadTask.getPlaylist(Audio324826_PlaylistManager.this);
            }
            else
            {
               setStatus(PlaylistStatus.STALE);
               return null;
            }
            
            // FRESH: the file was read and is within its age limit.
            setStatus(PlaylistStatus.FRESH);
         }
         catch (FileNotFoundException e)
         {
            // This catch must come before the IOException catch, because FileNotFoundException is
            // its subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
         }
      }
      
      return playlist;
   }

   /**
    * Always ends in exactly one broadcast: PLAYLIST_SAVED with the filename on success, or
    * ERROR_SAVING through the error broadcast when the playlist or filename is missing or the
    * write throws IOException.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      // Save the playlist
      boolean saved = false;

      if (playlist != null &&	filename != null && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         
         loadTask = new Playlist.PlaylistLoader(playlist);
         if (loadTask != null)
         {
            try
            {
               loadTask.save(Audio324826_PlaylistManager.this, filename);
               setStatus(PlaylistStatus.SAVED);
               saved = true;
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
         }
      }
      
      if (saved)
      {
         Intent broadcastIntent = new Intent();
         broadcastIntent.setAction("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324826.PlaylistManager.broadcast.PLAYLIST_SAVED");
         broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
         // Send the saved filename
         broadcastIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.FILENAME", filename);
         sendBroadcast(broadcastIntent);       
      }
      else
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         sendErrorBroadcast(filename, null);
      }
   }
   
   /**
    * commit writes synchronously, so a getStatus call made elsewhere right after sees the new
    * value; the blocking write happens on the worker thread, where all callers run.
    */
   private void setStatus(PlaylistStatus newStatus)
   {
      this.status = newStatus;
      // Save the status to the shared preferences
      SharedPreferences prefs = getSharedPreferences("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324826.PlaylistManager",  Context.MODE_PRIVATE);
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
   
   /**
    * Sends the current status name, so callers must set the status first; the filename and
    * playlist ID extras are added only when non-null, and each caller passes one or the other.
    */
   private void sendErrorBroadcast(String filename, String playlistId)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324826.PlaylistManager.broadcast.ERROR");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Send the status
      broadcastIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.STATUS", status.name());
      
      if (filename != null)
      {
         // Send the filename
         broadcastIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.FILENAME", filename);
      }
      if (playlistId != null)
      {
         // Send the playlist ID
         broadcastIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      
      sendBroadcast(broadcastIntent);       
   }
   
   

   /**
    * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
    * earlier request is still being handled on the worker; super then queues the CANCEL intent,
    * and onHandleIntent ignores it.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         if ("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324826.PlaylistManager.action.CANCEL".equals(action))
         {
            cancelled = true;
            if (loadTask != null)
            {
               loadTask.state =
                  Playlist.PlaylistLoader.LoadTaskState.CANCELLED;
            }

            if (expandTask != null)
            {
               // Cancel the task
               expandTask.cancel();
            }
            this.stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }


}
