/*
 * Drives the coupon screen: the count header, a coupon's card and clipping for a signed-in user,
 * the sign-in prompt for a signed-out one, sorting and filtering, cards opened from push intents,
 * reloading when the user changes, and the help screen's policy link. open first asks
 * Coupon.getCoupons with the same token and waits on a Replies queue for the count, then expects
 * the screen's header to show that count. The sort and filter screens are built from the intent
 * the coupon screen started for a result, and their result is passed back with receiveResult. The
 * fixed screen size and density set how many rows the list lays out.
 */
package com.nornedex.marsh.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.nornedex.marsh.R;
import com.nornedex.marsh.Replies;
import com.nornedex.marsh.model.Coupon;
import com.nornedex.marsh.signin.SignInOptionsActivity;
import com.nornedex.marsh.web.WebActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** A9, A10, A12: the coupon list, its card, clipping, filter and sort, and the help screen, from the coupon screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CouponActivityTest {

	/** The coupon screen, once it shows the coupons that the service offers the user; they must be as many. */
	private Activity open(boolean signedIn, Intent intent) throws Exception {
		// The token is stored even when signed out; signedIn only sets logged and decides which
		// token is used for the count. commit() makes the values readable before the screen is
		// built.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("logged", signedIn)
				.putString("coupons_access_token", "a7c4e2f09b1d").putBoolean("first_coupon_clipped", false).commit();
		final Replies offered = new Replies();
		// Signed out, the count is asked for with an empty token.
		Coupon.getCoupons(signedIn ? "a7c4e2f09b1d" : "", RuntimeEnvironment.getApplication(), new Coupon.CouponListener() {
			public void onSuccess(List<Coupon> coupons) {
				offered.tell(coupons.size());
			}

			public void onFailure(Throwable error) {
				offered.tell(error);
			}
		});
		// count is an Integer, or a Throwable if the call failed, in which case the header check
		// below fails and shows it.
		Object count = offered.next();
		Activity coupons = Robolectric.buildActivity(CouponActivity.class, intent).setup().get();
		ListView list = coupons.findViewById(R.id.listView);
		// getChildCount counts laid-out rows, so it stays 0 until the list has drawn its first
		// row.
		Screen.await(() -> list.getChildCount() > 0);
		assertEquals(count + " COUPONS AVAILABLE", Screen.texts(coupons.findViewById(R.id.coupon_header)).get(0));
		return coupons;
	}

	private static List<String> rows(Activity coupons) {
		return Screen.texts(coupons.findViewById(R.id.listView));
	}

	@Test
	public void aSignedInUserClipsFromTheCardAndFromARow() throws Exception {
		Activity coupons = open(true, new Intent());
		Screen.tap(coupons, "Green Leaf");
		View card = coupons.findViewById(R.id.couponView);
		// The card's content at full alpha means it has finished appearing before its texts are
		// read.
		Screen.await(() -> card.getVisibility() == View.VISIBLE && coupons.findViewById(R.id.couponContent).getAlpha() == 1f);
		assertEquals(List.of("25% OFF", "Green Leaf", "Produce"), Screen.texts(card).subList(0, 3));
		// performClick returns true only when a click listener ran.
		assertTrue(coupons.findViewById(R.id.coupon_clip_status).performClick());
		Screen.await(() -> Screen.texts(card).contains("Coupon Clipped"));
		// The first clip shows this dialog, which is dismissed before going back.
		assertEquals("The clipped coupon is ready for use in about 20 minutes", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		coupons.onBackPressed();
		Screen.await(() -> card.getVisibility() != View.VISIBLE);

		// Clips from the list this time, by the first row showing "Clip".
		Screen.tap(coupons, "Clip");
		Screen.await(() -> coupons.findViewById(R.id.clipped_btn).isClickable());
		Screen.tap(coupons, "My Coupons");
		assertEquals(ClippedCouponsActivity.class.getName(), shadowOf(coupons).getNextStartedActivity().getComponent().getClassName());
		// The list handed to the clipped screen must hold the coupon clipped above.
		assertTrue(ClippedCouponsActivity.mClippedCoupons.stream().anyMatch(c -> c.getBrand().equals("Green Leaf")));
	}

	@Test
	public void aSignedOutUserSortsAndFiltersTheListAndIsAskedToSignInToClip() throws Exception {
		Activity coupons = open(false, new Intent());
		sortBy(coupons, "Expiring Soonest");
		assertEquals(List.of("Sunny Grove", "Dairy Vale", "Marsh", "Green Leaf"), brands(coupons).subList(0, 4));
		// The rows are printed on failure; amounts under a dollar are shown in cents.
		assertTrue(rows(coupons).toString(), rows(coupons).containsAll(List.of("Save 75¢", "Save 50¢", "Save $2.00", "Marsh Exclusive", "25% Off")));

		sortBy(coupons, "Brand (Z-A)");
		Screen.tap(coupons, "Sort / Filter");
		Screen.tap(coupons, "Filter");
		// peek leaves the request in place, so getNextStartedActivityForResult below can still
		// take it for receiveResult.
		Activity filter = Robolectric.buildActivity(FilterCouponActivity.class, shadowOf(coupons).peekNextStartedActivityForResult().intent).setup().get();
		Screen.await(() -> ((ListView) filter.findViewById(R.id.list_view)).getChildCount() > 0);
		Screen.tap(filter, "Dairy");
		Screen.tap(filter, "Meat");
		Screen.tap(filter, "OK");
		shadowOf(coupons).receiveResult(shadowOf(coupons).getNextStartedActivityForResult().intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
		assertEquals("3 RESULTS FOUND", Screen.texts(coupons.findViewById(R.id.coupon_header)).get(0));
		// The Brand (Z-A) order chosen before filtering still holds over the three filtered
		// coupons.
		assertEquals("the sort in force", List.of("Prime Cuts", "Marsh", "Dairy Vale"), brands(coupons));

		Screen.tap(coupons, "Clip");
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// Signed out, clipping asks for login, and the dialog's positive button starts the sign-in
		// screen.
		assertEquals("Login required to clip the coupon.", shadowOf(prompt).getTitle());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screen.await(() -> true);
		assertEquals(SignInOptionsActivity.class.getName(), shadowOf(coupons).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void eachSortOrder() throws Exception {
		Activity coupons = open(false, new Intent());
		sortBy(coupons, "Highest Value");
		assertEquals(List.of("Prime Cuts", "Marsh", "Pasta Bella", "Morning Oats"), brands(coupons).subList(0, 4));
		sortBy(coupons, "Expiring Latest");
		assertEquals(List.of("Pasta Bella", "Prime Cuts", "Morning Oats", "Green Leaf"), brands(coupons).subList(0, 4));
		sortBy(coupons, "Brand (A-Z)");
		assertEquals(List.of("Dairy Vale", "Green Leaf", "Marsh", "Morning Oats"), brands(coupons).subList(0, 4));
		sortBy(coupons, "Brand (Z-A)");
		assertEquals(List.of("Sunny Grove", "Prime Cuts", "Pasta Bella", "Morning Oats"), brands(coupons).subList(0, 4));
		sortBy(coupons, "Recommended");
		assertEquals(List.of("Morning Oats", "Dairy Vale", "Marsh", "Sunny Grove"), brands(coupons).subList(0, 4));
	}

	/** Sort / Filter, Sort, the order, OK: the sort screen's answer back on the coupon screen. */
	private static void sortBy(Activity coupons, String order) throws Exception {
		Screen.tap(coupons, "Sort / Filter");
		Screen.tap(coupons, "Sort");
		Activity sort = Robolectric.buildActivity(SortCouponActivity.class, shadowOf(coupons).peekNextStartedActivityForResult().intent).setup().get();
		Screen.await(() -> ((ListView) sort.findViewById(R.id.list_view)).getChildCount() > 0);
		Screen.tap(sort, order);
		Screen.tap(sort, "OK");
		shadowOf(coupons).receiveResult(shadowOf(coupons).getNextStartedActivityForResult().intent, shadowOf(sort).getResultCode(), shadowOf(sort).getResultIntent());
		Screen.await(() -> true);
	}

	private static List<String> brands(Activity coupons) {
		List<String> brands = new ArrayList<String>();
		ListView list = coupons.findViewById(R.id.listView);
		// getCount covers every adapter item, not only the rows on screen, so the brands are the
		// list's full order.
		for (int i = 0; i < list.getCount(); i++) {
			brands.add(((CouponListItem) list.getItemAtPosition(i)).getBrand());
		}
		return brands;
	}

	@Test
	public void aCouponFromAPushOpensItsCard() throws Exception {
		// The push extras name one coupon, whose card must open on its own.
		Activity coupons = open(true, new Intent().putExtra("fromPush", true).putExtra("coupon_id", "c108"));
		View card = coupons.findViewById(R.id.couponView);
		Screen.await(() -> card.getVisibility() == View.VISIBLE);
		assertEquals(List.of("Save $10.00", "Prime Cuts"), Screen.texts(card).subList(0, 2));
	}

	@Test
	public void aPushedCouponOpensOnceAndOneNotOfferedOpensNone() throws Exception {
		Activity coupons = open(true, new Intent().putExtra("fromPush", true).putExtra("coupon_id", "c108"));
		View card = coupons.findViewById(R.id.couponView);
		Screen.await(() -> card.getVisibility() == View.VISIBLE);
		coupons.onBackPressed();
		Screen.await(() -> card.getVisibility() != View.VISIBLE);
		ListView list = coupons.findViewById(R.id.listView);
		// The first item's object is kept so the wait below can tell by identity when the list has
		// been replaced.
		Object first = list.getItemAtPosition(0);
		reload(coupons, "a7c4e2f09b1d");
		Screen.await(() -> list.getItemAtPosition(0) != first);
		// After the reload the pushed coupon's card must not open again.
		assertNotEquals("reloaded", View.VISIBLE, card.getVisibility());

		// A pushed id the service does not offer opens no card.
		coupons = open(true, new Intent().putExtra("fromPush", true).putExtra("coupon_id", "c999"));
		assertNotEquals("not offered", View.VISIBLE, coupons.findViewById(R.id.couponView).getVisibility());
	}

	@Test
	public void anotherUserSeesTheirOwnClippedCoupons() throws Exception {
		Activity coupons = open(true, new Intent());
		Screen.await(() -> coupons.findViewById(R.id.clipped_btn).isClickable());
		reload(coupons, "e5b01c9d7a3f");
		// Taps My Coupons until the list handed over exists and is empty, since the second user
		// has clipped nothing.
		Screen.await(() -> {
			Screen.tap(coupons, "My Coupons");
			return ClippedCouponsActivity.mClippedCoupons != null && ClippedCouponsActivity.mClippedCoupons.isEmpty();
		});
	}

	/** The user (this token) changed while the screen was away: back on it, it loads again. */
	private static void reload(Activity coupons, String token) {
		// user_changed marks the new user, and onResume is called directly instead of through a
		// pause and resume.
		PreferenceManager.getDefaultSharedPreferences(coupons).edit().putString("coupons_access_token", token).putBoolean("user_changed", true).commit();
		((CouponActivity) coupons).onResume();
	}

	@Test
	public void theHelpScreenOpensThePolicyPage() throws Exception {
		Activity coupons = open(false, new Intent());
		Screen.tap(coupons, "Info");
		Intent next = shadowOf(coupons).getNextStartedActivity();
		Activity help = Robolectric.buildActivity(CouponInfoActivity.class, next).setup().get();
		Screen.tap(help, "Coupon Policy");
		next = shadowOf(help).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
		// The policy link goes to a WebActivity with the page's address in the url extra.
		assertEquals("http://www.grocer.example/save/coupon-policy/", next.getStringExtra("url"));
	}
}
