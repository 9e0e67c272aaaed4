/*
 * Keeps an audio download cache in memory as a CacheStore and answers the CacheStore calls by
 * delegating to it, returning defaults once the cache is null. Work is handed to other services by
 * intent: FileDownloader fetches files, while AudioCacheSaver and AudioCacheLoader write and read
 * the cache file. Their result broadcasts come back through three receivers registered in
 * onCreate. Those receivers update the package-visible fields saving, savingFile, loading,
 * loadingFile, nextFile, cacheFileName and cache, then rebroadcast under the AudioCache action
 * names. switchCache relies on this: it saves the current file and leaves the new name in nextFile
 * for the saver receiver to load.
 */
package obvedor.malayalam.MappilaPattukal;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
	private final Handler uiHandler = new Handler();
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the file the current cache came from; it stays empty until a load finishes, and
	 * while it is empty switchCache loads directly instead of saving first.
	 */
	String cacheFileName = "";
	/**
	 * File to load once the running save ends; the saver receiver reads it, and an empty value
	 * means nothing is pending.
	 */
	String nextFile = "";

	/**
	 * saving and savingFile are set when a save starts and cleared by the saver receiver;
	 * savingFile also blocks a second save of the same name.
	 */
	boolean saving;
	String savingFile;
	
	/**
	 * loadingFile is what the loader receiver compares each result against before accepting it.
	 */
	boolean loading;
	String loadingFile;
	
	/**
	 * setListener stores the listener here; the cache map's own listener is set separately, in
	 * onCreate and after each load.
	 */
	CacheListener listener;
	
	/**
	 * Replaced wholesale by the loader receiver on LOADED and set to null in onDestroy, so every
	 * delegating method checks it for null.
	 */
	CacheStore cache = new AudioCacheMap();
	
	/**
	 * Relays FileDownloader's start notice; FileDownloaderReceiver calls it after marking the
	 * entry DOWNLOADING.
	 */
	final void broadcastDownloading(String fromUri, String toPath) {
		final Intent messageIntent = new Intent();
		messageIntent.setAction("obvedor.malayalam.MappilaPattukal.AudioCache.broadcast.DOWNLOADING");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra("obvedor.malayalam.MappilaPattukal.extra.FROM_URI", fromUri);
		messageIntent.putExtra("obvedor.malayalam.MappilaPattukal.extra.TO_PATH", toPath);
		sendBroadcast(messageIntent);	
	}
	
	/**
	 * Starts AudioCacheSaver with the cache map as a parcelable extra and records the target file
	 * in saving and savingFile.
	 */
	private void saveCache(String filename) {
		if (filename != null && filename.length() > 0 && cache != null) {
			// A second request for the file already being saved is ignored until the saver
			// receiver clears savingFile.
			if (!filename.equals(savingFile)) {
				final Intent intent = new Intent(this, AudioCacheSaver.class);
				intent.putExtra("obvedor.malayalam.MappilaPattukal.extra.AUDIO_CACHE", (AudioCacheMap)cache);
				intent.putExtra("obvedor.malayalam.MappilaPattukal.extra.FILENAME", filename);
				saving = true;
				savingFile = filename;
				startService(intent);
			}
		}
	}

	final void broadcastSaved(String filename) {
		final Intent messageIntent = new Intent();
		messageIntent.setAction("obvedor.malayalam.MappilaPattukal.AudioCache.broadcast.SAVED");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra("obvedor.malayalam.MappilaPattukal.extra.FILENAME", filename);
		sendBroadcast(messageIntent);	
	}
	
	final void broadcastCancelled(String filename) {
		final Intent messageIntent = new Intent();
		messageIntent.setAction("obvedor.malayalam.MappilaPattukal.AudioCache.broadcast.CANCELLED");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra("obvedor.malayalam.MappilaPattukal.extra.FILENAME", filename);
		sendBroadcast(messageIntent);	
	}
	
	/**
	 * Carries no filename: the FILE extra is set empty rather than left out.
	 */
	final void broadcastError() {
		final Intent messageIntent = new Intent();
		messageIntent.setAction("obvedor.malayalam.MappilaPattukal.AudioCache.broadcast.ERROR");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra("obvedor.malayalam.MappilaPattukal.extra.FILE", "");
		sendBroadcast(messageIntent);			
	}
	
	/**
	 * Same ERROR action as broadcastError, with the source uri in FILE and the text in
	 * ERROR_MESSAGE.
	 */
	final void broadcastErrorMessage(String fromUri, String message) {
		final Intent messageIntent = new Intent();
		messageIntent.setAction("obvedor.malayalam.MappilaPattukal.AudioCache.broadcast.ERROR");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra("obvedor.malayalam.MappilaPattukal.extra.ERROR_MESSAGE", message);
		messageIntent.putExtra("obvedor.malayalam.MappilaPattukal.extra.FILE", fromUri);
		sendBroadcast(messageIntent);	
	}

	final void broadcastErrorFile(String filename) {
		final Intent messageIntent = new Intent();
		messageIntent.setAction("obvedor.malayalam.MappilaPattukal.AudioCache.broadcast.ERROR");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra("obvedor.malayalam.MappilaPattukal.extra.FILE", filename);
		sendBroadcast(messageIntent);	
	}

	/**
	 * Starts AudioCacheLoader for filename and records it in loadingFile, which the loader
	 * receiver matches before accepting the result; a repeat request for the file already loading
	 * is ignored.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0 && cache != null) {
			if (!filename.equals(loadingFile)) {
				final Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("obvedor.malayalam.MappilaPattukal.extra.FILENAME", filename);
				loading = true;
				loadingFile = filename;
				startService(intent);
				// The pending switch is now under way, so nextFile is cleared to keep the saver
				// receiver from starting the same load twice.
				if (filename.equals(nextFile)) nextFile = "";
			}
		}
	}

	final void broadcastLoaded(String filename) {
		final Intent messageIntent = new Intent();
		messageIntent.setAction("obvedor.malayalam.MappilaPattukal.AudioCache.broadcast.LOADED");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra("obvedor.malayalam.MappilaPattukal.extra.FILENAME", filename);
		sendBroadcast(messageIntent);	
	}
	
	final void broadcastDeleted(String fromUri, String toPath) {
		final Intent messageIntent = new Intent();
		messageIntent.setAction("obvedor.malayalam.MappilaPattukal.AudioCache.broadcast.DELETED");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra("obvedor.malayalam.MappilaPattukal.extra.FROM_URI", fromUri);
		messageIntent.putExtra("obvedor.malayalam.MappilaPattukal.extra.TO_PATH", toPath);
		sendBroadcast(messageIntent);	
	}

	final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		final Intent messageIntent = new Intent();
		messageIntent.setAction("obvedor.malayalam.MappilaPattukal.AudioCache.broadcast.DOWNLOADED");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra("obvedor.malayalam.MappilaPattukal.extra.FROM_URI", fromUri);
		messageIntent.putExtra("obvedor.malayalam.MappilaPattukal.extra.TO_PATH", toPath);
		messageIntent.putExtra("obvedor.malayalam.MappilaPattukal.extra.AUTOPLAY", autoplay);
		sendBroadcast(messageIntent);	
	}
	
	/**
	 * The status travels as its enum name, so receivers get a string rather than the enum.
	 */
	final void broadcastStatusChange(String file, CacheStatus status) {
		final Intent messageIntent = new Intent();
		messageIntent.setAction("obvedor.malayalam.MappilaPattukal.AudioCache.broadcast.STATUS_CHANGE");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra("obvedor.malayalam.MappilaPattukal.extra.STATUS", status.name());
		messageIntent.putExtra("obvedor.malayalam.MappilaPattukal.extra.FILE", file);
		sendBroadcast(messageIntent);			
	}
	
	@Override
	public final boolean contains(String fromUri) {
		return (cache != null && cache.contains(fromUri));
	}

	@Override
	public final boolean isCached(String fromUri) {
		return (cache != null && cache.isCached(fromUri));
	}
	
	/**
	 * Returns true when the file is already present or a download was started; it returns false
	 * for a null or empty uri, a null cache or no network.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
		boolean queued = false;
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// Without overwrite, a cached entry whose file still exists is marked READY and
			// reported as ALREADY_IN_CACHE instead of being fetched again; if the file has gone,
			// control falls through to a fresh download.
			if (!overwrite && cache.isCached(fromUri)) {
				final String toPath = cache.getPath(fromUri);
				final File file = new File(toPath);
				if (file.exists()) {
					cache.setStatus(fromUri, CacheStatus.READY);
					final Intent messageIntent = new Intent();
					messageIntent.setAction("obvedor.malayalam.MappilaPattukal.AudioCache.broadcast.ALREADY_IN_CACHE");
					messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					messageIntent.putExtra("obvedor.malayalam.MappilaPattukal.extra.FROM_URI", fromUri);
					messageIntent.putExtra("obvedor.malayalam.MappilaPattukal.extra.TO_PATH", toPath);
					messageIntent.putExtra("obvedor.malayalam.MappilaPattukal.extra.AUTOPLAY", autoplay);
					sendBroadcast(messageIntent);
					queued = true;
				}
			}
			if (!queued) {
				// Without a network nothing is queued and the entry's status is left as it was.
				if (NetworkChecker.isAvailable()) {
					cache.setStatus(fromUri, CacheStatus.QUEUED);
					final File dest = new File(cache.getCacheDirectory());
					// The cache directory is created before the path is made, so the downloader
					// has a directory to write into.
					dest.mkdirs();
					String toPath = cache.createPath(fromUri);
					// The new path is stored in the entry first, and the download intent then
					// reads it back from the cache.
					cache.setPath(fromUri, toPath);
					final Intent downloadIntent = new Intent(this, FileDownloader.class);
					downloadIntent.putExtra("obvedor.malayalam.MappilaPattukal.extra.FROM_URI", fromUri);
					downloadIntent.putExtra("obvedor.malayalam.MappilaPattukal.extra.TO_PATH", cache.getPath(fromUri));
					downloadIntent.putExtra("obvedor.malayalam.MappilaPattukal.extra.ACCEPT_HEADER", "audio/*");
					downloadIntent.putExtra("obvedor.malayalam.MappilaPattukal.extra.AUTOPLAY", autoplay);
					downloadIntent.putExtra("obvedor.malayalam.MappilaPattukal.extra.OVERWRITE", false);
					ArrayList<String> invalidTypes = new ArrayList<String>();
					invalidTypes.add("text/html");
					downloadIntent.putStringArrayListExtra("obvedor.malayalam.MappilaPattukal.extra.UNACCEPTABLE_MIME_TYPES", invalidTypes);
					startService(downloadIntent);
					queued = true;
				}
			}
		}
		return queued;
	}

	/**
	 * Sends the CANCEL action to FileDownloader only while the entry's status is DOWNLOADING; a
	 * QUEUED item or an unknown uri gets no cancel intent.
	 */
	public final void cancelDownload(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			CacheStatus status = cache.getStatus(fromUri);
			if (status != CacheStatus.QUEUED
				&& status == CacheStatus.DOWNLOADING) {
				final Intent cancelIntent = new Intent("obvedor.malayalam.MappilaPattukal.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("obvedor.malayalam.MappilaPattukal.extra.FROM_URI", fromUri);
				startService(cancelIntent);
			}
		}
	}
	
	/**
	 * Returns true whenever the item is cached, even if the path is empty and nothing is done.
	 * The file is removed asynchronously by DeleteTask and its
	 * completion listener.
	 */
	public final boolean deleteItem(String fromUri) {
		boolean queued = false;
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			if (cache.isCached(fromUri)) {
				queued = true;
				final String toPath = cache.getPath(fromUri);
				if (toPath != null && toPath.length() > 0) {
					final File file = new File(toPath);
					if (file.exists()) {
						DeleteTask deleteTask = new DeleteTask(new DeleteCompleteListener(this, fromUri, toPath));
						deleteTask.execute(new String[]{toPath});
					} else {
						// The file is already gone, so no delete task is started and the entry is
						// reset to READY with autoplay off.
						cache.setAutoplay(fromUri, false);
						cache.setStatus(fromUri, CacheStatus.READY);
					}
				}
			}
		}
		return queued;
	}
	
	@Override
	public final void setProgress(String fromUri, int progress) {
		if (cache != null) cache.setProgress(fromUri, progress);
	}

	@Override
	public final void setStatus(String fromUri, CacheStatus status) {
		if (cache != null) cache.setStatus(fromUri, status);
	}

	@Override
	public final void setItemStatus(String fromUri, int progress, CacheStatus status) {
		if (cache != null) cache.setItemStatus(fromUri, progress, status);
	}

	@Override
	public final void setAutoplay(String fromUri, boolean autoplay) {
		if (cache != null) cache.setAutoplay(fromUri, autoplay);
	}

	@Override
	public final CacheStatus getStatus(String fromUri) {
		// These getters return fixed defaults (NONE, an empty string, CacheItem.empty()) once
		// onDestroy has set cache to null.
		return (cache != null) ? cache.getStatus(fromUri) : CacheStatus.NONE;
	}

	@Override
	public final String getTitle(String fromUri) {
		return (cache != null) ? cache.getTitle(fromUri) : "";
	}

	@Override
	public final String getPath(String fromUri) {
		return (cache != null) ? cache.getPath(fromUri) : "";
	}

	@Override
	public final String getCacheDirectory() {
		return (cache != null) ? cache.getCacheDirectory() : "";
	}
	
	@Override
	public final String createPath(String fromUri) {
		return (cache != null) ? cache.createPath(fromUri) : "";
	}
	
	@Override
	public final void setPath(String fromUri, String toPath) {
		if (cache != null) cache.setPath(fromUri, toPath);
	}
	
	@Override
	public final CacheItem getItem(String fromUri) {
		return (cache != null) ? cache.getItem(fromUri) : CacheItem.empty();
	}
	
	@Override
	public final void setListener(CacheListener listener) {
		// Stores the listener on the service only; the map keeps the ServiceCacheListener attached
		// in onCreate, or the LoaderCacheListener set after a load.
		this.listener = listener;
	}
	
	// Saves the current cache first; the new one is loaded once the save has finished
	public final void switchCache(String filename) {
		if (filename != null && filename.length() > 0) {
			// With no cache file yet there is nothing to save, so the requested file is loaded
			// directly.
			if (cacheFileName == null || cacheFileName.length() == 0) {
				loadCache(filename);
			} else {
				// Example: with cacheFileName "a.dat", switchCache("b.dat") sets nextFile to
				// "b.dat" and saves "a.dat"; the saver receiver then calls loadCache("b.dat"), and
				// the loader receiver sets cacheFileName to "b.dat" on LOADED.
				if (!filename.equals(cacheFileName)) {
					nextFile = filename;
					saveCache(cacheFileName);
				} else {
					// Asking for the current file clears any pending switch, so a save already
					// running is not followed by a load.
					nextFile = "";
				}
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new LocalBinder made with this service.
		return new LocalBinder(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when clients bind again after
		// all have unbound.
		return true;
	}
	
	// Allocate and initialize our resources
	@Override
	public void onCreate() {
		
		// The field initializer has already made a map; it is replaced only when null or the
		// AudioCacheMap.EMPTY instance, then given the service's listener.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		cache.setListener(new ServiceCacheListener(this));
		
		// Each receiver is created and registered only if not already present, and its save or
		// load state starts out empty.
		if (downloaderReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("obvedor.malayalam.MappilaPattukal.FileDownloader.broadcast.DOWNLOADED");
			broadcastFilter.addAction("obvedor.malayalam.MappilaPattukal.FileDownloader.broadcast.DOWNLOADING");
			broadcastFilter.addAction("obvedor.malayalam.MappilaPattukal.FileDownloader.broadcast.CANCELLED");
			broadcastFilter.addAction("obvedor.malayalam.MappilaPattukal.FileDownloader.broadcast.ERROR");
	        broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        downloaderReceiver = new FileDownloaderReceiver(this);
	        if (downloaderReceiver != null) {
	        	registerAppReceiver(downloaderReceiver, broadcastFilter);
	        }
		}
		
		if (saverReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("obvedor.malayalam.MappilaPattukal.AudioCacheSaver.broadcast.SAVED");
			broadcastFilter.addAction("obvedor.malayalam.MappilaPattukal.AudioCacheSaver.broadcast.CANCELLED");
			broadcastFilter.addAction("obvedor.malayalam.MappilaPattukal.AudioCacheSaver.broadcast.ERROR");
	        broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        saverReceiver = new AudioCacheSaverReceiver(this);
	        if (saverReceiver != null) {
	        	registerAppReceiver(saverReceiver, broadcastFilter);
	        	saving = false;
	        	savingFile = "";
	        }
		}
		
		if (loaderReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("obvedor.malayalam.MappilaPattukal.AudioCacheLoader.broadcast.LOADED");
			broadcastFilter.addAction("obvedor.malayalam.MappilaPattukal.AudioCacheLoader.broadcast.CANCELLED");
			broadcastFilter.addAction("obvedor.malayalam.MappilaPattukal.AudioCacheLoader.broadcast.ERROR");
	        broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        loaderReceiver = new AudioCacheLoaderReceiver(this);
	        if (loaderReceiver != null) {
	        	registerAppReceiver(loaderReceiver, broadcastFilter);
	        	loading = false;
	        	loadingFile = "";
	        }
		}
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33 the overload with an export flag is used, and RECEIVER_NOT_EXPORTED stops
		// other apps from delivering to these receivers; older versions take the two-argument
		// form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	// Destroy all our resources
	@Override
	public void onDestroy() {
		// Receivers are unregistered before cache is set to null at the end, so none of them can
		// run against a null cache.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			// savingFile is cleared first so the closing saveCache is not skipped as a repeat of a
			// save still recorded.
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// Save, but don't wait for, the async save operation to save the cache!
		saveCache(cacheFileName);
		
		if (cache != null) {
			// The listener built with this service is detached before the map is dropped.
			cache.setListener(null);
		}
		cache = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		
		if (action.equals("obvedor.malayalam.MappilaPattukal.AudioCache.action.START")) {
		
		} else if (action.equals("obvedor.malayalam.MappilaPattukal.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("obvedor.malayalam.MappilaPattukal.extra.FILENAME");
			// SAVE_CACHE and LOAD_CACHE fall back to the same default file name when the extra is
			// missing or empty.
			if (filename == null || filename.length() == 0) filename = "obvedor.malayalam.MappilaPattukal_cache.dat";
			saveCache(filename);

		} else if (action.equals("obvedor.malayalam.MappilaPattukal.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("obvedor.malayalam.MappilaPattukal.extra.FILENAME");
			if (filename == null || filename.length() == 0) filename = "obvedor.malayalam.MappilaPattukal_cache.dat";
			loadCache(filename);

		} else if (action.equals("obvedor.malayalam.MappilaPattukal.AudioCache.action.SET_ITEM")) {
		
		} else if (action.equals("obvedor.malayalam.MappilaPattukal.AudioCache.action.DOWNLOAD")) {
			final String fromUri = intent.getStringExtra("obvedor.malayalam.MappilaPattukal.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("obvedor.malayalam.MappilaPattukal.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("obvedor.malayalam.MappilaPattukal.extra.AUTOPLAY", false);
			download(fromUri, overwrite, autoplay);
		
		} else if (action.equals("obvedor.malayalam.MappilaPattukal.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("obvedor.malayalam.MappilaPattukal.extra.FROM_URI");
			// A DELETE request without a uri is ignored.
			if (fromUri != null) {
				deleteItem(fromUri);
			}
		}
		
		// With START_NOT_STICKY, the system does not recreate the service after its process is
		// killed unless new start intents are pending.
		return START_NOT_STICKY;
	}
}
