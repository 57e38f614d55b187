/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action string. Each step records a PlaylistStatus both in the
 * status field and in private SharedPreferences, so the static readStatus and is… helpers can
 * check progress from any ContextWrapper. Outcomes go out as broadcasts: loaded, not loaded,
 * expanded, saved, or an error carrying the status name. A loaded or expanded playlist is kept in
 * a static field, which EXPAND and SAVE read, so they rely on an earlier LOAD or
 * setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main thread, by flagging the
 * running loader or expander.
 */
package com.melralin.ebiet.g.ade.mp3.ebietgade;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio324934_PlaylistManager extends IntentService 
{
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread; volatile makes the write visible across them.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the latest load or save task so onStartCommand and onDestroy can mark it cancelled
	 * while it runs.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives any one service instance and is what EXPAND and SAVE act on.
	 */
	private static Playlist currentPlaylist = null;
	
	public Audio324934_PlaylistManager() 
	{
		super("Audio324934_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;		
	}
	
	/**
	 * Returns null whenever no usable playlist results: cancelled or failed load, stale data,
	 * missing file or I/O error. Age is the start time minus the loader's timestamp; a maxAgeMs of
	 * zero or less turns the check off. Example: with the one-day default of 86,400,000 ms, a
	 * timestamp 90,000,000 ms old gives STALE and null, and a timestamp in the future gives a
	 * negative age, which is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs)
	{
		Playlist playlist = null;
		
		// Kept in the field before loading so a CANCEL arriving during load() can reach it.
		loader = new Playlist.PlaylistLoader(); 
				
		if (null != loader)
		{
			try
			{
				long ts = System.currentTimeMillis();				
				
				loader.load(this, filename);

				// A cancelled or failed load sets no status here, leaving LOADING; the caller
				// checks cancellation itself.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = ts - loader.timestamp;
					
					if (0 < maxAgeMs && (0 > age || age > maxAgeMs)) {
						updateStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnfe) 
			{
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when updateStatus has never stored a value; Enum.valueOf throws if the
	 * stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) 
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
    	SharedPreferences settings =
    			context.getSharedPreferences("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324934.PlaylistManager", 
						  					 Context.MODE_PRIVATE);

    	if (null != settings && settings.contains("STATUS")) 
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
    	return status;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise wraps the
	 * playlist in a new loader, saves it and broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) 
	{
		if (playlist == null || filename == null || "".equals(filename)) 
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);			
		}
		else
		{
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist); 
					
			if (null != loader)
			{
				try {
					loader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324934.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);					
				}
				catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);					
				}
			}
		}		
	}
	
	/**
	 * Sends the current status name, so callers must call updateStatus before this for the
	 * broadcast to carry the right reason.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();										
		broadcastIntent.setAction("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324934.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);		
	}
	
	/**
	 * commit() writes synchronously, so once this returns readStatus in this process sees the new
	 * value.
	 */
	private void updateStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences settings =
				getSharedPreferences("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324934.PlaylistManager", 
		    						 Context.MODE_PRIVATE);
		if (null != settings) 
		{
    		SharedPreferences.Editor editor = settings.edit();
    		if (null != editor)
    		{
    			editor.putString("STATUS", newStatus.name());
    			editor.commit();
    		}
    	}		
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);		
	}
	
	/**
	 * The is… helpers read the persisted status, not the field, so they work without a service
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	/**
	 * A running save is left to finish; an expansion is cancelled in any state.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING) {
			if (null != loader && (loader.isPending() || loader.isRunning())) 
				loader.state = Playlist.PlaylistLoader.LoadTaskState.CANCELLED;			
		}
		
		if (null != expander && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (null != intent) 
		{
	        final String action = intent.getAction();
	        
			if ("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324934.PlaylistManager.action.LOAD".equals(action)) 
			{
				updateStatus(PlaylistStatus.LOADING);
				
				final String filename = 
						intent.getStringExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.FILENAME");
				// The default of 24 * 60 * 60 * 1000 is 86,400,000 ms, one day.
				final long maxAgeMs = 
						intent.getLongExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.MAX_AGE_MILLISECS", 
								            24 * 60 * 60 * 1000);				
				
				if (filename == null || "".equals(filename)) 
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMs); 
									
					// Cancellation wins over any result, so a playlist loaded just before CANCEL
					// is dropped.
					if (cancelled || 
						(null != loader && loader.isCancelled()) ||
						(null != expander && expander.isCancelled())) 
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (null != playlist)
					{
						if (playlist != null) 
						{
							Intent broadcastIntent = new Intent();										
							broadcastIntent.setAction("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324934.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);								
						}
					}
					else
					{
						// Status here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING after a failed load.
						Intent broadcastIntent = new Intent();										
						broadcastIntent.setAction("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);											
					}
				}
			}
			else if ("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324934.PlaylistManager.action.EXPAND".equals(action)) 
			{
				updateStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = getCurrentPlaylist();
				
				if (playlist == null)
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					// Saved before the playlist variable is replaced, so cancel and error
					// broadcasts can still name it.
					final String playlistId = playlist.id;
					// The four ids default to 0, which Resources.getStringArray does not resolve,
					// so callers must supply every one.
					final int filesResId =
							intent.getIntExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId =
							intent.getIntExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId =
							intent.getIntExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId =
							intent.getIntExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = 
							intent.getStringExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.FILENAME");
					boolean save = 
							intent.getBooleanExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
									
					// A null filename is not caught here; savePlaylist rejects it with
					// ERROR_SAVING.
					if ("".equals(filename)) { 
						save = false; // don't save expanded playlist with no filename
					}
					
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
					}
					else if (playlist != null) 
					{
						Resources res = getResources();
						if (res != null) 
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (null != expander) 
							{
								final String[] files = res.getStringArray(filesResId); 
								final String[] titles = res.getStringArray(titlesResId); 
								final String[] descriptions = res.getStringArray(descriptionsResId); 
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Metadata comes from the current playlist, and tracks from the
								// four parallel resource arrays.
								expander.description = playlist.description; 
								expander.category = playlist.category;
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							else playlist = null;
						}
						else playlist = null;
					}
					else
					{
						playlist = null;
					}
					
					// Checked after expand returns, so a playlist produced while CANCEL arrived is
					// discarded.
					if (null != expander && expander.isCancelled())
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
					}
					else if (playlist != null)
					{
						updateStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) 
						{
							Intent broadcastIntent = new Intent();										
							broadcastIntent.setAction("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324934.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);																
						}
						
						// Runs after the PLAYLIST_EXPANDED broadcast, so listeners see the
						// expansion before PLAYLIST_SAVED or a save error.
						if (save) {
							savePlaylist(playlist, filename);
						}				
					}					
					else if (!cancelled)
					{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);						
					}
				}
			}
			else if ("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324934.PlaylistManager.action.SAVE".equals(action)) 
			{
				// With no current playlist, savePlaylist replaces this SAVING with ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = getCurrentPlaylist();
				final String filename = 
						intent.getStringExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);				
			}
			else if ("com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324934.PlaylistManager.action.CANCEL".equals(action)) 
			{
				// handled in onStartCommand
			}
		}		
	}

	/**
	 * Runs on the main thread before the intent is queued, so it can stop work already running on
	 * the worker thread; the CANCEL intent still reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (null != intent && "com.melralin.ebiet.g.ade.mp3.ebietgade.Audio324934.PlaylistManager.action.CANCEL".equals(intent.getAction())) 
		{
			cancelled = true;
			if (null != loader) 
				loader.state = Playlist.PlaylistLoader.LoadTaskState.CANCELLED;
			
			if (null != expander) 
				expander.cancel();
			
			stopSelf();
		}		
		
		return super.onStartCommand(intent, flags, startId);
	}
}
