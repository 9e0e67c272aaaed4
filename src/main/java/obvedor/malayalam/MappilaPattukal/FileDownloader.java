/*
 * Copies an HTTP resource into a local file on the IntentService worker thread, one queued request
 * at a time, and reports each stage in a broadcast tagged with the source URI. onHandleIntent
 * opens the connection, rejects any status other than 200 and any listed MIME type, then streams
 * the body in 8 KB chunks. onStartCommand runs on the main thread and records the URI of a CANCEL
 * in the volatile cancelledUri, which the copy loop checks between chunks. Failed and cancelled
 * downloads delete the partial file before broadcasting.
 */
package obvedor.malayalam.MappilaPattukal;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP into the file TO_PATH, one download at a time on a worker thread,
 * and broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. A CANCEL comes in on the main
 * thread through onStartCommand and stops the running download of its URI.
 */
public class FileDownloader extends IntentService {
	/**
	 * Written on the main thread and read on the worker thread, hence volatile. It holds one URI
	 * at a time, so a newer CANCEL replaces an older one.
	 */
	private volatile String cancelledUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Every broadcast carries FROM_URI so that receivers can match it to its request.
	 */
	private Intent message(String action, String fromUri) {
		final Intent messageIntent = new Intent(action);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra("obvedor.malayalam.MappilaPattukal.extra.FROM_URI", fromUri);
		return messageIntent;
	}

	private void broadcastError(String fromUri, String message) {
		sendBroadcast(message("obvedor.malayalam.MappilaPattukal.FileDownloader.broadcast.ERROR", fromUri)
				.putExtra("obvedor.malayalam.MappilaPattukal.extra.ERROR_MESSAGE", message));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || "obvedor.malayalam.MappilaPattukal.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// cancellation is handled in onStartCommand
			return;
		}
		final String fromUri = intent.getStringExtra("obvedor.malayalam.MappilaPattukal.extra.FROM_URI");
		final String toPath = intent.getStringExtra("obvedor.malayalam.MappilaPattukal.extra.TO_PATH");
		final ArrayList<String> unacceptable = intent.getStringArrayListExtra("obvedor.malayalam.MappilaPattukal.extra.UNACCEPTABLE_MIME_TYPES");
		// DOWNLOADING goes out before the connection is opened, so receivers hear of it even when
		// the request then fails.
		sendBroadcast(message("obvedor.malayalam.MappilaPattukal.FileDownloader.broadcast.DOWNLOADING", fromUri)
				.putExtra("obvedor.malayalam.MappilaPattukal.extra.TO_PATH", toPath));
		final File file = new File(toPath);
		try {
			final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
			try {
				connection.setRequestProperty("Accept", intent.getStringExtra("obvedor.malayalam.MappilaPattukal.extra.ACCEPT_HEADER"));
				// Any status other than 200 is an error, and the body is then never written. For
				// example, a 404 sends "HTTP 404 " followed by the server's response message.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					broadcastError(fromUri, "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
					return;
				}
				// The type without its parameters, as in "text/html; charset=utf-8"
				final String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
				// A missing Content-Type becomes the string "null" through String.valueOf, which
				// matches only if that string is in the list.
				if (unacceptable != null && unacceptable.contains(type)) {
					broadcastError(fromUri, "Unacceptable MIME type: " + type);
					return;
				}
				final InputStream in = connection.getInputStream();
				// This creates or truncates the file at TO_PATH. Its parent folder must already
				// exist, or FileNotFoundException leads to ERROR.
				final OutputStream out = new FileOutputStream(file);
				try {
					final byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						// Checked only after a read returns, so a cancel takes effect at the next
						// chunk boundary. Clearing cancelledUri lets a later request for the same
						// URI run.
						if (fromUri.equals(cancelledUri)) {
							cancelledUri = null;
							// Closed before delete so that the partial file is released; the
							// finally block closes it again, which does nothing on a closed
							// FileOutputStream.
							out.close();
							file.delete();
							sendBroadcast(message("obvedor.malayalam.MappilaPattukal.FileDownloader.broadcast.CANCELLED", fromUri));
							return;
						}
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
					in.close();
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// Any I/O failure, including a malformed URL or a dropped connection, removes whatever
			// was written so far.
			file.delete();
			broadcastError(fromUri, e.toString());
			return;
		}
		// AUTOPLAY is passed through from the request and defaults to false.
		sendBroadcast(message("obvedor.malayalam.MappilaPattukal.FileDownloader.broadcast.DOWNLOADED", fromUri)
				.putExtra("obvedor.malayalam.MappilaPattukal.extra.TO_PATH", toPath)
				.putExtra("obvedor.malayalam.MappilaPattukal.extra.AUTOPLAY",
						intent.getBooleanExtra("obvedor.malayalam.MappilaPattukal.extra.AUTOPLAY", false)));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& "obvedor.malayalam.MappilaPattukal.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// Runs on the main thread, so it reaches the download running on the worker thread
			cancelledUri = intent.getStringExtra("obvedor.malayalam.MappilaPattukal.extra.FROM_URI");
		}
		// super queues every intent, CANCEL included, for the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
