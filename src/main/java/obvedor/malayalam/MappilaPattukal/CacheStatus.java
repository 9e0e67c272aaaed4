/*
 * AudioCacheMap counts DOWNLOADED and READY as cached and parcels these constants by their names.
 */
package obvedor.malayalam.MappilaPattukal;

/**
 * Status of an item in the audio cache.
 */
public enum CacheStatus {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
}
