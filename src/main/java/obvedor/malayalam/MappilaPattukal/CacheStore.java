/*
 * Contract for the audio cache keyed by source URI, which AudioCacheMap implements: setters record
 * progress, status, autoplay and path per URI, getters read them back, and createPath derives a
 * target file under getCacheDirectory.
 */
package obvedor.malayalam.MappilaPattukal;

/**
 * The audio cache: items by the URI they are downloaded from.
 */
public interface CacheStore {
	boolean contains(String fromUri);

	boolean isCached(String fromUri);

	void setProgress(String fromUri, int progress);

	void setStatus(String fromUri, CacheStatus status);

	void setItemStatus(String fromUri, int progress, CacheStatus status);

	void setAutoplay(String fromUri, boolean autoplay);

	CacheStatus getStatus(String fromUri);

	String getTitle(String fromUri);

	String getPath(String fromUri);

	String getCacheDirectory();

	String createPath(String fromUri);

	void setPath(String fromUri, String toPath);

	CacheItem getItem(String fromUri);

	void setListener(CacheListener listener);
}
