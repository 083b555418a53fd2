package com.ixlerel.dev22199.app756175;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then tells the callback on the main
 * thread whether it is gone.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

	public interface DeleteResultCallback {
		void onDeleteResult(boolean isDeleted);
	}

	private final DeleteResultCallback callback;

	public AsyncFileDeleter(DeleteResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; false when the file was missing or could not be removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean isDeleted) {
		// Runs on the main thread; the callback must not be null.
		callback.onDeleteResult(isDeleted);
	}
}
