/*
 * Holds the service, URI and path of one deletion, so that the result DeleteTask delivers on the
 * main thread can update that item and send the matching broadcast.
 */
package obvedor.malayalam.MappilaPattukal;

/**
 * Finishes the deletion of a cached item's file for AudioCacheService.
 */
public class DeleteCompleteListener {
	private final AudioCacheService service;
	private final String fromUri;
	private final String toPath;

	public DeleteCompleteListener(AudioCacheService service, String fromUri, String toPath) {
		this.service = service;
		this.fromUri = fromUri;
		this.toPath = toPath;
	}

	/**
	 * A deleted file leaves the item READY without autoplay, as for a file already gone
	 */
	public void onDeleteComplete(boolean deleted) {
		if (deleted) {
			service.setAutoplay(fromUri, false);
			service.setStatus(fromUri, CacheStatus.READY);
			service.broadcastDeleted(fromUri, toPath);
		} else {
			// On failure the item's status and autoplay are not changed here; only an error naming
			// the path is sent.
			service.broadcastErrorFile(toPath);
		}
	}
}
