/*
 * Drives the PlaylistManager service with intents built from fixed action and extra prefixes. It
 * then checks the broadcasts the service sends, the static current playlist, the files written to
 * app storage and the status string kept in shared preferences. The current playlist is cleared
 * before each test so no state carries over. The cancel test keeps one ServiceController, so its
 * CANCEL command and the later LOAD and EXPAND commands reach the same service instance.
 */
package obvedor.malayalam.MappilaPattukal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Unlike the action and broadcast names, the extra keys have no Audio88488 segment.
	 */
	private static final String EXTRA = "obvedor.malayalam.MappilaPattukal.PlaylistManager.extra.";
	private static final String BROADCAST = "obvedor.malayalam.MappilaPattukal.Audio88488.PlaylistManager.broadcast.";

	private static Intent action(String name) {
		return new Intent("obvedor.malayalam.MappilaPattukal.Audio88488.PlaylistManager.action." + name, null,
				Host.app(), PlaylistManager.class);
	}

	/**
	 * Builds a LOAD intent with a file name and an age limit in milliseconds. The tests show that
	 * 0 disables the limit.
	 */
	private static Intent load(String filename, long maxAgeMillisecs) {
		return action("LOAD").putExtra(EXTRA + "FILENAME", filename)
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillisecs);
	}

	/**
	 * Returns the STATUS extra of the latest broadcast whose name ends with the given suffix.
	 */
	private static String status(String broadcast) {
		return Host.broadcast(BROADCAST + broadcast).getStringExtra(EXTRA + "STATUS");
	}

	/**
	 * Makes a playlist with one track the current one, and saves it through the manager
	 */
	private static Playlist saved(String filename) {
		// Each array passed to addTracks has one entry, which gives a single track: file a.mp3,
		// title A, description Song A, type audio.
		final Playlist playlist = new PlaylistExpander("pl1", "Songs").setDescription("Old songs")
				.setCreationTime(42L).setShuffleMode(1).setRepeatMode(2)
				.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"Song A"}, new String[] {"audio"})
				.build();
		// SAVE writes the current playlist, so it is set first. Without one, the save fails and no
		// file is written.
		PlaylistManager.setCurrentPlaylist(playlist);
		Host.start(PlaylistManager.class, action("SAVE").putExtra(EXTRA + "FILENAME", filename));
		return playlist;
	}

	/**
	 * Compares settings only, and the tests check tracks separately.
	 */
	private static void assertSameSettings(Playlist expected, Playlist actual) {
		assertEquals(expected.getId(), actual.getId());
		assertEquals(expected.getTitle(), actual.getTitle());
		assertEquals(expected.getDescription(), actual.getDescription());
		assertEquals(expected.getCreationTime(), actual.getCreationTime());
		assertEquals(expected.getShuffleMode(), actual.getShuffleMode());
		assertEquals(expected.getRepeatMode(), actual.getRepeatMode());
	}

	@Before
	public void noCurrentPlaylist() {
		// The current playlist is static and outlives a test.
		PlaylistManager.setCurrentPlaylist(null);
	}

	@Test
	public void saveThenLoadGivesThePlaylistBack() {
		final Playlist playlist = saved("list.dat");
		assertEquals("list.dat", Host.broadcast(BROADCAST + "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		// Clearing the playlist before LOAD proves that the playlist checked afterwards came from
		// the file and not from the one SAVE left in place.
		PlaylistManager.setCurrentPlaylist(null);

		Host.start(PlaylistManager.class, action("LOAD").putExtra(EXTRA + "FILENAME", "list.dat"));

		assertNotNull(Host.broadcast(BROADCAST + "PLAYLIST_LOADED"));
		final Playlist loaded = PlaylistManager.getCurrentPlaylist();
		assertSameSettings(playlist, loaded);
		assertEquals(1, loaded.tracks.size());
		final Playlist.Track track = loaded.tracks.get(0);
		// Joining the fields with spaces lets one assertion check all four fields in order.
		assertEquals("a.mp3 A Song A audio", track.file + " " + track.title + " " + track.description + " " + track.type);
		assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(Host.app()));
	}

	@Test
	public void loadReportsMissingFileAndEmptyName() {
		Host.start(PlaylistManager.class, load("missing.dat", 0L));
		assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));

		// An empty name is reported as ERROR_LOADING on the ERROR broadcast, not as NOT_FOUND.
		Host.start(PlaylistManager.class, load("", 0L));
		assertEquals("ERROR_LOADING", status("ERROR"));
		assertNull(PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void loadKeepsTheAgeLimitUnlessThereIsNone() throws InterruptedException {
		saved("old.dat");
		PlaylistManager.setCurrentPlaylist(null);
		// The pause puts the save at least 20 ms in the past, so a 5 ms limit rejects the file as
		// STALE.
		Thread.sleep(20);

		Host.start(PlaylistManager.class, load("old.dat", 5L));
		assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));
		assertNull(PlaylistManager.getCurrentPlaylist());

		// The same file loads with a limit of 0.
		Host.start(PlaylistManager.class, load("old.dat", 0L));
		assertNotNull(Host.broadcast(BROADCAST + "PLAYLIST_LOADED"));
		assertNotNull(PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void expandAddsTheResourceTracksAndSaves() throws Exception {
		// The playlist is built with no tracks, so every track present after EXPAND comes from the
		// four resource arrays.
		final Playlist playlist = new PlaylistExpander("pl2", "Mix").setDescription("Mixed")
				.setCreationTime(7L).setShuffleMode(1).setRepeatMode(0).build();
		PlaylistManager.setCurrentPlaylist(playlist);

		// EXPAND takes four parallel string-array resource ids. SAVE_AFTER_EXPANDING together with
		// FILENAME makes it also write the result.
		Host.start(PlaylistManager.class, action("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.music_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.music_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.music_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.music_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
				.putExtra(EXTRA + "FILENAME", "mix.dat"));

		assertEquals("pl2", Host.broadcast(BROADCAST + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		final Playlist expanded = PlaylistManager.getCurrentPlaylist();
		assertSameSettings(playlist, expanded);
		final String[] files = Host.app().getResources().getStringArray(R.array.music_files);
		final String[] titles = Host.app().getResources().getStringArray(R.array.music_titles);
		assertEquals(files.length, expanded.tracks.size());
		// Checking index 1 shows that resource order is kept past the first entry. This needs at
		// least two items in each array.
		assertEquals(files[1], expanded.tracks.get(1).file);
		assertEquals(titles[1], expanded.tracks.get(1).title);
		assertEquals("mix.dat", Host.broadcast(BROADCAST + "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		// Loading the file with a fresh PlaylistFile confirms that the file on disk holds every
		// track, independently of the in-memory playlist.
		final PlaylistFile file = new PlaylistFile();
		file.load(Host.app(), "mix.dat");
		assertEquals(files.length, file.playlist.tracks.size());
	}

	@Test
	public void expandAndSaveFailWithoutACurrentPlaylist() {
		Host.start(PlaylistManager.class, action("EXPAND"));
		assertEquals("ERROR_EXPANDING", status("ERROR"));

		Host.start(PlaylistManager.class, action("SAVE").putExtra(EXTRA + "FILENAME", "none.dat"));
		assertEquals("ERROR_SAVING", status("ERROR"));
		// A failed save must not leave a file behind.
		assertFalse(Host.app().getFileStreamPath("none.dat").exists());
	}

	@Test
	public void cancelEndsLoadingAndExpanding() {
		saved("list.dat");
		// CANCEL runs first with start id 1. LOAD and EXPAND follow on the same service with start
		// ids 2 and 3.
		final ServiceController<PlaylistManager> manager = Robolectric
				.buildService(PlaylistManager.class, action("CANCEL")).create().startCommand(0, 1);

		manager.withIntent(load("list.dat", 0L)).startCommand(0, 2);
		// The broadcasts are read only after Host.awaitWorker returns for this service instance.
		Host.awaitWorker(manager.get());
		assertEquals("CANCELLED_LOADING", status("ERROR"));

		manager.withIntent(action("EXPAND")).startCommand(0, 3);
		Host.awaitWorker(manager.get());
		// The expansion is skipped and reported as CANCELLED_EXPANDING
		boolean cancelledExpanding = false;
		// Searches every broadcast sent so far for this status, not only the latest one.
		for (Intent sent : shadowOf(Host.app()).getBroadcastIntents()) {
			cancelledExpanding |= "CANCELLED_EXPANDING".equals(sent.getStringExtra(EXTRA + "STATUS"));
		}
		assertTrue(cancelledExpanding);
		// Neither command got as far as reporting a loaded playlist.
		assertNull(Host.broadcast(BROADCAST + "PLAYLIST_LOADED"));
	}

	@Test
	public void cancelledFileAndExpanderGiveNoPlaylist() throws Exception {
		saved("list.dat");
		final PlaylistFile file = new PlaylistFile();
		// Setting CANCELLED before load makes load give up, leaving playlist null.
		file.state = TaskState.CANCELLED;
		file.load(Host.app(), "list.dat");
		assertTrue(file.isCancelled());
		assertNull(file.playlist);

		final PlaylistExpander expander = new PlaylistExpander("pl3", "Later");
		// Cancelling before build makes build return null.
		expander.cancel();
		assertNull(expander.build());
		assertTrue(expander.isCancelled());
	}

	@Test
	public void statusQueriesAnswerFromTheStoredStatus() {
		assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(Host.app()));
		// Each value is committed under STATUS in the manager's preferences before it is queried.
		// EXPANDING answers true to all three queries, LOADING only to isLoadingOrExpanding,
		// SAVING only to isSavingOrExpanding, and FRESH to none.
		final String[] stored = {"EXPANDING", "LOADING", "SAVING", "FRESH"};
		final String expected = "EXPANDING:true,true,true LOADING:false,true,false SAVING:false,false,true FRESH:false,false,false ";
		String answers = "";
		for (String status : stored) {
			Host.app().getSharedPreferences("obvedor.malayalam.MappilaPattukal.Audio88488.PlaylistManager",
					Context.MODE_PRIVATE).edit().putString("STATUS", status).commit();
			answers += PlaylistManager.readStatus(Host.app()) + ":"
					+ PlaylistManager.isExpanding(Host.app()) + ","
					+ PlaylistManager.isLoadingOrExpanding(Host.app()) + ","
					+ PlaylistManager.isSavingOrExpanding(Host.app()) + " ";
		}
		assertEquals(expected, answers);
	}
}
