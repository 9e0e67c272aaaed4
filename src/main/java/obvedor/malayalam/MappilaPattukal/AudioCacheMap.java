/*
 * Keeps the cache state of each audio URI in a HashMap of CacheItem and flattens it into a Parcel,
 * so it can travel in intents and be stored by AudioCacheSaver and read back by AudioCacheLoader.
 * Every setter goes through item(), which creates and stores a missing entry titled with the URI's
 * last path segment. Getters go through getItem, which never adds an entry and falls back to a
 * fresh empty item. Only setStatus and setItemStatus notify the listener, and the listener is not
 * written to the parcel, so a restored map starts with none.
 */
package obvedor.malayalam.MappilaPattukal;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * CacheStore that keeps the items in a map by URI. A setter creates the item it sets when it is
 * absent. Goes through a Parcel without its listener.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	/**
	 * A single shared instance: any setter called on it stores items that every holder of EMPTY
	 * then sees.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	private CacheItem item(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = CacheItem.empty();
			item.title = fileName(fromUri);
			items.put(fromUri, item);
		}
		return item;
	}

	private static String fileName(String fromUri) {
		final String name = Uri.parse(fromUri).getLastPathSegment();
		return (name != null) ? name : "";
	}

	private void statusChanged(String fromUri, CacheStatus status) {
		if (listener != null) listener.onStatusChange(fromUri, status);
	}

	@Override
	public boolean contains(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public boolean isCached(String fromUri) {
		final CacheStatus status = getStatus(fromUri);
		// An unknown URI reads as NONE through getItem, so it counts as not cached.
		return status == CacheStatus.DOWNLOADED || status == CacheStatus.READY;
	}

	@Override
	public void setProgress(String fromUri, int progress) {
		item(fromUri).progress = progress;
	}

	@Override
	public void setStatus(String fromUri, CacheStatus status) {
		item(fromUri).status = status;
		statusChanged(fromUri, status);
	}

	@Override
	public void setItemStatus(String fromUri, int progress, CacheStatus status) {
		// Progress is stored before setStatus runs, so a listener called from there already sees
		// the new progress.
		item(fromUri).progress = progress;
		setStatus(fromUri, status);
	}

	@Override
	public void setAutoplay(String fromUri, boolean autoplay) {
		item(fromUri).autoplay = autoplay;
	}

	@Override
	public CacheStatus getStatus(String fromUri) {
		// getItem never stores anything, so reading an unknown URI leaves contains false.
		return getItem(fromUri).status;
	}

	@Override
	public String getTitle(String fromUri) {
		return getItem(fromUri).title;
	}

	@Override
	public String getPath(String fromUri) {
		return getItem(fromUri).path;
	}

	/**
	 * The app's folder on external storage, which needs no storage permission
	 */
	@Override
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/obvedor.malayalam.MappilaPattukal/cache").getPath();
	}

	@Override
	public String createPath(String fromUri) {
		return new File(getCacheDirectory(), fileName(fromUri)).getPath();
	}

	@Override
	public void setPath(String fromUri, String toPath) {
		item(fromUri).path = toPath;
	}

	@Override
	public CacheItem getItem(String fromUri) {
		final CacheItem item = items.get(fromUri);
		// The fallback is a new object on each call, so changes made to it are never kept in the
		// map.
		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Layout: a leading count, then per entry the key, title, path, progress, status name and
		// autoplay as 0 or 1. createFromParcel reads the same fields in the same order, so the two
		// must change together. Status is stored by enum name, so renaming a CacheStatus constant
		// makes data written earlier fail in valueOf.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.title);
			dest.writeString(item.path);
			dest.writeInt(item.progress);
			dest.writeString(item.status.name());
			dest.writeInt(item.autoplay ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			final AudioCacheMap map = new AudioCacheMap();
			// Counts down from the stored size, so a count of 0 gives an empty map. item() adds
			// the entry under its key first, and the title derived from the URI is then
			// overwritten by the stored one.
			for (int count = source.readInt(); count > 0; count--) {
				final CacheItem item = map.item(source.readString());
				item.title = source.readString();
				item.path = source.readString();
				item.progress = source.readInt();
				// valueOf throws IllegalArgumentException for a name that is not a CacheStatus
				// constant.
				item.status = CacheStatus.valueOf(source.readString());
				item.autoplay = source.readInt() != 0;
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
