/*
 * Runs the product locator from end to end: a term typed on the search screen starts the result
 * list, and its rows can add a product to the stored list or open the in-store map. The default
 * store is written straight into shared preferences with the shopping list test's helper. The
 * tests read results from the started intents, the list adapter, the list database and
 * StoreMapActivity's static fields.
 */
package com.nornedex.marsh.productlocator;

import static com.nornedex.marsh.shoppinglist.ShoppingListActivityTest.FISHERS;
import static com.nornedex.marsh.shoppinglist.ShoppingListActivityTest.chooseStore;
import static com.nornedex.marsh.shoppinglist.ShoppingListActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.nornedex.marsh.R;
import com.nornedex.marsh.Replies;
import com.nornedex.marsh.model.Aisle411MapItem;
import com.nornedex.marsh.model.MarshList;
import com.nornedex.marsh.model.MarshListItem;
import com.nornedex.marsh.storelocator.StoreMapActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A15: a product search at the default store, its rows added to the list and shown on the in-store map. */
@RunWith(RobolectricTestRunner.class)
public class ProductLocatorTest {

	/**
	 * The application context whose preferences and list database the activities under test read.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Types the term, clicks Find, then builds the result screen from the intent that Find
	 * started. It waits until the progress bar is no longer VISIBLE, so the list has been filled
	 * before it is returned.
	 */
	private ProductListActivity search(String term) throws Exception {
		ProductLocatorSearchActivity start = Robolectric.setupActivity(ProductLocatorSearchActivity.class);
		((AutoCompleteTextView) start.findViewById(R.id.product_search_view)).setText(term);
		click(start, "Find");
		// Reading the next started intent also removes it from the shadow's queue.
		Intent results = shadowOf(start).getNextStartedActivity();
		ProductListActivity list = Robolectric.buildActivity(ProductListActivity.class, results).setup().visible().get();
		Replies.until(() -> list.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
		return list;
	}

	/**
	 * Reads the text of one child view inside a row or window.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void aProductsAislesAreShownAddedToTheListAndMapped() throws Exception {
		// The header and store-name views show the store set here, so it must be chosen before the
		// search.
		chooseStore(ctx, FISHERS);
		ProductListActivity a = search("bread");
		assertEquals("Bread Fishers Market 9799 E 116th St", text(a.getWindow().getDecorView(), R.id.txt_header) + " " + text(a.getWindow().getDecorView(), R.id.txt_store_name));
		ListView list = (ListView) a.findViewById(R.id.product_list);
		List<String> rows = new ArrayList<String>();
		// getView with a null convertView builds each row fresh, so the text reflects the
		// adapter's current data.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(text(row, R.id.product_name) + ", " + text(row, R.id.product_aisle) + ", " + text(row, R.id.product_section));
		}
		// One product with two sections gives two rows, one per aisle and section.
		assertEquals("[Bread, whole wheat, 2, Bakery, Bread, whole wheat, 10, Breakfast]", rows.toString());

		// Row 1 is the Breakfast section, whose ids are 230/2/40.
		View second = list.getAdapter().getView(1, null, list);
		second.findViewById(R.id.btn_addToList).performClick();
		// The new item is the first one on the first list. It keeps the product name and the ids
		// of the tapped row's section.
		MarshListItem added = MarshList.getFirst(ctx).getItems(ctx).get(0);
		assertEquals("Bread, whole wheat 10 Breakfast 230 2 40", added.getName() + " " + added.getAisle() + " " + added.getSection().getSection() + " "
				+ added.getSection().getItemLocationId() + " " + added.getSection().getItemSublocationId() + " " + added.getSection().getMapLocationId());
		// Once the product is added, a freshly built row shows the add button with "added to
		// shopping list".
		assertEquals("added to shopping list", text(list.getAdapter().getView(1, null, list), R.id.btn_addToList));

		second.findViewById(R.id.btn_show_map).performClick();
		assertEquals(StoreMapActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The map reads its pins from a static list, which holds exactly one pin for the tapped
		// row.
		Aisle411MapItem pin = StoreMapActivity.aisleMapItems.get(0);
		assertEquals("1 10 Breakfast 230 2 40", StoreMapActivity.aisleMapItems.size() + " " + pin.getAisle() + " " + pin.getSectionName() + " "
				+ pin.getLocationId() + " " + pin.getSublocationId() + " " + pin.getMapLocationId());
	}

	@Test
	public void eachOpenSearchScreenSearchesItsOwnTerm() throws Exception {
		// A second search screen is opened as well, but only the first one's text field is set and
		// clicked, so its intent must carry that screen's own term.
		ProductLocatorSearchActivity first = Robolectric.setupActivity(ProductLocatorSearchActivity.class);
		Robolectric.setupActivity(ProductLocatorSearchActivity.class);
		((AutoCompleteTextView) first.findViewById(R.id.product_search_view)).setText("milk");
		click(first, "Find");
		assertEquals("milk", shadowOf(first).getNextStartedActivity().getStringExtra(ProductListActivity.EXTRA_SEARCH_TERM));
	}

	@Test
	public void aTermWithNoProductShowsTheNotFoundView() throws Exception {
		chooseStore(ctx, FISHERS);
		// An empty result shows the not-found view and leaves the adapter with no rows.
		ProductListActivity a = search("caviar");
		assertEquals(View.VISIBLE, a.findViewById(R.id.frm_not_found).getVisibility());
		assertEquals(0, ((ListView) a.findViewById(R.id.product_list)).getAdapter().getCount());
	}
}
