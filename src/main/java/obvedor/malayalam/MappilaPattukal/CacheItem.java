/*
 * A plain mutable record of one cached URI; AudioCacheMap sets its package-private fields and
 * parcels them directly.
 */
package obvedor.malayalam.MappilaPattukal;

/**
 * One item of the audio cache: the file that an audio URI is cached in, and its state.
 */
public class CacheItem {
	String title = "";
	String path = "";
	int progress;
	/**
	 * NONE is also what AudioCacheMap reports for a URI it holds no item for.
	 */
	CacheStatus status = CacheStatus.NONE;
	boolean autoplay;

	/**
	 * @return A new item that is not cached: no title or path, status NONE
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
