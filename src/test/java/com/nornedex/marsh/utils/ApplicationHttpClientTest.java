/*
 * Checks that an answer queued for the main thread still arrives after a garbage collection.
 * generateFic starts a request, and the test waits while the main looper is idle or a request
 * thread is still running. It then forces a collection, takes the answer from Replies, and expects
 * 4 followed by 11 digits.
 */
package com.nornedex.marsh.utils;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.nornedex.marsh.Replies;
import com.nornedex.marsh.model.Fic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApplicationHttpClientTest {

	/**
	 * Looks through the stack of every live thread for a frame from the async HTTP library's
	 * request class.
	 */
	private static boolean requestRunning() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().startsWith("com.loopj.android.http.AsyncHttpRequest")) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void anAnswerWaitingForTheUiThreadOutlivesAGarbageCollection() throws Exception {
		final Replies replies = new Replies();
		Fic.generateFic(RuntimeEnvironment.getApplication(), replies.ficListener());
		// Waits at most 3000 rounds of 10 ms, 30 s in all. It stops once the main looper has work
		// queued and no request thread remains.
		for (int i = 0; i < 3000 && (shadowOf(Looper.getMainLooper()).isIdle() || requestRunning()); i++) {
			Thread.sleep(10); // the UI thread doesn't run: the answer waits in its queue
		}
		System.gc();
		Object fic = replies.next();
		// The regex matches 12 digits starting with 4, such as 412345678903. The value itself is
		// the failure message.
		assertTrue(String.valueOf(fic), String.valueOf(fic).matches("4\\d{11}"));
	}
}
