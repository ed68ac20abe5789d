package com.nornedex.marsh;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nornedex.marsh.model.Fic;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** What listeners were told (a result or a Throwable), in order; next() runs the UI thread while it waits. */
public class Replies extends LinkedBlockingQueue<Object> {

	public void tell(Object reply) {
		add(reply == null ? "null" : reply);
	}

	/** A listener of Fic's calls that tells their answers here; a refusal without a cause is told as "refused". */
	public Fic.FicListener ficListener() {
		return new Fic.FicListener() {
			public void onSuccess(String id) {
				tell(id);
			}

			public void onFailure(Throwable e) {
				tell(e == null ? "refused" : e);
			}
		};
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

	/** Runs the UI thread until the condition holds (at most 60 s). */
	public static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 6000; i++) {
			if (done.getAsBoolean()) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		fail("not within 60 s");
	}

	/** Fails if a listener is told anything more within half a second. */
	public void noMore() throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			assertNull("told again: " + peek(), poll(10, TimeUnit.MILLISECONDS));
		}
	}
}
