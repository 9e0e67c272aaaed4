/*
 * Runs file deletion on an AsyncTask worker thread and passes the combined result to a
 * DeleteCompleteListener on the main thread.
 */
package obvedor.malayalam.MappilaPattukal;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread, then tells its listener on the main
 * thread whether all of them were deleted.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {
	private final DeleteCompleteListener listener;

	public DeleteTask(DeleteCompleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			// &= keeps deleting the remaining paths after a failure, where && would stop. With no
			// paths the result stays true.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		listener.onDeleteComplete(deleted);
	}
}
