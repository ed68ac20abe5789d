/*
 * Opens the weekly ads list for the chosen store, follows a row into its flyer, and taps points of
 * the flyer to open items, read their title and price, add one to the shopping list, and zoom in
 * and out by double taps. open builds the ads screen, waits for its rows, starts the FlyerActivity
 * from the intent the row click produced, and waits until the flyer has content. openItem keeps
 * tapping until the item panel shows, because items load after the pages. Tap points are given in
 * flyer coordinates and tap turns them into view pixels through the visible rectangle.
 */
package com.nornedex.marsh.ads;

import static com.nornedex.marsh.shoppinglist.ShoppingListActivityTest.FISHERS;
import static com.nornedex.marsh.shoppinglist.ShoppingListActivityTest.chooseStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nornedex.marsh.R;
import com.nornedex.marsh.Replies;
import com.nornedex.marsh.model.MarshList;
import com.nornedex.marsh.model.MarshListItem;
import com.zenreto.flyerkit.FlyerView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A7 and A8: the default store's flyers, one opened, an item's details, zoom, and the item added to the list. */
@RunWith(RobolectricTestRunner.class)
public class WeeklyAdsTest {

	/**
	 * The same application context is handed to chooseStore and to the MarshList lookups, so both
	 * see the same stored data.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	/** Opens the store's flyer at this row of the weekly ads screen. */
	private FlyerActivity open(int row) throws Exception {
		WeeklyAdsActivity ads = Robolectric.setupActivity(WeeklyAdsActivity.class);
		ListView list = (ListView) ads.findViewById(R.id.listView);
		// The rows arrive asynchronously; Replies.until runs the UI thread and gives up after 60
		// s.
		Replies.until(() -> list.getAdapter().getCount() > 0);
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(row, null, list);
		// The subtitle is a date range: a three-letter month and two-digit day, a dash, another
		// month and day, then a four-digit year.
		assertTrue(text(first, R.id.weekly_ad_subtitle).matches("\\w{3} \\d\\d - \\w{3} \\d\\d, \\d{4}"));
		// The id passed is the row itself; the click only records an intent, which is taken on the
		// next line and used to build the flyer screen by hand.
		list.performItemClick(first, row, row);
		Intent flyer = shadowOf(ads).getNextStartedActivity();
		// visible() attaches the window so the flyer view gets a size, which getContentSize and
		// tap's pixel math depend on.
		FlyerActivity a = Robolectric.buildActivity(FlyerActivity.class, flyer).setup().visible().get();
		FlyerView view = (FlyerView) a.findViewById(R.id.flyer_view);
		Replies.until(() -> view.getContentSize().y > 0);
		return a;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Taps (once or twice) at a point of the flyer. */
	private static void tap(FlyerView v, float x, float y, int times) {
		RectF shown = v.getVisibleRect();
		// Flyer coordinates become view pixels by scaling by the view size over the visible size;
		// for example, with a visible rect starting at 0 and 1400 wide in a 700-pixel view, x =
		// 700 becomes 700 × 700 / 1400 = 350.
		float sx = (x - shown.left) * v.getWidth() / shown.width(), sy = (y - shown.top) * v.getHeight() / shown.height();
		// The taps' times are fixed up front and the UI thread runs only after the last one, so a
		// SystemClock.sleep on another thread (loopj's retry does one), which moves Robolectric's
		// clock, can't part a double tap.
		long start = SystemClock.uptimeMillis();
		for (int i = 0; i < times; i++) {
			// Taps are 100 ms apart and each lifts 50 ms after it went down, all timed from the
			// same start.
			long now = start + i * 100;
			v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, sx, sy, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, sx, sy, 0));
		}
		// Running the UI thread for a second lets any delayed handling of the taps finish before
		// the caller checks the result.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** Taps the item at this point of the flyer until its details show (the items arrive after the pages). */
	private static void openItem(FlyerActivity a, float x, float y) throws Exception {
		FlyerView view = (FlyerView) a.findViewById(R.id.flyer_view);
		// Each round taps again, because taps made before the items loaded open nothing.
		Replies.until(() -> {
			tap(view, x, y, 1);
			return a.findViewById(R.id.flyer_item_view).getVisibility() == View.VISIBLE;
		});
	}

	@Test
	public void aFlyerItemShowsItsPriceZoomsAndGoesToTheListWithItsAisle() throws Exception {
		chooseStore(ctx, FISHERS);
		FlyerActivity a = open(0);
		openItem(a, 200, 200);
		View item = a.findViewById(R.id.flyer_item_view);
		assertEquals("Milk  $2.99 gallon", text(item, R.id.flyer_title) + " " + text(item, R.id.flyer_value));

		// The button's text changing is the sign that the item was stored.
		a.findViewById(R.id.add_to_list_btn).performClick();
		Replies.until(() -> text(item, R.id.add_to_list_btn).equals("added to shopping list"));
		MarshListItem added = MarshList.getFirst(ctx).getItems(ctx).get(0);
		// The stored item carries the aisle, section and product description looked up for the
		// flyer item, not just its name.
		assertEquals("Milk Dairy Milk Milk, 1 gallon", added.getName() + " " + added.getAisle() + " " + added.getSection().getSection() + " " + added.getProduct().getDesc());

		// Back closes the item panel and leaves the flyer open for the zoom checks.
		a.onBackPressed();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		FlyerView view = (FlyerView) a.findViewById(R.id.flyer_view);
		// The height of the whole page as shown before any zoom, to compare against after zooming
		// back out.
		float whole = view.getVisibleRect().height();
		tap(view, 700, 700, 2);
		// A double tap zooms so the visible width is 700 flyer units, within 1.
		assertEquals(700, view.getVisibleRect().width(), 1);
		tap(view, 700, 700, 2);
		// A second double tap at the same point returns to the unzoomed height.
		assertEquals(whole, view.getVisibleRect().height(), 1);
	}

	@Test
	public void anItemWithoutAPriceOrAnAisleIsShownAndAddedByName() throws Exception {
		chooseStore(ctx, FISHERS);
		FlyerActivity a = open(0);
		openItem(a, 700, 1600);
		// Cereal's value is an offer text instead of a price.
		assertEquals("Cereal Buy 2, get 1 free", text(a.getWindow().getDecorView(), R.id.flyer_title) + " " + text(a.getWindow().getDecorView(), R.id.flyer_value));

		// A new ads screen is opened for the second flyer row.
		a = open(1);
		openItem(a, 200, 700);
		assertEquals("a price that is no number", "Butter  2/$5 sticks", text(a.getWindow().getDecorView(), R.id.flyer_title) + " " + text(a.getWindow().getDecorView(), R.id.flyer_value));
		a.onBackPressed();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// With the Butter panel closed, another item on the same flyer is opened.
		openItem(a, 700, 200);
		a.findViewById(R.id.add_to_list_btn).performClick();
		// Here the wait is on the stored list itself instead of the button's text.
		Replies.until(() -> MarshList.getFirst(ctx).getItems(ctx).size() == 1);
		MarshListItem added = MarshList.getFirst(ctx).getItems(ctx).get(0);
		// An item without an aisle is stored with aisle -1 and a null section name.
		assertEquals("Sugar -1 null", added.getName() + " " + added.getAisle() + " " + added.getSection().getSection());
	}
}
