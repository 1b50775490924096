/*
 * Runs doRequest on AsyncTask's shared thread pool and keeps any exception it throws. On the main
 * thread, it then gives either the exception or the result to the listener passed to execute,
 * together with the tag, so that one listener can tell several tasks apart.
 */
package com.weldaza.fma.server;

import android.os.AsyncTask;

/**
 * Base of every server request: the request runs off the main thread and its listener hears of
 * the result, or of the exception, on the main thread. A cancelled request tells nobody.
 *
 * @param <R> what the request gives its listener
 */
public abstract class AsyncServerRequestTask<R> extends AsyncTask<Void, Void, R> {

	public static interface ServerRequestTaskListener<T> {

		void onServerRequestTaskComplete(T result, String taskTag);

		void onServerRequestTaskError(Exception e, String taskTag);
	}

	private final String tag;
	private ServerRequestTaskListener<R> listener;
	/**
	 * Written on the background thread and read in onPostExecute; AsyncTask makes the write
	 * visible on the main thread.
	 */
	private Exception exception;

	public AsyncServerRequestTask(String tag) {
		this.tag = tag;
	}

	/**
	 * Does the request itself, on a background thread.
	 */
	protected abstract R doRequest() throws Exception;

	public AsyncServerRequestTask<R> execute(ServerRequestTaskListener<R> listener) {
		this.listener = listener;
		// The shared pool lets several requests run at once instead of one after another.
		executeOnExecutor(THREAD_POOL_EXECUTOR);
		return this;
	}

	public void cancel() {
		// Clearing the listener keeps onPostExecute silent; cancel(true) also interrupts the
		// background thread.
		listener = null;
		cancel(true);
	}

	public String getTag() {
		return tag;
	}

	@Override
	protected R doInBackground(Void... params) {
		try {
			return doRequest();
		} catch (Exception e) {
			exception = e;
			// The null result counts as failure only because exception is now set; a doRequest
			// that returns null normally is delivered as a null result.
			return null;
		}
	}

	@Override
	protected void onPostExecute(R result) {
		if (listener == null) {
			return;
		}
		if (exception != null) {
			listener.onServerRequestTaskError(exception, tag);
		} else {
			listener.onServerRequestTaskComplete(result, tag);
		}
	}
}
