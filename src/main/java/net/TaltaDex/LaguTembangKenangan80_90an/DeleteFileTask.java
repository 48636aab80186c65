/*
 * Takes the path as the first execute() argument. File.delete() returns false rather than throwing
 * when the file is missing or can't be removed, so the callback then gets false.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells its callback, on the main thread, whether it did.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onDeleteFinished(boolean deleted);
	}

	private final DeleteCallback callback;

	public DeleteFileTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onDeleteFinished(deleted);
	}
}
