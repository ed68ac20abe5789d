/*
 * Runs registration from end to end: step one with name, e-mail and password, an e-mail validation
 * dialog, step two with card, mobile number and terms, then Home, sign-out and sign-in. Each test
 * reaches step two with the registered helper, which types the form and builds the activity from
 * the intent that step one started. Waiting uses SignInTest's await, and dialog buttons use press.
 * Before each test a default store is saved, and the results are checked in shared preferences,
 * dialogs and toasts.
 */
package com.nornedex.marsh.signin;

import static com.nornedex.marsh.signin.SignInTest.await;
import static com.nornedex.marsh.signin.SignInTest.click;
import static com.nornedex.marsh.signin.SignInTest.press;
import static com.nornedex.marsh.signin.SignInTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.janrain.android.Jump;
import com.nornedex.marsh.R;
import com.nornedex.marsh.Replies;
import com.nornedex.marsh.home.HomeActivity;
import com.nornedex.marsh.model.Fic;
import com.nornedex.marsh.model.Store;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A20: register (names, e-mail checked by the validation service, password), then step two (card, mobile number, opt-ins). */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	/**
	 * The default shared preferences, where the sign-in state, the card id and the access token
	 * are read.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/** A user has chosen a store before anything else (the welcome flow). */
	@Before
	public void defaultStore() throws Exception {
		// Stores come back nearest first, so index 0 is the nearest one. A failure reply would
		// make the cast below throw ClassCastException.
		final Replies replies = new Replies();
		Store.getStores(Store.SearchStoreType.LAT_LNG, new LatLng(39.9568, -85.9669), new ArrayList<String>(), new Store.StoresListener() {
			public void onSuccess(List<Store> stores) {
				replies.tell(stores.get(0));
			}

			public void onFailure(Throwable error) {
				replies.tell(error);
			}
		});
		((Store) replies.next()).saveAsDefault(RuntimeEnvironment.getApplication());
	}

	@Test
	public void aNewUserRegistersGetsANewCardFinishesAndHomeShowsThemUntilSignOut() throws Exception {
		Activity two = registered("Ann", "ann@gmail.com");

		// A generated card number is "4" followed by eleven digits, twelve in all.
		click(two, "Get a Card Number");
		TextView card = two.findViewById(R.id.register_txt_ficID);
		// The mobile field appears only once the card is accepted, so the card text is read after
		// that.
		await(() -> two.findViewById(R.id.reg_mobile_vw).getVisibility() == View.VISIBLE);
		assertTrue(card.getText().toString().matches("4\\d{11}"));
		type(two, R.id.register_txt_mobile, "3175550142");
		// Typing a free ten-digit number makes the verified icon appear.
		await(() -> two.findViewById(R.id.icon_mobile_verified).getVisibility() == View.VISIBLE);
		two.findViewById(R.id.reg_terms_accept).performClick();
		click(two, "Finish");
		// Finish starts Home asynchronously, so the test waits for the started intent.
		await(() -> shadowOf(two).peekNextStartedActivity() != null);
		assertEquals(HomeActivity.class.getName(), shadowOf(two).getNextStartedActivity().getComponent().getClassName());
		assertTrue(prefs.getBoolean("logged", false));
		assertEquals(card.getText().toString(), prefs.getString("fic_id", null));
		// After Finish the user is signed in, the card is stored under "fic_id", the access token
		// is twelve lower-case hex digits, and the SMS opt-in is false because it was never
		// chosen.
		assertTrue(prefs.getString("coupons_access_token", "").matches("[0-9a-f]{12}"));
		assertEquals(false, Jump.getSignedInUser().get("optInSMS"));

		ActivityController<HomeActivity> shown = Robolectric.buildActivity(HomeActivity.class).setup();
		Activity home = shown.get();
		// Home shows the first and last name typed at step one.
		assertEquals("Ann Diaz", ((TextView) home.findViewById(R.id.user_name)).getText().toString());
		((View) home.findViewById(R.id.login_logout).getParent()).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Sign In", ((TextView) home.findViewById(R.id.login_logout)).getText().toString());
		assertNull(prefs.getString("fic_id", null));
		// The home activity is taken through its full lifecycle before the sign-in screen is
		// built.
		shown.pause().stop().destroy();

		// signing in again finds the card the registration gave the account
		Activity options = Robolectric.buildActivity(SignInOptionsActivity.class).setup().get();
		// The same e-mail and password as at registration.
		type(options, R.id.sign_in_email, "ann@gmail.com");
		type(options, R.id.sign_in_password, "secret1");
		click(options, "Log In");
		await(options::isFinishing);
		assertEquals(card.getText().toString(), prefs.getString("fic_id", null));
		assertTrue(prefs.getBoolean("logged", false));
	}

	@Test
	public void theFormAndTheValidationServiceDecideWhetherRegistrationGoesOn() throws Exception {
		Activity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		click(registration, "Register");
		// An empty form is refused with a toast and no request is sent.
		assertEquals("All fields required!", ShadowToast.getTextOfLatestToast());
		type(registration, R.id.register_txt_firstName, "Bo");
		type(registration, R.id.register_txt_lastName, "Kent");
		type(registration, R.id.register_txt_email, "bo@gmial.com");
		type(registration, R.id.register_txt_password, "12345");
		click(registration, "Register");
		// Five characters are refused and six are accepted.
		assertEquals("Password needs at least 6 characters!", ShadowToast.getTextOfLatestToast());
		type(registration, R.id.register_txt_password, "123456");

		// a near miss of a known provider: the correction replaces the address
		click(registration, "Register");
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Accepting the suggestion puts the corrected address into the field.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("bo@gmail.com", ((TextView) registration.findViewById(R.id.register_txt_email)).getText().toString());
		// a throw-away provider is refused
		type(registration, R.id.register_txt_email, "bo@mailinator.com");
		dialogAfterRegister(registration, R.string.email_illegitimate);
		assertNull(shadowOf(registration).getNextStartedActivity());
		// an unknown domain is shown, and the next click goes on with it
		type(registration, R.id.register_txt_email, "bo@kent-family.example");
		dialogAfterRegister(registration, R.string.email_unknown);
		// The button can be clicked again, and a second click with the same unknown address goes
		// on to step two.
		assertTrue(registration.findViewById(R.id.register_btn).isClickable());
		click(registration, "Register");
		assertEquals(RegistrationPartTwoActivity.class.getName(), next(registration).getClass().getName());
	}

	@Test
	public void cardNumbersNeedTheirCheckDigitAndPrefixAndMobileNumbersTenDigitsNotInUse() throws Exception {
		Activity two = registered("Cy", "cy@gmail.com");
		// Each pair is a refused card number and the name of its expected message. The
		// eleven-digit one gets reg_invalid_fic_msg, and the twelve-digit ones get
		// reg_invalid_new_logic_fic. Note that 412345678904 is refused here, while 412345678903,
		// differing only in its last digit, passes the local check below.
		for (String[] refused : new String[][] { { "412345678904", "reg_invalid_new_logic_fic" }, { "460000000002", "reg_invalid_new_logic_fic" },
				{ "41234567890", "reg_invalid_fic_msg" }, { "499999999998", "reg_invalid_new_logic_fic" } }) {
			enter(two, R.id.register_txt_ficID, refused[0]);
			// The card number is the assertion message, so a failure names the card it failed on.
			assertEquals(refused[0], two.getString(R.string.reg_invalid_fic), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			assertEquals(refused[0], two.getString(two.getResources().getIdentifier(refused[1], "string", two.getPackageName())),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
		// a valid card that the grocer doesn't know
		enter(two, R.id.register_txt_ficID, "410000000007");
		await(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().equals(two.getString(R.string.reg_fic_registered)));
		// After that dialog the card field is emptied.
		assertEquals("", ((TextView) two.findViewById(R.id.register_txt_ficID)).getText().toString());
		// a card registered to another e-mail
		AlertDialog unknown = ShadowAlertDialog.getLatestAlertDialog();
		enter(two, R.id.register_txt_ficID, "412345678903");
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != unknown);
		assertEquals(two.getString(R.string.reg_fic_registered), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// a free card: step two asks for the mobile number; one in use and one too short are refused
		enter(two, R.id.register_txt_ficID, "430000000005");
		await(() -> two.findViewById(R.id.reg_mobile_vw).getVisibility() == View.VISIBLE);
		type(two, R.id.register_txt_mobile, "3175550100");
		// A number already in use brings up the reg_fic_in_use dialog.
		await(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().equals(two.getString(R.string.reg_fic_in_use)));
		type(two, R.id.register_txt_mobile, "317555");
		click(two, "Finish");
		// Six digits are refused before any request is made. The button stays clickable and nobody
		// is signed in.
		assertEquals(two.getString(R.string.reg_invalid_mobile), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(two.findViewById(R.id.register_two_btn).isClickable());
		assertFalse(prefs.getBoolean("logged", false));
	}

	@Test
	public void aCardsMobileNumberComesBackWithItsLeadingZero() throws Exception {
		final Replies replies = new Replies();
		Fic.FicListener told = replies.ficListener();
		// Creates a card and sets its alternate id to a number with a leading zero. Each next()
		// waits for that call's reply.
		Fic.generateFic(RuntimeEnvironment.getApplication(), told);
		String card = (String) replies.next();
		Fic.setAltId(card, "0317555012", RuntimeEnvironment.getApplication(), told);
		replies.next();

		Activity two = registered("Flo", "flo@gmail.com");
		enter(two, R.id.register_txt_ficID, card);
		TextView mobile = two.findViewById(R.id.register_txt_mobile);
		await(() -> mobile.getText().length() > 0);
		// The number comes back as text, so the leading zero is kept, and the verified icon is
		// shown.
		assertEquals("0317555012", mobile.getText().toString());
		assertEquals(View.VISIBLE, two.findViewById(R.id.icon_mobile_verified).getVisibility());
	}

	/** Step two, as the user reaches it from step one with a valid form and an address the service verifies. */
	private static Activity registered(String name, String email) throws InterruptedException {
		Activity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		type(registration, R.id.register_txt_firstName, name);
		type(registration, R.id.register_txt_lastName, "Diaz");
		type(registration, R.id.register_txt_email, email);
		type(registration, R.id.register_txt_password, "secret1");
		click(registration, "Register");
		return next(registration);
	}

	/** The activity that this one started, created. */
	private static Activity next(Activity activity) throws InterruptedException {
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		try {
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The previous dialog is captured first, so the wait ends only when Register has shown a new
	 * one, whose message is then checked.
	 */
	private static void dialogAfterRegister(Activity activity, int message) throws InterruptedException {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(activity, "Register");
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		assertEquals(activity.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Types the text and presses the keyboard's Enter key. */
	private static void enter(Activity activity, int id, String text) {
		type(activity, id, text);
		activity.findViewById(id).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
