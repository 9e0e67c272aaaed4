/*
 * Drives AudioCacheService under Robolectric. The tests check its item queries and status
 * broadcasts, a cache map's parcel round trip, saving and loading cache files through helper
 * services, and deleting a cached file. Commands go through onStartCommand with start ids above
 * the 1 used by started(). Host then runs the helper services those commands start, so their reply
 * broadcasts arrive before the assertions. Every check on a broadcast reads the last one sent with
 * that action.
 */
package obvedor.malayalam.MappilaPattukal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * The action, extra and broadcast prefixes are built by hand, so they must match the strings
	 * the service uses or intents and lookups silently miss.
	 */
	static final String ACTION = "obvedor.malayalam.MappilaPattukal.AudioCache.action.";
	static final String EXTRA = "obvedor.malayalam.MappilaPattukal.extra.";
	static final String BROADCAST = "obvedor.malayalam.MappilaPattukal.AudioCache.broadcast.";
	private static final String ONE = "http://example.org/music/one.mp3";
	private static final String TWO = "http://example.org/music/two.mp3";

	/**
	 * Creates the service and sends it START, as Android does for startService
	 */
	static AudioCacheService started() {
		// Building the service this way runs onCreate and then onStartCommand with start id 1.
		return Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START"))
				.create().startCommand(0, 1).get();
	}

	private static void command(AudioCacheService service, Intent intent) throws ClassNotFoundException {
		// Start id 2 is used for every command; runStartedServices then runs any loader or saver
		// the command started, until none is left.
		service.onStartCommand(intent, 0, 2);
		Host.runStartedServices();
	}

	/**
	 * One item is finished with a path and one is only queued, so tests can tell cached items from
	 * pending ones.
	 */
	private static AudioCacheService withTwoItems() {
		final AudioCacheService service = started();
		service.setItemStatus(ONE, 100, CacheStatus.DOWNLOADED);
		service.setPath(ONE, "/music/one.mp3");
		service.setStatus(TWO, CacheStatus.QUEUED);
		service.setProgress(TWO, 5);
		return service;
	}

	@Test
	public void boundServiceAnswersForItsItems() {
		final AudioCacheService started = withTwoItems();
		// The binder hands back the very service that was started, so its items are visible
		// through it.
		final AudioCacheService service = ((LocalBinder) started.onBind(new Intent())).getService();

		assertTrue(service.contains(ONE) && service.contains(TWO));
		assertTrue(service.isCached(ONE));
		assertFalse(service.isCached(TWO));
		assertEquals(CacheStatus.QUEUED, service.getStatus(TWO));
		// The title comes from the last segment of the URI, and createPath joins that same segment
		// onto the cache directory.
		assertEquals("one.mp3", service.getTitle(ONE));
		assertEquals("/music/one.mp3", service.getPath(ONE));
		assertEquals(5, service.getItem(TWO).progress);
		assertEquals(new File(service.getCacheDirectory(), "two.mp3").getPath(), service.createPath(TWO));
		assertTrue(service.getCacheDirectory().startsWith(android.os.Environment.getExternalStorageDirectory().getPath()));

		// An unknown URI answers with defaults instead of null: status NONE, an empty path, and an
		// item whose status is NONE.
		final String absent = "http://example.org/absent.mp3";
		assertFalse(service.contains(absent) || service.isCached(absent));
		assertEquals(CacheStatus.NONE, service.getStatus(absent));
		assertEquals("", service.getPath(absent));
		assertEquals(CacheStatus.NONE, service.getItem(absent).status);
		// Marking the unknown URI READY is enough for isCached, so READY counts as cached as well
		// as DOWNLOADED, while QUEUED does not.
		service.setStatus(absent, CacheStatus.READY);
		assertTrue(service.isCached(absent));
	}

	@Test
	public void statusChangeIsBroadcastAndReachesTheListener() {
		final AudioCacheService service = started();
		final List<String> heard = new ArrayList<String>();
		service.setListener((fromUri, status) -> heard.add(fromUri + " " + status));

		service.setStatus(ONE, CacheStatus.READY);
		service.setItemStatus(TWO, 50, CacheStatus.DOWNLOADING);
		// Idling the main looper runs anything queued there before the listener's record is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("[" + ONE + " READY, " + TWO + " DOWNLOADING]", heard.toString());
		// Two changes were broadcast; the helper returns the last one, so the extras describe TWO,
		// not ONE.
		final Intent change = Host.broadcast(BROADCAST + "STATUS_CHANGE");
		assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
		assertEquals(TWO, change.getStringExtra(EXTRA + "FILE"));
	}

	@Test
	public void mapGoesThroughAParcel() {
		final AudioCacheMap map = new AudioCacheMap();
		map.setItemStatus(ONE, 100, CacheStatus.DOWNLOADED);
		map.setPath(ONE, "/music/one.mp3");
		map.setAutoplay(ONE, true);
		map.setStatus(TWO, CacheStatus.ERROR);
		final Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		// The read position must be rewound to 0, or CREATOR would read from the end of the
		// written data.
		parcel.setDataPosition(0);

		final AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		final CacheItem one = copy.getItem(ONE);
		// The title was never set on the map, yet it survives the parcel because it is derived
		// from the URI.
		assertEquals("one.mp3 /music/one.mp3 100 DOWNLOADED true",
				one.title + " " + one.path + " " + one.progress + " " + one.status + " " + one.autoplay);
		assertEquals(CacheStatus.ERROR, copy.getStatus(TWO));
	}

	@Test
	public void savedCacheLoadsIntoAFreshService() throws Exception {
		// With no FILENAME extra, the save goes to the default name shown below, in the app's
		// private files directory.
		command(withTwoItems(), new Intent(ACTION + "SAVE_CACHE"));
		assertEquals("obvedor.malayalam.MappilaPattukal_cache.dat",
				Host.broadcast(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(Host.app().getFileStreamPath("obvedor.malayalam.MappilaPattukal_cache.dat").exists());

		// A second service starts empty and gets its items only from the saved file, so the
		// statuses below prove the round trip.
		final AudioCacheService service = started();
		command(service, new Intent(ACTION + "LOAD_CACHE"));
		assertNotNull(Host.broadcast(BROADCAST + "LOADED"));
		assertEquals(CacheStatus.DOWNLOADED, service.getStatus(ONE));
		assertEquals("/music/one.mp3", service.getPath(ONE));
		assertEquals(CacheStatus.QUEUED, service.getStatus(TWO));

		// A change after loading is still broadcast, so replacing the store keeps the status
		// wiring in place.
		service.setStatus(TWO, CacheStatus.CANCELLED);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("CANCELLED", Host.broadcast(BROADCAST + "STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void loadOfAMissingFileFails() throws Exception {
		final AudioCacheService service = started();
		// A FILENAME that was never saved makes the load fail: ERROR is broadcast, LOADED is not,
		// and the loading flag is cleared again.
		command(service, new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.dat"));
		assertNotNull(Host.broadcast(BROADCAST + "ERROR"));
		assertNull(Host.broadcast(BROADCAST + "LOADED"));
		assertFalse(service.loading);
	}

	@Test
	public void switchCacheSavesTheCurrentFileThenLoadsTheOther() throws Exception {
		final AudioCacheService service = started();
		service.setStatus(ONE, CacheStatus.READY);
		// Trace: first.dat holds ONE; second.dat holds ONE and TWO; loading first.dat drops TWO;
		// ONE then turns ERROR only in memory.
		command(service, new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "first.dat"));
		service.setStatus(TWO, CacheStatus.READY);
		command(service, new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "second.dat"));
		command(service, new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "first.dat"));
		assertFalse(service.contains(TWO));
		service.setStatus(ONE, CacheStatus.ERROR);

		// switchCache first saves memory under the current file name, first.dat, and then loads
		// second.dat; both helpers run in that order.
		service.switchCache("second.dat");
		Host.runStartedServices();

		assertEquals("first.dat", Host.broadcast(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals("second.dat", Host.broadcast(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals("second.dat", service.cacheFileName);
		assertTrue(service.contains(TWO));
		// Reloading first.dat shows ONE as ERROR, so the unsaved change was written out before the
		// switch.
		command(service, new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "first.dat"));
		assertEquals(CacheStatus.ERROR, service.getStatus(ONE));
	}

	@Test
	public void repliesForAnotherFileAreIgnored() {
		final AudioCacheService service = started();
		final CacheStore cache = service.cache;
		// These helper services are started but never run, so the fake replies below are the only
		// ones the service receives.
		service.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "wanted.dat"), 0, 2);
		service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "kept.dat"), 0, 3);

		// Both replies name other.dat, which matches neither pending file, so the service must
		// keep its store and pending names and send no LOADED or SAVED.
		Host.app().sendBroadcast(new Intent("obvedor.malayalam.MappilaPattukal.AudioCacheLoader.broadcast.LOADED")
				.putExtra(EXTRA + "FILENAME", "other.dat").putExtra(EXTRA + "AUDIO_CACHE", new AudioCacheMap()));
		Host.app().sendBroadcast(new Intent("obvedor.malayalam.MappilaPattukal.AudioCacheSaver.broadcast.SAVED")
				.putExtra(EXTRA + "FILENAME", "other.dat"));
		shadowOf(Looper.getMainLooper()).idle();

		assertSame(cache, service.cache);
		assertEquals("wanted.dat", service.loadingFile);
		assertEquals("kept.dat", service.savingFile);
		assertNull(Host.broadcast(BROADCAST + "LOADED"));
		assertNull(Host.broadcast(BROADCAST + "SAVED"));
	}

	/**
	 * Takes the device offline
	 */
	@Implements(NetworkChecker.class)
	public static class Offline {
		/**
		 * The shadow replaces the static NetworkChecker.isAvailable, so every network check in the
		 * test reports no network.
		 */
		@Implementation
		public static boolean isAvailable() {
			return false;
		}
	}

	/**
	 * The app's package must be listed as instrumented, or Robolectric cannot apply a shadow to
	 * one of its own classes.
	 */
	@Test
	@Config(shadows = Offline.class, instrumentedPackages = "obvedor.malayalam.MappilaPattukal")
	public void deleteRemovesTheCachedFileOffline() throws Exception {
		final AudioCacheService service = started();
		final String toPath = service.createPath(ONE);
		new File(service.getCacheDirectory()).mkdirs();
		new FileOutputStream(toPath).close();
		service.setPath(ONE, toPath);
		service.setAutoplay(ONE, true);
		service.setStatus(ONE, CacheStatus.DOWNLOADED);

		// The delete finishes on another thread, so the test polls the main looper until DELETED
		// is sent instead of reading it right away.
		service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", ONE), 0, 2);
		final Intent deleted = Host.await(BROADCAST + "DELETED");

		assertEquals(ONE, deleted.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(toPath, deleted.getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(toPath).exists());
		// After the delete the item stays known but drops back to READY, and its autoplay flag is
		// cleared.
		assertEquals(CacheStatus.READY, service.getStatus(ONE));
		assertFalse(service.getItem(ONE).autoplay);

		// Deleting a URI that was never added leaves no entry behind.
		service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", TWO), 0, 3);
		assertFalse(service.contains(TWO));
	}
}
