/*
 * Returned from binding, so that a client in the same process can call AudioCacheService methods
 * directly through getService.
 */
package obvedor.malayalam.MappilaPattukal;

import android.os.Binder;

/**
 * Binder that hands clients in this process the AudioCacheService itself.
 */
public class LocalBinder extends Binder {
	private final AudioCacheService service;

	public LocalBinder(AudioCacheService service) {
		this.service = service;
	}

	public AudioCacheService getService() {
		return service;
	}
}
