package com.ixlerel.dev22199.app756175;

/**
 * Work that another thread can ask to stop. The work checks isCancelled() as it goes.
 */
public interface Cancellable {
	/**
	 * Asks the work to stop; it notices at its next isCancelled() check.
	 */
	void cancel();

	boolean isCancelled();
}
