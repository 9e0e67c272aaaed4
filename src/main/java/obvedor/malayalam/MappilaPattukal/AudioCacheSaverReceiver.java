/*
 * Receives AudioCacheSaver's SAVED, CANCELLED and ERROR broadcasts for the file recorded in
 * service.savingFile. Each outcome is rebroadcast, clears the saving state and then starts the
 * load queued in nextFile. This is how switchCache's save-then-load sequence carries on.
 */
package obvedor.malayalam.MappilaPattukal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver  extends BroadcastReceiver {
	final AudioCacheService service;
	
	public AudioCacheSaverReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		
		if ("obvedor.malayalam.MappilaPattukal.AudioCacheSaver.broadcast.SAVED".equals(action)) {
	        String filename = intent.getStringExtra("obvedor.malayalam.MappilaPattukal.extra.FILENAME");
	        // Only the save currently in progress counts; results naming another file are ignored.
	        if (filename != null && filename.equals(service.savingFile)) {
	        	service.broadcastSaved(filename);
	        	service.saving = false;
	        	service.savingFile = "";
	        	// Example: switchCache("b.dat") while "a.dat" is current sets nextFile to "b.dat"
	        	// and saves "a.dat"; the SAVED broadcast for "a.dat" arrives here and starts
	        	// loadCache("b.dat").
	        	if (service.nextFile != null && service.nextFile.length() > 0) {
	        		service.loadCache(service.nextFile);
	        		service.nextFile = "";
	        	}
	        }
			
		} else if ("obvedor.malayalam.MappilaPattukal.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
	        String filename = intent.getStringExtra("obvedor.malayalam.MappilaPattukal.extra.FILENAME");
	        if (filename != null && filename.equals(service.savingFile)) {
	        	service.broadcastCancelled(filename);
	        	service.saving = false;
	        	service.savingFile = "";
	        	// A cancelled or failed save still starts the pending load, so the switch goes
	        	// ahead even though the old cache may not have been written.
	        	if (service.nextFile != null && service.nextFile.length() > 0) {
	        		service.loadCache(service.nextFile);
	        		service.nextFile = "";
	        	}
	        }
			
	    } else if ("obvedor.malayalam.MappilaPattukal.AudioCacheSaver.broadcast.ERROR".equals(action)) {
	        String filename = intent.getStringExtra("obvedor.malayalam.MappilaPattukal.extra.FILENAME");
	        if (filename != null && filename.equals(service.savingFile)) {
	        	service.broadcastError();
	        	service.saving = false;
	        	service.savingFile = "";
	        	if (service.nextFile != null && service.nextFile.length() > 0) {
	        		service.loadCache(service.nextFile);
	        		service.nextFile = "";
	        	}
	        }
		}
	}
}
