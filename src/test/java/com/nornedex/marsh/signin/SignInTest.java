/*
 * Runs the sign-in screens from start to finish under Robolectric. Accounts are first registered
 * through Capture, then fields are filled and views are clicked by their visible text. The main
 * looper is run until the expected activity start, toast, dialog or finish appears. Outcomes are
 * read from the intents that were started and from the default shared preferences. The click,
 * press and await helpers all idle the main looper, so posted callbacks run before any assertion.
 * await also sleeps between rounds, which gives work on other threads time to post its answer.
 */
package com.nornedex.marsh.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.janrain.android.capture.Capture;
import com.nornedex.marsh.R;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A19: sign in from the sign-in options (e-mail, social, forgotten password) and from EmailSignInActivity. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	/**
	 * These are the preferences each sign-in writes to. The defaults passed to the getters below
	 * are the opposite of the expected values, so a key that was never written fails the
	 * assertion.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Test
	public void withoutACardStepTwoFollowsAWrongPasswordIsRefusedWithACardTheRegistrationFinishes() throws Exception {
		// pat's account has a card number, while kim's has an empty one. Whether a card is present
		// decides whether sign-in finishes or goes on to the second registration step.
		account("pat@example.com", "41234567890");
		account("kim@example.com", "");
		Activity first = Robolectric.buildActivity(SignInOptionsActivity.class).setup().get();
		type(first, R.id.sign_in_email, "kim@example.com");
		type(first, R.id.sign_in_password, "secret1");
		// The click only idles the looper once, and the sign-in answer can arrive later, so the
		// next line polls.
		click(first, "Log In");
		await(() -> shadowOf(first).peekNextStartedActivity() != null);
		// peekNextStartedActivity inside await leaves the intent queued, and
		// getNextStartedActivity here takes it off the queue.
		assertEquals(RegistrationPartTwoActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
		// Because the default is true, this passes only if the flow wrote false explicitly.
		assertFalse(prefs.getBoolean("logged", true));

		// A new options screen is built because the first one has already moved on to step two.
		Activity options = Robolectric.buildActivity(SignInOptionsActivity.class).setup().get();
		type(options, R.id.sign_in_email, "pat@example.com");
		type(options, R.id.sign_in_password, "wrong-one");
		click(options, "Log In");
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Incorrect e-mail address or password.", ShadowToast.getTextOfLatestToast());

		// The same activity is reused, so the email typed earlier is still in its field.
		type(options, R.id.sign_in_password, "secret1");
		click(options, "Log In");
		// A successful sign-in ends by finishing the options screen.
		await(options::isFinishing);
		assertTrue(prefs.getBoolean("logged", false));
		// The account holds 41234567890, which is 11 digits without a check digit. After sign-in
		// the stored value has 12 digits: the same digits with a trailing 3.
		assertEquals("412345678903", prefs.getString("fic_id", null));
		assertEquals("a7c4e2f09b1d", prefs.getString("coupons_access_token", null));
		// This is the givenName "Pat" (chosen by account for addresses starting with "pat") and
		// the familyName "Lee", joined by a space.
		assertEquals("Pat Lee", prefs.getString("login_username", null));
	}

	@Test
	public void aSocialSignInWithoutAnAccountRegistersItAndGoesOnToStepTwo() throws Exception {
		Activity options = Robolectric.buildActivity(SignInOptionsActivity.class).setup().get();
		click(options, "Sign In with Google");
		AlertDialog provider = ShadowAlertDialog.getLatestAlertDialog();
		// The provider dialog's view is a group whose first child takes the name and whose second
		// takes the address.
		ViewGroup form = (ViewGroup) shadowOf(provider).getView();
		((EditText) form.getChildAt(0)).setText("Sam Ortiz");
		((EditText) form.getChildAt(1)).setText("sam@gmail.com");
		press(AlertDialog.BUTTON_POSITIVE);
		await(() -> shadowOf(options).peekNextStartedActivity() != null);
		Intent step1 = shadowOf(options).getNextStartedActivity();
		assertEquals(RegistrationActivity.class.getName(), step1.getComponent().getClassName());

		// The screen is built from the intent that was started, so its extras are what prefill the
		// address field.
		Activity registration = Robolectric.buildActivity(RegistrationActivity.class, step1).setup().get();
		assertEquals("sam@gmail.com", ((TextView) registration.findViewById(R.id.register_txt_email)).getText().toString());
		// The registration screen goes on to step two without any further tap.
		await(() -> shadowOf(registration).peekNextStartedActivity() != null);
		assertEquals(RegistrationPartTwoActivity.class.getName(), shadowOf(registration).getNextStartedActivity().getComponent().getClassName());
		assertEquals("sam@gmail.com", prefs.getString("login_email", null));
		assertTrue(prefs.getBoolean("is_registered", false));
	}

	@Test
	public void forgottenPasswordSendsForAKnownAddressOnly() throws Exception {
		account("ray@example.com", "");
		Activity options = Robolectric.buildActivity(SignInOptionsActivity.class).setup().get();
		// Each pair holds an address and the dialog message expected for it. Both rounds use the
		// same options screen and open a new dialog each time.
		for (String[] answer : new String[][] { { "ray@example.com", "Reset Password email Sent" }, { "nobody@example.com", "Could Not Reset Password" } }) {
			click(options, "Forgot Password?");
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(ask).getView()).setText(answer[0]);
			press(AlertDialog.BUTTON_POSITIVE);
			// The answer appears as a new dialog, so the wait compares identity with the dialog
			// that asked for the address.
			await(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);
			assertEquals(answer[1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
	}

	@Test
	public void registrationsSignInLinkOpensEmailSignInWhichRefusesAWrongPasswordAndSignsIn() throws Exception {
		account("pat@example.com", "41234567890");
		Activity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		click(registration, "I have an account: Sign In");
		// The intent is read right after the click, with no await, because the link starts the
		// screen while the click idles the looper.
		Intent next = shadowOf(registration).getNextStartedActivity();
		assertEquals(EmailSignInActivity.class.getName(), next.getComponent().getClassName());

		Activity email = Robolectric.buildActivity(EmailSignInActivity.class, next).setup().get();
		type(email, R.id.txt_email, "pat@example.com");
		type(email, R.id.txt_pass, "nope-nope");
		click(email, "Log In");
		// On this screen a wrong password shows a dialog, unlike the toast on the options screen.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Incorrect username or password. Try again!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		type(email, R.id.txt_pass, "secret1");
		// Releasing Enter on the password field submits the form instead of pressing the button.
		email.findViewById(R.id.txt_pass).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		await(email::isFinishing);
		assertTrue(prefs.getBoolean("logged", false));
		assertEquals("a7c4e2f09b1d", prefs.getString("coupons_access_token", null));
	}

	/** An account of the sign-in service, as an earlier registration left it (its card number without the check digit). */
	static void account(String email, String card) throws Exception {
		// Every account gets the password secret1 and the familyName Lee. givenName is Pat for
		// addresses starting with "pat" and Jo otherwise. The null second argument means no
		// listener hears the result.
		Capture.init(RuntimeEnvironment.getApplication());
		Capture.register(new JSONObject().put("email", email).put("password", "secret1").put("givenName", email.startsWith("pat") ? "Pat" : "Jo")
				.put("familyName", "Lee").put("freshIdeasCardNumber", card), null);
	}

	/**
	 * setText fills the field directly, without key events, so only text watchers see the change.
	 */
	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Clicks the view that shows this text. */
	static void click(Activity activity, String text) {
		// The search starts at the activity's decor view, so views in dialog windows are not
		// found. When nothing matches, or performClick reports no click listener, the assertion
		// fails with the text as its message.
		View view = find(activity.getWindow().getDecorView(), text);
		assertTrue(text, view != null && view.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Walks the tree depth first in child order and returns the first TextView whose text equals
	 * the argument exactly, including case. It returns null when no view matches.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		// The instanceof test in the loop condition skips the loop for views that are not groups.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Presses a button of the dialog on top. */
	static void press(int button) {
		// This always acts on the most recent dialog, so it needs one to be showing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each round, so at most 200 rounds of 50 ms, 10 s in all,
		// are spent. A condition that already holds costs nothing.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// The condition is tested once more after the loop, so a condition that comes true in the
		// last round still passes.
		assertTrue("not within 10 s", condition.getAsBoolean());
	}
}
