/*
 * Runs LOAD, EXPAND and SAVE requests for the current playlist one at a time on an IntentService
 * worker thread, and announces each result with a broadcast. LOAD reads a PlaylistFile and keeps
 * the playlist only if it is recent enough. EXPAND rebuilds the loaded playlist with tracks from
 * four string-array resources and can then save the result; SAVE writes the current playlist to a
 * file. Each step records a PlaylistStatus both in a field and in shared preferences, so that
 * static queries work from other components. A CANCEL is handled on the main thread in
 * onStartCommand, which marks running work cancelled and stops the service.
 */
package obvedor.malayalam.MappilaPattukal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

//-------------------------------------------------------

public class PlaylistManager extends IntentService {
	
	/**
	 * Runs LOAD, EXPAND and SAVE intents one at a time on a worker thread. Cancellation comes in
	 * on the main thread through onStartCommand, so these fields are volatile. Once set, cancelled
	 * stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled = false;	
	/**
	 * Replaced by each load or save, so it always refers to the latest one; onStartCommand and
	 * onDestroy read it from the main thread.
	 */
	private volatile PlaylistFile playlistFile;   // used to load playlist from/save to disk
	/**
	 * Kept after an EXPAND finishes, and LOAD also checks whether it was cancelled.
	 */
	private volatile PlaylistExpander expander;   // used to (create and) expand playlist 
	/**
	 * Starts as UNKNOWN in each new instance, while the copy in preferences keeps the last status
	 * across instances.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;   // playlist manager status	
	/**
	 * Static, so the playlist outlives each service instance and other classes can reach it
	 * through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;   // current loaded playlist	
	
	
	// --------------------------------------------------------
	
	
	public PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("PlaylistManager");
	}

	
	// --------------------------------------------------------
	
	
	/**
     * Returns the currently loaded playlist
     */
	
	static Playlist getCurrentPlaylist() {
		// Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
		return currentPlaylist;
	}
	
	
	// ========================================================
	// Private Methods
	// ========================================================
	
	
	/**
     * Loads playlist from file whose name is specified
     *   
     * @param filename Playlist filename
     * @param maxAgeMilliseconds Maximum playlist age, or 0 or less for no limit
     * @return Playlist instance, or null on failure 
     */
	
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMilliseconds) {
		Playlist playlist = null;
		// Kept in a field so onStartCommand and onDestroy can mark it cancelled.
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				long currTimeMillis = System.currentTimeMillis();
				// FileNotFoundException is thrown from openFileInput before load's own try block,
				// so it reaches the first catch below with the file's state still PENDING.
				playlistFile.load(this, filename);
				// A cancelled load sets no status here; the caller sets CANCELLED_LOADING.
				if (playlistFile.isCancelled()
						|| playlistFile.state == TaskState.ERROR) { // playlist not
																	// loaded
					playlist = null;
					if (playlistFile.state == TaskState.ERROR) setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// The age is measured from the time taken before loading. A timestamp in the
					// future gives a negative age, which counts as stale unless there is no limit.
					// With the one-day default (86400000), a file saved 2 hours ago has an age of
					// 7200000 and is FRESH.
					long playlistAge = currTimeMillis - playlistFile.timestamp;
					// A maximum age of 0 or less disables the age check.
					if (maxAgeMilliseconds <= 0L
							|| (playlistAge >= 0L && playlistAge <= maxAgeMilliseconds)) { // loaded
																							// and
																							// recent enough
						playlist = new Playlist(playlistFile, this);
						// Only a fresh playlist is returned. A STALE one yields null, which the
						// caller reports with PLAYLIST_NOT_LOADED.
						setStatus(PlaylistStatus.FRESH);
					} else { // loaded but too old
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) { // file probably not present
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Any other read error, such as an EOFException from a truncated file, ends as
				// ERROR_LOADING.
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	/**
     * Reads playlist status from shared preferences
     *   
     * @param ctx Context to access shared preferences
     * @return Playlist status, or UNKNOWN if it cannot be read 
     */
	
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		// Stays UNKNOWN if no status has been written yet.
		PlaylistStatus pls = PlaylistStatus.UNKNOWN;
		// This must use the same preferences file and STATUS key as setStatus, or every query
		// would read UNKNOWN.
		final SharedPreferences globalPrefs = ctx
				.getSharedPreferences(
						"obvedor.malayalam.MappilaPattukal.Audio88488.PlaylistManager",
						Context.MODE_PRIVATE);
		if (globalPrefs != null) {
			if (globalPrefs.contains("STATUS")) {
				// Values stored here always come from setStatus as enum names. A name outside the
				// enum would make valueOf throw IllegalArgumentException.
				pls = PlaylistStatus.valueOf(globalPrefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return pls;
	}


	/**
     * Sets currently loaded playlist
     *   
     * @param playlist New playlist instance 
     */

	static void setCurrentPlaylist(final Playlist playlist) {
		// A playlist set here is the one that a later EXPAND expands and a later SAVE writes.
		PlaylistManager.currentPlaylist = playlist;
	}


	/**
     * Updates playlist status in shared preferences
     *   
     * @param pls New playlist status 
     */
	
	private void setStatus(final PlaylistStatus pls) {
		// The field supplies the status extra in broadcasts. The preferences copy serves the
		// static status queries.
		status = pls;
		SharedPreferences globalPrefs = getSharedPreferences(
				"obvedor.malayalam.MappilaPattukal.Audio88488.PlaylistManager",
				Context.MODE_PRIVATE);
		if (globalPrefs != null) {
			SharedPreferences.Editor editor = globalPrefs.edit();
			if (editor != null) {
				// Stored by enum name, which readStatus turns back with valueOf.
				editor.putString("STATUS", pls.name());
				// commit writes synchronously, so readStatus sees the new status as soon as this
				// returns.
				editor.commit();
			}
		}
	}


	/**
     * Broadcasts playlist load, expand or save error
     *
     * @param filename Playlist filename 
     * @param playlistId Playlist identifier 
     */
	
	private void broadcastError(final String filename,
			final String playlistId) {
		// Sends the status already stored, so callers must call setStatus first. FILENAME and
		// PLAYLIST_ID are added only when not null, so receivers must allow either to be absent.
		final Intent errIntent = new Intent();
		errIntent
				.setAction("obvedor.malayalam.MappilaPattukal.Audio88488.PlaylistManager.broadcast.ERROR");
		errIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errIntent.putExtra(
				"obvedor.malayalam.MappilaPattukal.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			errIntent.putExtra(
					"obvedor.malayalam.MappilaPattukal.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			errIntent.putExtra(
					"obvedor.malayalam.MappilaPattukal.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		sendBroadcast(errIntent);
	}


    /**
     * Saves playlist to file of the specified name
     *
     * @param playlist Playlist instance
     * @param filename Playlist filename
     */
	
	private void savePlaylist(final Playlist playlist, final String filename) {		
		// Starts as true, so a null playlist or empty filename reports ERROR_SAVING without ever
		// setting SAVING.
		boolean error = true;
		if (playlist != null) {		
			if (!(filename == null || "".equals(filename))) {
				// Also set for a save that follows an EXPAND, so onDestroy sees SAVING and leaves
				// the save alone.
				setStatus(PlaylistStatus.SAVING);
				// Kept in a field so onDestroy can see the save is running and leave it alone.
				playlistFile = new PlaylistFile(playlist);
				if (playlistFile != null) {
					error = false;
					playlistFile.state = TaskState.RUNNING;
					DataOutputStream dos = null;
					try {
						try {
							// MODE_PRIVATE truncates the file first, so a write that fails partway
							// can leave a truncated file whose next load ends in ERROR_LOADING.
							dos = new DataOutputStream(
									new BufferedOutputStream(openFileOutput(
											filename, Context.MODE_PRIVATE)));
							// write also stamps playlistFile.timestamp with the current time, and
							// a later LOAD measures the file's age from it.
							playlistFile.write(dos);
							playlistFile.state = TaskState.DONE;
						} catch (IOException e) {
							playlistFile.state = TaskState.ERROR;
							// Rethrown so the outer catch marks the save as failed after the
							// finally block has closed the stream.
							throw e;
						} finally {
							if (dos != null) {
								// If flush or close throws, the outer catch also receives it. The
								// save is then reported as failed even though the state is already
								// DONE.
								try {
									// Flushing pushes the buffered bytes to the file before close;
									// without it the tail of the playlist could be lost if close
									// failed.
									dos.flush();
								} finally {
									dos.close();
								}
							}
						}	// try-finally
					} catch (IOException e) {
						e.printStackTrace();
						error = true;
					}
				} else {
					return;
				}	// if (playlistFile != null)
			}	// if (!(filename == null || "".equals(filename)))
		}	// if (playlist != null)
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Reached only when the write, flush and close all finished without an IOException.
			setStatus(PlaylistStatus.SAVED);
			final Intent doneIntent = new Intent();
			doneIntent.setAction("obvedor.malayalam.MappilaPattukal.Audio88488.PlaylistManager.broadcast.PLAYLIST_SAVED");
			doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// PLAYLIST_SAVED carries only the filename; unlike ERROR it has no STATUS extra.
			doneIntent.putExtra("obvedor.malayalam.MappilaPattukal.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(doneIntent);
		}
	}
	

	// ========================================================
	// Status Queries
	// ========================================================
	

	/**
     * This method returns boolean value indicating whether playlist is currently expanding, from the  
     * status in shared preferences 
     *   
     * @param ctx Context to access shared preferences
     * @return true if playlist is currently expanding, false otherwise 
     */
	
	static boolean isExpanding(final ContextWrapper ctx) {
		// The status is read from shared preferences, so components that cannot reach this service
		// instance can still query it.
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}


	/**
     * This method returns boolean value indicating whether playlist is currently loading or expanding, from  
     * the status in shared preferences 
     *   
     * @param ctx Context to access shared preferences
     * @return true if playlist is currently loading or expanding, false otherwise 
     */
	
	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus pls = readStatus(ctx);
		return ( (pls == PlaylistStatus.LOADING) || (pls == PlaylistStatus.EXPANDING) );
	}


	/**
     * This method returns boolean value indicating whether playlist is currently saving or expanding, from  
     * the status in shared preferences 
     *   
     * @param ctx Context to access shared preferences
     * @return true if playlist is currently saving or expanding, false otherwise 
     */
	
	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus pls = readStatus(ctx);
		return ( (pls == PlaylistStatus.SAVING) || (pls == PlaylistStatus.EXPANDING) );
	}
	
	
	// ========================================================
	// Overridden Inherited Methods
	// ========================================================
	

	@Override
	public void onCreate() {
		super.onCreate();
	}
	

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {	// a save in progress is not cancelled
			// status is the volatile field that setStatus changes on the worker thread, so this
			// main-thread check sees the latest value.
			if (playlistFile != null
					&& (playlistFile.state == TaskState.PENDING 
					|| playlistFile.state == TaskState.RUNNING)) {
				playlistFile.state = TaskState.CANCELLED;
			}
		}
		// A pending or running expansion is cancelled even while SAVING; a finished one is left as
		// it is.
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if("obvedor.malayalam.MappilaPattukal.Audio88488.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the filename is checked, so even an empty request
				// passes through LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("obvedor.malayalam.MappilaPattukal.PlaylistManager.extra.FILENAME");
				// Without MAX_AGE_MILLISECS the limit is DateUtils.DAY_IN_MILLIS, one day. Sending
				// 0 or less loads a file of any age.
				final long maxAgeMilliSec = intent.getLongExtra("obvedor.malayalam.MappilaPattukal.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); 
				if (filename == null
						|| "".equals(filename)) {
					// For example, a LOAD with FILENAME "" ends here with ERROR_LOADING and an
					// ERROR broadcast whose FILENAME is "".
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSec);
					// Cancellation takes precedence over the load result. A playlist that loaded
					// anyway is discarded.
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// Reached for STALE, NOT_FOUND and ERROR_LOADING. The STATUS extra tells
						// these apart, and currentPlaylist keeps its previous value.
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("obvedor.malayalam.MappilaPattukal.Audio88488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("obvedor.malayalam.MappilaPattukal.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("obvedor.malayalam.MappilaPattukal.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoadedIntent);
							
					} else if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("obvedor.malayalam.MappilaPattukal.Audio88488.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending, so receivers of PLAYLIST_LOADED see the new
						// playlist. It is replaced only on success.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("obvedor.malayalam.MappilaPattukal.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if("obvedor.malayalam.MappilaPattukal.Audio88488.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPANDING is set before any check, so isExpanding reads true for the whole
				// request until the final status is stored.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist;
				// With no playlist set by an earlier LOAD or setCurrentPlaylist, the request ends
				// in ERROR_EXPANDING with neither FILENAME nor PLAYLIST_ID.
				final Playlist unexpandedPlaylist = getCurrentPlaylist();
				if (unexpandedPlaylist != null) {
					final String playlistId = unexpandedPlaylist.getId();
					// A cancel that arrived before this intent was handled skips expansion.
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.getId());
					} else if (unexpandedPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander(
									unexpandedPlaylist.getId(), 
									unexpandedPlaylist.getTitle());
							if (expander != null) {
								// All four resource ids must be supplied. 0 is not a valid
								// resource id, and getStringArray throws
								// Resources.NotFoundException for it.
								final int musicFilesRes = intent.getIntExtra(
										"obvedor.malayalam.MappilaPattukal.PlaylistManager.extra.FILES_RES_ID",
										0);
								final int musicTitlesRes = intent.getIntExtra(
										"obvedor.malayalam.MappilaPattukal.PlaylistManager.extra.TITLES_RES_ID",
										0);
								final int musicDescriptionsRes = intent.getIntExtra(
										"obvedor.malayalam.MappilaPattukal.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
										0);
								final int musicTrackTypesRes = intent.getIntExtra(
										"obvedor.malayalam.MappilaPattukal.PlaylistManager.extra.TRACK_TYPES_RES_ID",
										0);
								// These calls sit outside any try, so a NotFoundException leaves
								// onHandleIntent with the stored status still EXPANDING and no
								// broadcast sent.
								final String[] musicFiles = res.getStringArray(musicFilesRes);
								final String[] musicTitles = res.getStringArray(musicTitlesRes);
								final String[] musicDescriptions = res.getStringArray(musicDescriptionsRes);
								final String[] musicTrackTypes = res.getStringArray(musicTrackTypesRes);
								// The result keeps the id, title, description, creation time and
								// modes of the loaded playlist, but its tracks come only from the
								// resources; none of the loaded tracks are carried over.
								playlist = expander
										.setDescription(unexpandedPlaylist.getDescription())
										.setCreationTime(unexpandedPlaylist.getCreationTime())
										.setShuffleMode(unexpandedPlaylist.getShuffleMode())
										.setRepeatMode(unexpandedPlaylist.getRepeatMode())
				                        .addTracks(musicFiles, musicTitles, musicDescriptions, musicTrackTypes)
				                        .build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					if (cancelled) {	// CANCELLED_EXPANDING was sent above
					} else if (expander != null
							&& expander.isCancelled()) { // cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						// Reached when no playlist was built and no cancel is on record, for
						// example when getResources returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("obvedor.malayalam.MappilaPattukal.Audio88488.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before sending, so receivers of PLAYLIST_EXPANDED get the
						// expanded playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("obvedor.malayalam.MappilaPattukal.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
						sendBroadcast(broadcastIntent);
						// The save uses the FILENAME extra of this EXPAND intent. Without
						// SAVE_AFTER_EXPANDING the expanded playlist is kept only in memory.
						final String filename = intent.getStringExtra("obvedor.malayalam.MappilaPattukal.PlaylistManager.extra.FILENAME");
						final boolean saveAfterExpand = intent.getBooleanExtra("obvedor.malayalam.MappilaPattukal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
						// A missing filename is not equal to "", so it still reaches savePlaylist,
						// which then reports ERROR_SAVING.
						if (("".equals(filename) == false) && saveAfterExpand) {
							// After this call the stored status ends as SAVED or ERROR_SAVING
							// rather than EXPANDED.
							savePlaylist(playlist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if("obvedor.malayalam.MappilaPattukal.Audio88488.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is stored before the playlist is read. If currentPlaylist is null at this
				// point, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra("obvedor.malayalam.MappilaPattukal.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if("obvedor.malayalam.MappilaPattukal.Audio88488.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if("obvedor.malayalam.MappilaPattukal.Audio88488.PlaylistManager.action.CANCEL".equals(action)) {
				// This runs on the main thread before the intent is queued, so it reaches work
				// already running on the worker thread. The CANCEL intent is still queued by
				// super.onStartCommand and is ignored by onHandleIntent.
				cancelled = true;
				// Marks only the latest load or save. savePlaylist never checks this state, so a
				// save marked here still runs to the end and then sets DONE.
				if (playlistFile != null) {
					playlistFile.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					// A cancel seen by build makes it return null, and EXPAND then reports
					// CANCELLED_EXPANDING.
					expander.cancel();
				}
				// Stops the service whatever is queued. onDestroy then marks a pending or running
				// load as cancelled and cancels the expander.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	// --------------------------------------------------------
	

} // class PlaylistManager

//-------------------------------------------------------
