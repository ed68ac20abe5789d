/*
 * Walks a new card through registration with the Fic calls: generate the card number, attach a
 * mobile number, look the number up, and finish with a coupons token. The second test covers the
 * refusals. Every answer reaches the test through the listener that replies.ficListener() builds.
 */
package com.nornedex.marsh.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.nornedex.marsh.Replies;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FicTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final Replies replies = new Replies();
	private final Fic.FicListener listener = replies.ficListener();

	@Test
	public void aNewCardIsRegisteredWithAMobileNumberAndGivesACouponsToken() throws Exception {
		Fic.generateFic(ctx, listener);
		String fic = (String) replies.next();
		// A generated number must be 12 digits starting with 4.
		assertTrue(fic, fic.matches("4\\d{11}"));
		Fic.verifyAltId("3175550199", ctx, listener);
		assertEquals("refused", replies.next()); // not in use yet
		// Attaching the number answers with null, after which verifyAltId no longer refuses it.
		Fic.setAltId(fic, "3175550199", ctx, listener);
		assertEquals("null", replies.next());
		Fic.verifyAltId("3175550199", ctx, listener);
		assertEquals("null", replies.next()); // now in use
		Fic.getAltId(fic, "lee@example.com", ctx, listener);
		assertEquals("3175550199", replies.next());
		// Finishing registration must yield a token of 12 lowercase hex digits.
		Fic.finishRegistration(fic, "Lee", "Park", "lee@example.com", ctx, listener);
		assertTrue(((String) replies.next()).matches("[0-9a-f]{12}"));
	}

	@Test
	public void aMobileNumberOfAnotherCardOrAnUnknownCardIsRefused() throws Exception {
		// Card 430000000005 already holds a different number, so setting this one is refused.
		Fic.setAltId("430000000005", "3175550100", ctx, listener);
		assertEquals("refused", replies.next());
		Fic.getAltId("499999999999", "x@example.com", ctx, listener);
		assertEquals("refused", replies.next());
		// Finishing registration for another person's card fails through onFailure.
		Fic.finishRegistration("412345678903", "Cy", "Lee", "cy@example.com", ctx, listener);
		assertTrue("another's card", replies.next() instanceof Throwable);
	}
}
