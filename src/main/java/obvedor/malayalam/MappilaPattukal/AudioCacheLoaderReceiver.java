/*
 * Receives AudioCacheLoader's LOADED, CANCELLED and ERROR broadcasts and applies them to the
 * shared AudioCacheService state. Each result is acted on only when its filename matches
 * service.loadingFile. The service then rebroadcasts the outcome and clears its loading flag and
 * file.
 */
package obvedor.malayalam.MappilaPattukal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver  extends BroadcastReceiver {
	final AudioCacheService service;
	
	public AudioCacheLoaderReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		
		if ("obvedor.malayalam.MappilaPattukal.AudioCacheLoader.broadcast.LOADED".equals(action)) {
	        String filename = intent.getStringExtra("obvedor.malayalam.MappilaPattukal.extra.FILENAME");
	        // A result for any other file is dropped, so a late answer for an earlier load can't
	        // replace the cache now in use.
	        if (filename != null && filename.equals(service.loadingFile)) {
	        	service.cacheFileName = filename;
	        	service.cache = (AudioCacheMap)intent.getParcelableExtra("obvedor.malayalam.MappilaPattukal.extra.AUDIO_CACHE");
	        	// Clearing nextFile here keeps the saver receiver from loading the same file again
	        	// after a later save finishes.
	        	if (filename.equals(service.nextFile)) service.nextFile = "";
	        	// The unparcelled map replaces the service's cache, so it is given a listener
	        	// before the LOADED broadcast goes out.
	        	service.cache.setListener(new LoaderCacheListener(this));
	        	service.broadcastLoaded(filename);
	        	service.loading = false;
	        	service.loadingFile = "";
	        }
			
		} else if ("obvedor.malayalam.MappilaPattukal.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
	        String filename = intent.getStringExtra("obvedor.malayalam.MappilaPattukal.extra.FILENAME");
	        if (filename != null && filename.equals(service.loadingFile)) {
	        	service.broadcastCancelled(filename);
	        	service.loading = false;
	        	service.loadingFile = "";
	        }
			
	    } else if ("obvedor.malayalam.MappilaPattukal.AudioCacheLoader.broadcast.ERROR".equals(action)) {
	        String filename = intent.getStringExtra("obvedor.malayalam.MappilaPattukal.extra.FILENAME");
	        if (filename != null && filename.equals(service.loadingFile)) {
	        	service.broadcastError();
	        	service.loading = false;
	        	service.loadingFile = "";
	        }
		}
	}

}
