/*
 * Adapts an AudioCacheLoaderReceiver to ServiceCacheListener by passing on the receiver's service
 * field.
 */
package obvedor.malayalam.MappilaPattukal;

/**
 * The listener of a cache that AudioCacheLoader has loaded: passes its status changes on for the
 * receiver's service.
 */
public class LoaderCacheListener extends ServiceCacheListener {

	public LoaderCacheListener(AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
