/*
 * Callback that AudioCacheMap calls from setStatus and setItemStatus after storing the new status.
 */
package obvedor.malayalam.MappilaPattukal;

/**
 * Told when the status of a cached item changes.
 */
public interface CacheListener {
	void onStatusChange(String fromUri, CacheStatus status);
}
