/*
 * Fetches the weekly ads twice through Ad.getWeeklyAds, collecting each callback through Replies.
 * It checks that the second fetch serves the saved cache and keeps the same hash.
 */
package com.nornedex.marsh.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.Context;

import com.nornedex.marsh.Replies;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdTest {

	@Test
	public void weeklyAdsAreDownloadedOnceThenServedFromTheCacheWhileTheHashHolds() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		final Replies replies = new Replies();
		// Both outcomes go to replies, so replies.next() yields either the list or the error.
		Ad.AdsListener listener = new Ad.AdsListener() {
			public void onSuccess(List<Ad> ads) {
				replies.tell(ads);
			}

			public void onFailure(Throwable error) {
				replies.tell(error);
			}
		};
		Ad.getWeeklyAds(ctx, listener);
		List<?> first = (List<?>) replies.next();
		assertEquals(5, first.size());
		assertEquals("Fresh Week", ((Ad) first.get(0)).getHeadline());
		// The hash kept after the first download must not be empty, and the second fetch must
		// leave it unchanged.
		String hash = Ad.getHash(ctx);
		assertNotEquals("", hash);

		// Changed only in the cache: an "ok" answer must serve it, so the second list shows the change.
		((Ad) first.get(0)).setHeadline("cached");
		Ad.save((List<Ad>) first, ctx);
		Ad.getWeeklyAds(ctx, listener);
		List<?> second = (List<?>) replies.next();
		// The edited headline comes back and the hash is unchanged, so the second fetch served the
		// cache rather than a new download.
		assertEquals("cached", ((Ad) second.get(0)).getHeadline());
		assertEquals(hash, Ad.getHash(ctx));
	}
}
