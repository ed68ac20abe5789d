package com.nornedex.marsh;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** What listeners were told (a result or a Throwable), in order; next() runs the UI thread while it waits. */
public class Replies extends LinkedBlockingQueue<Object> {

	public void tell(Object reply) {
		add(reply == null ? "null" : reply);
	}

	public Object next() throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Object reply = poll(10, TimeUnit.MILLISECONDS);
			if (reply != null) {
				return reply;
			}
		}
		assertNotNull("no answer within 10 s", null);
		return null;
	}

	/** Fails if a listener is told anything more within half a second. */
	public void noMore() throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			assertNull("told again: " + peek(), poll(10, TimeUnit.MILLISECONDS));
		}
	}
}
