/*
 * Serializes a Playlist with DataOutputStream in a fixed order and reads it back in the same
 * order. The order is a long timestamp, then id, title, description, creation time, shuffle and
 * repeat modes, a track count, and four strings per track. load checks isCancelled between steps
 * and returns without setting playlist when it finds a cancel. Read errors set state to ERROR and
 * are rethrown. PlaylistManager reads timestamp to judge the file's age.
 */
package obvedor.malayalam.MappilaPattukal;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a playlist from, and writes it to, a file of the app. The file holds the time of writing,
 * then the playlist and its tracks. state may be set to CANCELLED by another thread during a load.
 */
public class PlaylistFile {
	/**
	 * Public and volatile, so that PlaylistManager can write CANCELLED from the main thread while
	 * load runs on its worker thread.
	 */
	public volatile TaskState state = TaskState.PENDING;
	/**
	 * Set by load from the file, and by write to the current time.
	 */
	public long timestamp;
	Playlist playlist;

	/**
	 * For loading a playlist
	 */
	public PlaylistFile() {
	}

	/**
	 * For saving the given playlist
	 */
	public PlaylistFile(Playlist playlist) {
		this.playlist = playlist;
	}

	public boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	/**
	 * Loads the playlist from the app's file of the given name. Stops, leaving the state
	 * CANCELLED, when it is cancelled while reading.
	 *
	 * @throws java.io.FileNotFoundException when there is no such file
	 */
	public void load(Context context, String filename) throws IOException {
		// openFileInput is called outside the try, so a missing file throws FileNotFoundException
		// with state left unchanged and no stream to close.
		final DataInputStream dis = new DataInputStream(
				new BufferedInputStream(context.openFileInput(filename)));
		try {
			if (isCancelled()) return;
			state = TaskState.RUNNING;
			timestamp = dis.readLong();
			// readUTF expects the two-byte length prefix that writeUTF produced; a truncated file
			// throws EOFException, which sets ERROR.
			final String id = dis.readUTF();
			final String title = dis.readUTF();
			final String description = dis.readUTF();
			final long creationTime = dis.readLong();
			final int shuffleMode = dis.readInt();
			final int repeatMode = dis.readInt();
			final int count = dis.readInt();
			final List<Playlist.Track> tracks = new ArrayList<Playlist.Track>();
			for (int i = 0; i < count; i++) {
				// Checked before each track, so a cancel stops a long list partway; the tracks
				// read so far are dropped with the local list.
				if (isCancelled()) return;
				tracks.add(new Playlist.Track(dis.readUTF(), dis.readUTF(), dis.readUTF(), dis.readUTF()));
			}
			if (isCancelled()) return;
			playlist = new Playlist(id, title, description, creationTime, shuffleMode, repeatMode, tracks);
			state = TaskState.DONE;
		} catch (IOException e) {
			state = TaskState.ERROR;
			throw e;
		} finally {
			dis.close();
		}
	}

	/**
	 * Writes the time of writing as timestamp, then the playlist
	 */
	public void write(DataOutputStream dos) throws IOException {
		// The stamp is the time of this call, not the playlist's creation time, so a later load
		// measures age from the last save.
		timestamp = System.currentTimeMillis();
		dos.writeLong(timestamp);
		// writeUTF throws NullPointerException for a null string and UTFDataFormatException for
		// more than 65535 encoded bytes, so every field must be set and bounded.
		dos.writeUTF(playlist.id);
		dos.writeUTF(playlist.title);
		dos.writeUTF(playlist.description);
		dos.writeLong(playlist.creationTime);
		dos.writeInt(playlist.shuffleMode);
		dos.writeInt(playlist.repeatMode);
		dos.writeInt(playlist.tracks.size());
		for (Playlist.Track track : playlist.tracks) {
			dos.writeUTF(track.file);
			dos.writeUTF(track.title);
			dos.writeUTF(track.description);
			dos.writeUTF(track.type);
		}
	}
}
