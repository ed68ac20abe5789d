/*
 * Calls each coupon service method through Coupon and compares the coupon ids that come back. One
 * test covers the known token and one an unknown token. The listener flattens every success to a
 * bracketed id list and passes failures through as Throwables, so each answer is a single value
 * read with replies.next().
 */
package com.nornedex.marsh.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.nornedex.marsh.Replies;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CouponTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final Replies replies = new Replies();
	/**
	 * Shared by both tests. Comparing an id list string such as [c101, c104] makes the order part
	 * of every check.
	 */
	private final Coupon.CouponListener listener = new Coupon.CouponListener() {
		public void onSuccess(List<Coupon> coupons) {
			List<String> ids = new ArrayList<String>();
			for (Coupon c : coupons) {
				ids.add(c.getId());
			}
			replies.tell(ids.toString());
		}

		public void onFailure(Throwable error) {
			replies.tell(error);
		}
	};

	@Test
	public void theCouponServiceAnswersPerAccessToken() throws Exception {
		String token = "a7c4e2f09b1d";
		// An empty token gets all seven coupons. The token's own list leaves out c101, c102 and
		// c104, which later calls report as clipped or redeemed.
		Coupon.getCoupons("", ctx, listener);
		assertEquals("[c101, c102, c103, c104, c105, c107, c108]", replies.next());
		Coupon.getCoupons(token, ctx, listener);
		assertEquals("[c103, c105, c107, c108]", replies.next());
		Coupon.getClippedCoupons(token, ctx, listener);
		assertEquals("[c101, c104]", replies.next());
		// Clipping c103 answers with the clipped list, which now includes it.
		Coupon.setCouponClipped(token, "c103", ctx, listener);
		assertEquals("[c101, c103, c104]", replies.next());
		Coupon.getExpiringCoupons(token, ctx, listener);
		assertEquals("[c104]", replies.next());
		Coupon.getRedeemedCoupons(token, ctx, listener);
		assertEquals("[c102]", replies.next());
	}

	@Test
	public void anUnknownTokenReachesTheListenerAsAFailure() throws Exception {
		// A token the service does not know arrives through onFailure, not as an empty list.
		Coupon.getClippedCoupons("not-a-token", ctx, listener);
		assertTrue(replies.next() instanceof Throwable);
	}
}
