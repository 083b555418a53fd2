package com.ixlerel.dev22199.app756175;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so no two PendingIntents made by the screens replace each other.
 */
public class IdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger();

	public static int next() {
		return lastId.incrementAndGet();
	}
}
