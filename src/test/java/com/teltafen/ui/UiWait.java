/*
 * Polls a condition every 50 ms, idling the main looper before each call so posted results are
 * delivered.
 */
package com.teltafen.ui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Runs the main looper until a condition holds (AsyncTasks work on real threads). */
final class UiWait {

	private UiWait() {
	}

	static <T> T until(Callable<T> condition, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = condition.call();
			// Any non-null value other than Boolean.FALSE ends the wait; past the timeout an
			// AssertionError is thrown.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in " + timeoutMillis + " ms");
			}
			Thread.sleep(50);
		}
	}
}
