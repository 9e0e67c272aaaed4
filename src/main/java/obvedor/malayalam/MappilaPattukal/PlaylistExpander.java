/*
 * Builder that collects playlist settings through chained setters and tracks from parallel arrays,
 * then makes a Playlist in build. Its volatile state lets another thread cancel it. The state is
 * PENDING until build starts, RUNNING while the playlist is made and DONE on success; cancel sets
 * CANCELLED at any time, and build then returns null.
 */
package obvedor.malayalam.MappilaPattukal;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a playlist of the given id and title from its settings and tracks. Another thread may
 * cancel it; build then gives null.
 */
public class PlaylistExpander {
	/**
	 * Volatile, so a cancel written by another thread is seen by the checks in build.
	 */
	private volatile TaskState state = TaskState.PENDING;
	private final String id;
	private final String title;
	private String description = "";
	private long creationTime;
	private int shuffleMode;
	private int repeatMode;
	private final List<Playlist.Track> tracks = new ArrayList<Playlist.Track>();

	public PlaylistExpander(String id, String title) {
		this.id = id;
		this.title = title;
	}

	public PlaylistExpander setDescription(String description) {
		this.description = description;
		return this;
	}

	public PlaylistExpander setCreationTime(long creationTime) {
		this.creationTime = creationTime;
		return this;
	}

	public PlaylistExpander setShuffleMode(int shuffleMode) {
		this.shuffleMode = shuffleMode;
		return this;
	}

	public PlaylistExpander setRepeatMode(int repeatMode) {
		this.repeatMode = repeatMode;
		return this;
	}

	/**
	 * Adds a track for each file, taking its title, description and type at the same index
	 */
	public PlaylistExpander addTracks(String[] files, String[] titles,
			String[] descriptions, String[] trackTypes) {
		// The loop runs over files.length, so titles, descriptions and trackTypes must be at least
		// that long. Otherwise ArrayIndexOutOfBoundsException is thrown; for example, 3 files with
		// 2 titles fail at index 2. Extra entries are ignored.
		for (int i = 0; i < files.length; i++) {
			tracks.add(new Playlist.Track(files[i], titles[i], descriptions[i], trackTypes[i]));
		}
		return this;
	}

	/**
	 * @return The new playlist, or null when the expander was cancelled
	 */
	public Playlist build() {
		// Cancellation is checked both before and after construction, so a cancel that arrives in
		// between still yields null.
		if (isCancelled()) {
			return null;
		}
		state = TaskState.RUNNING;
		final Playlist playlist = new Playlist(id, title, description, creationTime,
				shuffleMode, repeatMode, new ArrayList<Playlist.Track>(tracks));
		if (isCancelled()) {
			return null;
		}
		state = TaskState.DONE;
		return playlist;
	}

	public void cancel() {
		state = TaskState.CANCELLED;
	}

	public boolean isPending() {
		return state == TaskState.PENDING;
	}

	public boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	public boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}
}
