/*
 * Drives the coupon filter and sort screens in Robolectric the way the coupon screen would start
 * them, passing the current selection in as intent extras. Each test checks what the list shows
 * and what the screen returns when OK is tapped. The filter tests fill the static coupon list
 * first, because the category rows and their counts are built from it. The helper checked turns
 * the list's checked positions into a printable list of row names, so each selection state is one
 * string comparison.
 */
package com.nornedex.marsh.coupon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ListView;

import com.nornedex.marsh.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The filter and sort screens as the coupon screen starts them, and what they return to it. */
@RunWith(RobolectricTestRunner.class)
public class FilterSortTest {

	@Test
	public void categoriesAreChosenTogetherAndAllCouponsStandsAlone() throws Exception {
		// This list is replaced before the activity is built, because the screen builds its rows
		// from it. A list left over from another test would change the counts.
		FilterCouponActivity.mAllCoupons = new ArrayList<CouponListItem>();
		for (String category : new String[] {"Dairy", "Meat", "Breakfast", "Dairy"}) {
			CouponListItem coupon = new CouponListItem();
			coupon.setCategory(category);
			FilterCouponActivity.mAllCoupons.add(coupon);
		}
		Activity filter = Robolectric.buildActivity(FilterCouponActivity.class,
				new Intent().putExtra("selected_filters", new ArrayList<String>(List.of("Meat")))).setup().get();
		ListView list = filter.findViewById(R.id.list_view);
		Screen.await(() -> list.getChildCount() > 0);
		// Categories follow All Coupons in alphabetical order, each followed by its count. The two
		// Dairy coupons merge into one row showing (2), and All Coupons counts all four.
		assertEquals(List.of("All Coupons", "(4)", "Breakfast", "(1)", "Dairy", "(2)", "Meat", "(1)"), Screen.texts(list));
		// The Meat passed in the selected_filters extra starts checked.
		assertEquals("[Meat]", checked(list));

		Screen.tap(filter, "Dairy");
		assertEquals("[Dairy, Meat]", checked(list));
		// Unchecking Dairy and then Meat leaves no category chosen, so the list falls back to All
		// Coupons alone.
		Screen.tap(filter, "Dairy");
		Screen.tap(filter, "Meat");
		assertEquals("none left: all", "[All Coupons]", checked(list));
		Screen.tap(filter, "Breakfast");
		Screen.tap(filter, "Meat");
		// Screen.tap only finds shown views, so the test waits for the Reset button to become
		// visible before tapping it.
		Screen.await(() -> filter.findViewById(R.id.reset_btn).getVisibility() == View.VISIBLE);
		Screen.tap(filter, "Reset");
		assertEquals("[All Coupons]", checked(list));
		Screen.tap(filter, "Breakfast");
		// Tapping All Coupons clears any category already chosen, here Breakfast.
		Screen.tap(filter, "All Coupons");
		assertEquals("[All Coupons]", checked(list));

		Screen.tap(filter, "Meat");
		// OK answers with RESULT_SELECTED_INDEXES and the chosen categories, under the same
		// selected_filters key the screen was started with.
		Screen.tap(filter, "OK");
		assertEquals(FilterCouponActivity.RESULT_SELECTED_INDEXES.intValue(), shadowOf(filter).getResultCode());
		assertEquals(List.of("Meat"), shadowOf(filter).getResultIntent().getStringArrayListExtra("selected_filters"));
	}

	@Test
	public void aRotatedFilterScreenKeepsItsCategories() throws Exception {
		CouponListItem dairy = new CouponListItem();
		dairy.setCategory("Dairy");
		FilterCouponActivity.mAllCoupons = new ArrayList<CouponListItem>(List.of(dairy));
		// recreate destroys and rebuilds the activity as a rotation would, so the rows must still
		// be built from the static list afterwards.
		Activity filter = Robolectric.buildActivity(FilterCouponActivity.class).setup().recreate().get();
		ListView list = filter.findViewById(R.id.list_view);
		Screen.await(() -> list.getChildCount() > 0);
		assertEquals(List.of("All Coupons", "(1)", "Dairy", "(1)"), Screen.texts(list));
	}

	@Test
	public void theSortScreenShowsTheOrderInUseAndReturnsTheChosenOne() throws Exception {
		// The test expects a selected_sort of 13 to check Highest Value, and choosing Brand (Z-A)
		// to return 15.
		Activity sort = Robolectric.buildActivity(SortCouponActivity.class, new Intent().putExtra("selected_sort", 13)).setup().get();
		ListView list = sort.findViewById(R.id.list_view);
		Screen.await(() -> list.getChildCount() > 0);
		assertEquals("[Highest Value]", checked(list));
		Screen.tap(sort, "Brand (Z-A)");
		Screen.tap(sort, "OK");
		assertEquals(SortCouponActivity.RESULT_SELECTED_SORT.intValue(), shadowOf(sort).getResultCode());
		assertEquals(15, shadowOf(sort).getResultIntent().getIntExtra("selected_sort", 0));
	}

	/**
	 * A row whose item is a List contributes its first element as its name; any other row
	 * contributes the item itself. The result is List.toString, for example [Dairy, Meat].
	 */
	private static String checked(ListView list) {
		List<Object> names = new ArrayList<Object>();
		SparseBooleanArray checked = list.getCheckedItemPositions();
		for (int i = 0; i < list.getCount(); i++) {
			if (checked.get(i)) {
				names.add(list.getItemAtPosition(i) instanceof List ? ((List<?>) list.getItemAtPosition(i)).get(0) : list.getItemAtPosition(i));
			}
		}
		return names.toString();
	}
}
