/*
 * Holds a playlist's header fields and its tracks, built either by PlaylistExpander or taken from
 * a loaded PlaylistFile. The fields are package-private so that PlaylistFile can write them
 * directly. The track list is kept as it is passed in, so whoever builds the playlist decides
 * whether that list is a copy.
 */
package obvedor.malayalam.MappilaPattukal;

import android.content.Context;

import java.util.List;

/**
 * A playlist: its identity, modes and tracks. Made by PlaylistExpander or read by PlaylistFile.
 */
public class Playlist {

	/**
	 * One track of a playlist
	 */
	static final class Track {
		final String file;
		final String title;
		final String description;
		final String type;

		Track(String file, String title, String description, String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	final String id;
	final String title;
	final String description;
	final long creationTime;
	final int shuffleMode;
	final int repeatMode;
	/**
	 * Shared with the builder rather than copied: PlaylistExpander passes a fresh ArrayList, and
	 * PlaylistFile.load passes its own list.
	 */
	final List<Track> tracks;

	Playlist(String id, String title, String description, long creationTime,
			int shuffleMode, int repeatMode, List<Track> tracks) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.creationTime = creationTime;
		this.shuffleMode = shuffleMode;
		this.repeatMode = repeatMode;
		this.tracks = tracks;
	}

	/**
	 * Takes the playlist that a PlaylistFile has loaded
	 *
	 * @param file Playlist file after a successful load
	 * @param context Context the playlist is used in
	 */
	public Playlist(PlaylistFile file, Context context) {
		// Needs file.playlist to be set, which load does only when it reaches DONE; otherwise this
		// throws NullPointerException.
		this(file.playlist.id, file.playlist.title, file.playlist.description,
				file.playlist.creationTime, file.playlist.shuffleMode,
				file.playlist.repeatMode, file.playlist.tracks);
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public int getShuffleMode() {
		return shuffleMode;
	}

	public int getRepeatMode() {
		return repeatMode;
	}
}
