/*
 * Opens the clipped coupons screen for a signed-in user with a given token and a preset list of
 * clipped coupons, then switches among the Clipped, Expiring and Redeemed tabs and opens a
 * coupon's card. The clipped list is handed over in the static
 * ClippedCouponsActivity.mClippedCoupons field, set before the activity is created, while the
 * token for the other tabs goes into the default preferences. The tests cover the user's coupons
 * and a card, a recreated screen, empty tabs, and a failed load that keeps the old tab until a
 * later tap with a working token succeeds.
 */
package com.nornedex.marsh.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.nornedex.marsh.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A11: the user's clipped, expiring and redeemed coupons, each tab loaded from the coupon service once. */
@RunWith(RobolectricTestRunner.class)
public class ClippedCouponsActivityTest {

	/**
	 * Preferences are committed and the static list is set before setupActivity, because the
	 * screen reads both when it is created.
	 */
	private Activity open(String token, ArrayList<CouponListItem> clipped) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("logged", true).putString("coupons_access_token", token).commit();
		ClippedCouponsActivity.mClippedCoupons = clipped;
		return Robolectric.setupActivity(ClippedCouponsActivity.class);
	}

	@Test
	public void theThreeTabsShowTheUsersCouponsAndARowOpensItsCard() throws Exception {
		CouponListItem salad = new CouponListItem();
		// A save amount of 0.25 with a PercentOff offer is shown as "25% Off" in the row and "25%
		// OFF" on the card.
		salad.setSaveAmount("0.25");
		salad.setOfferType("PercentOff");
		salad.setCode("GL-SALAD");
		salad.setBrand("Green Leaf");
		salad.setClipped(true);
		Activity tabs = open("a7c4e2f09b1d", new ArrayList<CouponListItem>(List.of(salad)));
		ListView list = tabs.findViewById(R.id.list);
		// One preset clipped coupon gives exactly one row.
		Screen.await(() -> list.getChildCount() == 1);
		assertEquals("1 Clipped Coupons", Screen.texts(tabs.findViewById(R.id.coupon_header)).get(0));
		assertTrue(Screen.texts(list).contains("25% Off"));

		// The Expiring and Redeemed tabs show coupons this token's user has, not the preset one.
		Screen.tap(tabs, "Expiring");
		Screen.await(() -> Screen.texts(list).contains("Sunny Grove"));
		assertEquals("1 Expiring Coupons", Screen.texts(tabs.findViewById(R.id.coupon_header)).get(0));
		Screen.tap(tabs, "Redeemed");
		Screen.await(() -> Screen.texts(list).contains("Dairy Vale"));
		// Going back to Clipped shows the preset coupon again.
		Screen.tap(tabs, "Clipped");
		Screen.await(() -> Screen.texts(list).contains("Green Leaf"));

		// The row is tapped by its offer text to open its card.
		Screen.tap(tabs, "25% Off");
		View card = tabs.findViewById(R.id.couponView);
		Screen.await(() -> card.getVisibility() == View.VISIBLE);
		assertEquals(List.of("25% OFF", "Green Leaf"), Screen.texts(card).subList(0, 2));
		// The preset coupon is marked clipped, so its card says so.
		assertTrue(Screen.texts(card).contains("Coupon Clipped"));
	}

	@Test
	public void aRotatedScreenStillShowsTheClippedCoupons() throws Exception {
		CouponListItem coupon = new CouponListItem();
		// A coupon with an empty code and offer type still counts in the header; no token is
		// stored for this test.
		coupon.setCode("");
		coupon.setOfferType("");
		ClippedCouponsActivity.mClippedCoupons = new ArrayList<CouponListItem>(List.of(coupon));
		ActivityController<ClippedCouponsActivity> tabs = Robolectric.buildActivity(ClippedCouponsActivity.class).setup();
		// recreate() tears down the screen and builds a new one, as a rotation does, and the
		// header must still count the coupon.
		tabs.recreate();
		assertEquals("1 Clipped Coupons", Screen.texts(tabs.get().findViewById(R.id.coupon_header)).get(0));
	}

	@Test
	public void aUserWithoutCouponsSeesEmptyTabs() throws Exception {
		Activity tabs = open("e5b01c9d7a3f", new ArrayList<CouponListItem>());
		assertEquals(List.of("No Clipped Coupons"), Screen.texts(tabs.findViewById(R.id.no_clipped_coupons_view)));
		Screen.tap(tabs, "Redeemed");
		// The empty message depends on the tab, so the test waits for the Redeemed highlight
		// before reading it.
		Screen.await(() -> tabs.findViewById(R.id.redeemed_highlighted).getVisibility() == View.VISIBLE);
		assertEquals(List.of("No Redeemed Coupons"), Screen.texts(tabs.findViewById(R.id.no_clipped_coupons_view)));
	}

	@Test
	public void aFailedLoadKeepsTheTabAndTheNextTapAsksAgain() throws Exception {
		// A token the service does not accept, so the Expiring load fails.
		Activity tabs = open("not-a-token", new ArrayList<CouponListItem>());
		View spinner = tabs.findViewById(R.id.progress_bar);
		Screen.tap(tabs, "Expiring");
		// The spinner both hidden and faded to zero alpha means the load has ended.
		Screen.await(() -> spinner.getAlpha() == 0f && spinner.getVisibility() != View.VISIBLE);
		// After the failed load the Clipped tab is still the highlighted one.
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.clipped_highlighted).getVisibility());
		// With a working token now stored, the same tap must ask the service again and show the
		// Expiring coupons.
		PreferenceManager.getDefaultSharedPreferences(tabs).edit().putString("coupons_access_token", "a7c4e2f09b1d").commit();
		Screen.tap(tabs, "Expiring");
		Screen.await(() -> Screen.texts(tabs.findViewById(R.id.list)).contains("Sunny Grove"));
	}
}
