/*
 * Validates e-mail addresses through Experian.validateWithExperian and records which callback
 * fires with which arguments, so each result is one string such as verified true. A near miss
 * first shows a dialog on the activity, and only pressing that dialog's button produces the
 * callback.
 */
package com.nornedex.marsh.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.nornedex.marsh.Replies;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The e-mail check of the registration: the Certainty decides the callback and the dialog. */
@RunWith(RobolectricTestRunner.class)
public class ExperianTest {

	/**
	 * A real activity is needed so the check can show its dialog.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final Replies replies = new Replies();
	/**
	 * Each callback folds its status and flags into one space-separated string. onSuccessReplace
	 * leaves out alerted and reports the correction and the replace choice instead.
	 */
	private final Experian.ExperianListener listener = new Experian.ExperianListener() {
		public void onSuccessVerified(String status, boolean valid) {
			replies.tell(status + " " + valid);
		}

		public void onSuccessUnknown(String status, boolean alerted) {
			replies.tell(status + " " + alerted);
		}

		public void onSuccessReplace(String status, boolean alerted, String correction, boolean replace) {
			replies.tell(status + " " + correction + " " + replace);
		}

		public void onFailure(Throwable error) {
			replies.tell(error);
		}
	};

	@Test
	public void certaintiesOfTheService() throws Exception {
		Experian.validateWithExperian("pat@gmail.com", activity, listener);
		assertEquals("verified true", replies.next());
		Experian.validateWithExperian("pat@mailinator.com", activity, listener);
		assertEquals("disposable false", replies.next());
		Experian.validateWithExperian("pat@corner-shop.example", activity, listener);
		assertEquals("unknown true", replies.next());
	}

	@Test
	public void aNearMissIsCorrectedWhenTheUserChoosesReplace() throws Exception {
		Experian.validateWithExperian("pat@gmial.com", activity, listener);
		AlertDialog dialog = null;
		// The dialog appears asynchronously, so the loop idles the main looper and polls up to
		// 1000 times, 10 ms apart.
		for (int i = 0; i < 1000 && dialog == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			Thread.sleep(10);
		}
		// The positive button is the replace choice, which reports the corrected address with
		// replace true.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("illegitimate pat@gmail.com true", replies.next());
	}

	@Test
	public void aFailedCheckReachesTheListener() throws Exception {
		StringBuilder tooLong = new StringBuilder();
		// Appending pat until the length reaches at least 260 gives 87 copies, or 261 characters,
		// before the domain is added.
		while (tooLong.length() < 260) {
			tooLong.append("pat");
		}
		Experian.validateWithExperian(tooLong + "@gmail.com", activity, listener);
		// The overlong address reaches onFailure.
		assertTrue(replies.next() instanceof Throwable);
	}
}
