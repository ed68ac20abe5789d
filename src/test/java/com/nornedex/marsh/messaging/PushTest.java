/*
 * Sends push messages to the app as a broadcast, takes the notification the app posts and unwraps
 * the intent that tapping it would start. Each test then checks which screen that intent names and
 * what it carries. The extras choose the target: a weekly_ads or coupon_id key, plain text, or a
 * pid that routes through the campaign content screen, where a JSON text can still pick a coupon.
 * The field shown keeps the last notification so the assertions can read its title and text.
 */
package com.nornedex.marsh.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.nornedex.marsh.ads.WeeklyAdsActivity;
import com.nornedex.marsh.coupon.CouponActivity;
import com.nornedex.marsh.home.HomeActivity;

import java.time.Duration;

import nornedex.android.sdk.TQAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A21: a push reaches the app's receiver as the system delivers it, and its notification opens the screen it names. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by each push call and read right after it.
	 */
	private Notification shown;

	@Test
	public void eachPushOpensItsScreenFromPushInboxPushesFirstGoThroughTheInbox() throws Exception {
		// Arguments alternate key and value, so this push carries title, text and weekly_ads
		// extras.
		Intent opened = push("title", "Sale", "text", "Big savings", "weekly_ads", "1");
		assertEquals(WeeklyAdsActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("Sale", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Big savings", shown.extras.getString(Notification.EXTRA_TEXT));

		// Without a title, the notification is expected to use Marsh.
		opened = push("text", "Clip it", "coupon_id", "c101");
		assertEquals(CouponActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("c101", opened.getStringExtra("coupon_id"));
		assertEquals("Marsh", shown.extras.getString(Notification.EXTRA_TITLE));
		// the coupon opens over its list; Back closes it, then returns home
		Activity coupons = Robolectric.buildActivity(CouponActivity.class, opened).setup().get();
		// Presses Back up to 200 times, idling 50 ms each time, until the coupon screen starts
		// another activity, which must be home.
		for (int i = 0; i < 200 && shadowOf(coupons).peekNextStartedActivity() == null; i++) {
			coupons.onBackPressed();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		assertEquals(HomeActivity.class.getName(), shadowOf(coupons).getNextStartedActivity().getComponent().getClassName());

		// A push with only text opens home.
		opened = push("text", "Hello");
		assertEquals(HomeActivity.class.getName(), opened.getComponent().getClassName());

		// through the inbox: the message's content decides
		opened = push("pid", "p7", "text", "https://www.grocer.example/recipes/");
		assertEquals(CampaignContentActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("p7", opened.getStringExtra("pid"));
		Activity content = Robolectric.buildActivity(CampaignContentActivity.class, opened).setup().get();
		// Opening the content screen must record a Push Open analytics event carrying the push's
		// pid.
		assertTrue("opening reported", TQAnalytics.shared().events.stream().anyMatch(e -> e.name.equals("Push Open") && "p7".equals(e.segmentation.get("pid"))));
		content.onBackPressed();
		assertEquals(HomeActivity.class.getName(), shadowOf(content).getNextStartedActivity().getComponent().getClassName());
		// A JSON text naming a coupon_id passes that id on to the opened intent.
		opened = push("pid", "p8", "text", "{\"coupon_id\":\"c104\"}");
		assertEquals("c104", opened.getStringExtra("coupon_id"));
		// Text that is not valid JSON falls back to home, still marked as coming from a push.
		opened = push("pid", "p9", "text", "{\"coupon_id\": c104");
		assertEquals(HomeActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getBooleanExtra("fromPush", false));
	}

	/** Delivers a push with these extras and returns the intent its notification opens. */
	private Intent push(String... extras) {
		// The broadcast is limited to the app's package, so only its own receiver gets it.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
		for (int i = 0; i < extras.length; i += 2) {
			// An odd number of arguments makes extras[i + 1] throw ArrayIndexOutOfBoundsException.
			message.putExtra(extras[i], extras[i + 1]);
		}
		app.sendBroadcast(message);
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The lookup expects the app to post its push notification with id 0.
		shown = shadowOf(manager).getNotification(0);
		Intent[] stack = shadowOf(shown.contentIntent).getSavedIntents();
		// The pending intent can hold a stack of intents; the last one is the screen that opens on
		// top.
		Intent opened = stack[stack.length - 1];
		assertTrue(opened.getBooleanExtra("fromPush", false));
		// Clearing all notifications keeps the next push's lookup of id 0 from returning this one.
		manager.cancelAll();
		return opened;
	}
}
