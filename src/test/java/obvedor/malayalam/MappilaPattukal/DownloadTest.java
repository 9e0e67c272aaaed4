/*
 * Downloads files through AudioCacheService and FileDownloader from a small HTTP server bound to
 * the loopback address. Each test starts a fresh server with three paths: a short audio body, an
 * HTML page, and a slow audio body held open by a latch. The first tests let Host run the
 * downloader to the end. The cancel test instead builds the downloader itself, so it can send the
 * cancel while the transfer is still open.
 */
package obvedor.malayalam.MappilaPattukal;

import static obvedor.malayalam.MappilaPattukal.AudioCacheServiceTest.ACTION;
import static obvedor.malayalam.MappilaPattukal.AudioCacheServiceTest.BROADCAST;
import static obvedor.malayalam.MappilaPattukal.AudioCacheServiceTest.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Downloads through AudioCacheService and FileDownloader, from a server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * The eight bytes the song path serves, compared byte for byte with the file the download
	 * writes.
	 */
	private static final byte[] AUDIO = {1, 2, 3, 4, 5, 6, 7, 8};
	/**
	 * The slow handler blocks on this latch halfway through its body until the test or stop()
	 * counts it down.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// A length of 0 makes HttpServer use chunked encoding, so the body may be any size, and it
		// ends only when the handler closes the exchange.
		exchange.sendResponseHeaders(200, 0);
		final OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.flush();
	}

	@Before
	public void serve() throws IOException {
		// Port 0 lets the system pick a free port; uri() reads the chosen one back from the server
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A thread pool keeps a blocked slow handler from stalling requests to the other paths.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/song.mp3", exchange -> {
			send(exchange, "audio/mpeg", AUDIO);
			exchange.close();
		});
		server.createContext("/page.html", exchange -> {
			send(exchange, "text/html; charset=utf-8", "<html></html>".getBytes());
			exchange.close();
		});
		// Sends half the audio, then the rest once the test releases it
		server.createContext("/slow.mp3", exchange -> {
			send(exchange, "audio/mpeg", new byte[4]);
			try {
				// The second half is written only after the release, so the client sees the
				// download as still running until then.
				release.await();
				exchange.getResponseBody().write(new byte[4]);
			} catch (InterruptedException | IOException e) {
				// the client has gone
			}
			exchange.close();
		});
		server.start();
	}

	@After
	public void stop() {
		// Counting down before stopping lets a handler still waiting on the latch finish, instead
		// of leaving its thread blocked.
		release.countDown();
		server.stop(0);
	}

	private String uri(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static Intent download(String fromUri) {
		// Every request asks for autoplay, so the DOWNLOADED broadcast can be checked for the flag
		// being passed through.
		return new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", fromUri).putExtra(EXTRA + "AUTOPLAY", true);
	}

	@Test
	public void downloadFetchesTheFileIntoTheCache() throws Exception {
		final AudioCacheService service = AudioCacheServiceTest.started();
		final List<CacheStatus> statuses = new ArrayList<CacheStatus>();
		service.setListener((fromUri, status) -> statuses.add(status));
		final String song = uri("/song.mp3");

		// The command only queues the download and starts FileDownloader; runStartedServices runs
		// that downloader until its worker is done.
		service.onStartCommand(download(song), 0, 2);
		Host.runStartedServices();

		// The listener sees each step once and in order: queued by the service, then downloading
		// and done as the downloader reports.
		assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses.toString());
		final Intent downloaded = Host.broadcast(BROADCAST + "DOWNLOADED");
		assertEquals(song, downloaded.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(service.getPath(song), downloaded.getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getPath(song)).toPath()));

		// Neither the repeated URI nor the empty one starts a downloader. The repeat is answered
		// with ALREADY_IN_CACHE, and the check below finds no started service left for either.
		service.onStartCommand(download(song), 0, 3);
		assertEquals(song, Host.broadcast(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
		service.onStartCommand(download(""), 0, 4);
		assertNull(shadowOf(Host.app()).getNextStartedService());
	}

	@Test
	public void refusedTypeAndFailedFetchReportTheirMessage() throws Exception {
		final AudioCacheService service = AudioCacheServiceTest.started();
		final String page = uri("/page.html");
		final String missing = uri("/missing.mp3");

		// The server answers with a text/html type, which the download refuses; the ERROR
		// broadcast names the file and carries a message containing that type.
		service.onStartCommand(download(page), 0, 2);
		Host.runStartedServices();
		assertEquals(CacheStatus.ERROR, service.getStatus(page));
		final Intent refused = Host.broadcast(BROADCAST + "ERROR");
		assertEquals(page, refused.getStringExtra(EXTRA + "FILE"));
		assertTrue(refused.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));

		// No context exists for this path, so the server answers 404, and the error message
		// carries that code.
		service.onStartCommand(download(missing), 0, 3);
		Host.runStartedServices();
		assertEquals(CacheStatus.ERROR, service.getStatus(missing));
		assertTrue(Host.broadcast(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
	}

	@Test
	public void cancelDownloadStopsItAndLeavesNoFile() throws Exception {
		final AudioCacheService service = AudioCacheServiceTest.started();
		final String slow = uri("/slow.mp3");
		service.onStartCommand(download(slow), 0, 2);
		// The downloader is built by hand from the started intent so the test keeps its controller
		// and can deliver the cancel intent to the same instance.
		final ServiceController<FileDownloader> downloader = Robolectric
				.buildService(FileDownloader.class, shadowOf(Host.app()).getNextStartedService()).create().startCommand(0, 1);
		// This polls for up to 500 times 10 ms, about 5 seconds, until the first four bytes have
		// put the item into DOWNLOADING.
		for (int i = 0; i < 500 && service.getStatus(slow) != CacheStatus.DOWNLOADING; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		service.cancelDownload(slow);
		// cancelDownload starts the downloader again with a cancel intent; delivering it here
		// reaches the running instance while its transfer is still open.
		downloader.withIntent(shadowOf(Host.app()).getNextStartedService()).startCommand(0, 2);
		// Releasing the server only after the cancel means the transfer is still open when the
		// cancel arrives.
		release.countDown();
		// The test waits for the worker and then runs the main looper, so the final status has
		// reached the service before the checks.
		Host.awaitWorker(downloader.get());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(CacheStatus.CANCELLED, service.getStatus(slow));
		assertFalse(new File(service.getPath(slow)).exists());
	}
}
