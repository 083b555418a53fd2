package com.ixlerel.dev22199.app756175;

/**
 * A Cancellable that is only a flag: cancel() comes from one thread while the worker reads it.
 */
public class CancelSignal implements Cancellable {

	/**
	 * Volatile, so the worker sees cancel() without a lock; nothing resets it.
	 */
	private volatile boolean cancelled;

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}
}
