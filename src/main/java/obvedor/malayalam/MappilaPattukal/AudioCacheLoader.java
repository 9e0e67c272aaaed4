/*
 * Restores an AudioCacheMap from a private app file on the IntentService worker thread. The whole
 * file is read into a byte array, unmarshalled into a Parcel, rewound and handed to the map's
 * CREATOR. The result always goes out as a broadcast that carries the file name. The file must
 * hold exactly the bytes AudioCacheSaver marshalled, because the Parcel layout is read back field
 * by field.
 */
package obvedor.malayalam.MappilaPattukal;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads an AudioCacheMap, as AudioCacheSaver wrote it, from the app's file named in FILENAME, and
 * broadcasts LOADED with the map, or ERROR, with that name.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("obvedor.malayalam.MappilaPattukal.extra.FILENAME");
		final Intent messageIntent = new Intent();
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra("obvedor.malayalam.MappilaPattukal.extra.FILENAME", filename);
		final Parcel parcel = Parcel.obtain();
		try {
			final byte[] data = new byte[(int) getFileStreamPath(filename).length()];
			final DataInputStream in = new DataInputStream(openFileInput(filename));
			try {
				// readFully throws EOFException, an IOException, if the stream ends before the
				// array is full, so a file that shrinks after its length was taken ends in ERROR.
				in.readFully(data);
			} finally {
				in.close();
			}
			parcel.unmarshall(data, 0, data.length);
			// unmarshall leaves the position at the end of the data, so it must be reset to 0
			// before createFromParcel reads the leading count.
			parcel.setDataPosition(0);
			messageIntent.putExtra("obvedor.malayalam.MappilaPattukal.extra.AUDIO_CACHE",
					AudioCacheMap.CREATOR.createFromParcel(parcel));
			messageIntent.setAction("obvedor.malayalam.MappilaPattukal.AudioCacheLoader.broadcast.LOADED");
		} catch (IOException e) {
			messageIntent.setAction("obvedor.malayalam.MappilaPattukal.AudioCacheLoader.broadcast.ERROR");
		} finally {
			// Recycled on both outcomes; by this point createFromParcel has already read every
			// field into new CacheItem objects.
			parcel.recycle();
		}
		sendBroadcast(messageIntent);
	}
}
