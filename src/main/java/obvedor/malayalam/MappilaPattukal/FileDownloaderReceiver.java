/*
 * Turns FileDownloader broadcasts into status changes on the service's cache and, for most of
 * them, into service-level rebroadcasts. A broadcast is used only when its FROM_URI is non-empty
 * and is already an entry in the cache, which download() sets up before starting FileDownloader.
 * DOWNLOADING and DOWNLOADED are relayed to listeners. CANCELLED only changes the status, and
 * ERROR is relayed with its message when one is present. service.cache is read with no null check;
 * onDestroy unregisters this receiver before the cache is set to null.
 */
package obvedor.malayalam.MappilaPattukal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver  extends BroadcastReceiver {

	final AudioCacheService service; 
	
	public FileDownloaderReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		
		if ("obvedor.malayalam.MappilaPattukal.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
	        String fromUri = intent.getStringExtra("obvedor.malayalam.MappilaPattukal.extra.FROM_URI");
		    // A uri the cache has no entry for is ignored, so a stray broadcast never creates an
		    // entry.
		    if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
		        String toPath = intent.getStringExtra("obvedor.malayalam.MappilaPattukal.extra.TO_PATH");
		        service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
		        service.broadcastDownloading(fromUri, toPath);
		    }
		}
		
		if ("obvedor.malayalam.MappilaPattukal.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
	        String fromUri = intent.getStringExtra("obvedor.malayalam.MappilaPattukal.extra.FROM_URI");
		    if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
		        String toPath = intent.getStringExtra("obvedor.malayalam.MappilaPattukal.extra.TO_PATH");
		        // The entry's autoplay flag is set true here, while the rebroadcast carries the
		        // downloader intent's own AUTOPLAY value, which defaults to false.
		        service.cache.setAutoplay(fromUri, true);
		        service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
		        boolean autoplay = intent.getBooleanExtra("obvedor.malayalam.MappilaPattukal.extra.AUTOPLAY", false);
		        service.broadcastDownloaded(fromUri, toPath, autoplay);
		    }
			
		} else if ("obvedor.malayalam.MappilaPattukal.FileDownloader.broadcast.CANCELLED".equals(action)) {
	        String fromUri = intent.getStringExtra("obvedor.malayalam.MappilaPattukal.extra.FROM_URI");
		    if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
		        // Only the status changes on a cancel; nothing is rebroadcast.
		        service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
		    }
			
	    } else if ("obvedor.malayalam.MappilaPattukal.FileDownloader.broadcast.ERROR".equals(action)) {
	        String fromUri = intent.getStringExtra("obvedor.malayalam.MappilaPattukal.extra.FROM_URI");
		    if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
		        service.cache.setStatus(fromUri, CacheStatus.ERROR);
		        String errorMessage = intent.getStringExtra("obvedor.malayalam.MappilaPattukal.extra.ERROR_MESSAGE");
		        // A missing or empty message falls back to the plain ERROR broadcast, whose FILE
		        // extra is empty.
		        if (errorMessage != null && errorMessage.length() > 0) {
		            service.broadcastErrorMessage(fromUri, errorMessage);
		        } else {
		            service.broadcastError();
		        }
		    }
		}
	}

}
