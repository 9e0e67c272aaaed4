/*
 * Persists an AudioCacheMap taken from an intent. On the IntentService worker thread it writes the
 * map into a fresh Parcel, marshalls the parcel to bytes and writes them to a private app file. A
 * broadcast with the file name always follows, so a receiver learns the outcome either way.
 * AudioCacheLoader reads the file back with the same Parcel layout.
 */
package obvedor.malayalam.MappilaPattukal;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of the intent, in its Parcel form, to the app's file named in FILENAME,
 * and broadcasts SAVED or ERROR with that name.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("obvedor.malayalam.MappilaPattukal.extra.FILENAME");
		final AudioCacheMap cache = intent.getParcelableExtra("obvedor.malayalam.MappilaPattukal.extra.AUDIO_CACHE");
		final Intent messageIntent = new Intent();
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra("obvedor.malayalam.MappilaPattukal.extra.FILENAME", filename);
		final Parcel parcel = Parcel.obtain();
		try {
			// Only the map's items are written; its listener is not.
			cache.writeToParcel(parcel, 0);
			// MODE_PRIVATE truncates an existing file, so the new bytes replace the whole previous
			// cache.
			final FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
			try {
				out.write(parcel.marshall());
			} finally {
				out.close();
			}
			messageIntent.setAction("obvedor.malayalam.MappilaPattukal.AudioCacheSaver.broadcast.SAVED");
		} catch (IOException e) {
			messageIntent.setAction("obvedor.malayalam.MappilaPattukal.AudioCacheSaver.broadcast.ERROR");
		} finally {
			parcel.recycle();
		}
		sendBroadcast(messageIntent);
	}
}
