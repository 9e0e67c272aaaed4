/*
 * Relays each status change of a cache item from the service's store to the outside world. It
 * first sends the service's broadcast, then calls the service's own listener, which is skipped
 * while that field is null.
 */
package obvedor.malayalam.MappilaPattukal;

/**
 * Passes a status change of the service's cache on as a STATUS_CHANGE broadcast and to the
 * listener set on the service.
 */
public class ServiceCacheListener implements CacheListener {
	final AudioCacheService service;

	public ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChange(String fromUri, CacheStatus status) {
		service.broadcastStatusChange(fromUri, status);
		if (service.listener != null) {
			service.listener.onStatusChange(fromUri, status);
		}
	}
}
