/*
 * Checks the product search for a store id: each success list is flattened into one string, and a
 * failure is passed through as the Throwable itself. Each reply goes into a shared Replies queue,
 * and the test reads it with next().
 */
package com.nornedex.marsh.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nornedex.marsh.Replies;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The in-store product search, for the store id the grocer's API gives. */
@RunWith(RobolectricTestRunner.class)
public class ProductTest {

	private final Replies replies = new Replies();
	/**
	 * Writes each product as "id description", then one "[item/sub/map aisle section]" group per
	 * section, then ';'. An empty list therefore gives "", which is what the mistyped-term test
	 * expects.
	 */
	private final Product.ProductListener listener = new Product.ProductListener() {
		public void onSuccess(List<Product> list) {
			StringBuilder found = new StringBuilder();
			for (Product p : list) {
				found.append(p.getProductId()).append(' ').append(p.getDescription());
				for (Section s : p.getSections()) {
					found.append(" [").append(s.getItemLocationId()).append('/').append(s.getItemSubLocationId()).append('/')
							.append(s.getMapLocationId()).append(' ').append(s.getAisle()).append(' ').append(s.getSection()).append(']');
				}
				found.append(';');
			}
			replies.tell(found.toString());
		}

		public void onFailure(Throwable e) {
			replies.tell(e);
		}
	};

	@Test
	public void productsOfATermWithTheirSectionsInTheStore() throws Exception {
		// The store id used by the product search comes from a store-number lookup, and that reply
		// must be read before the search can start.
		Store.getAisle411RetailerStoreId("1021", new Store.RetailerStoreIdListener() {
			public void onSuccess(String retailerStoreId) {
				replies.tell(retailerStoreId);
			}

			public void onFailure(Throwable error) {
				replies.tell(error);
			}
		});
		// This cast fails with ClassCastException if the lookup told a Throwable instead of a
		// String.
		String retailerStoreId = (String) replies.next();
		Product.getAisle411Products("Bread", retailerStoreId, listener);
		// One product with two sections gives two bracket groups before the single ';'.
		assertEquals("9003 Bread, whole wheat [205/1/40 2 Bakery] [230/2/40 10 Breakfast];", replies.next());
	}

	@Test
	public void aMistypedTermAnswersOnceWithNoProducts() throws Exception {
		// "mlik" succeeds with no products. noMore() then checks that the listener did not answer
		// a second time.
		Product.getAisle411Products("mlik", "7301", listener);
		assertEquals("", replies.next());
		replies.noMore();
	}

	@Test
	public void aFailedSearchReachesTheListener() throws Exception {
		// For the store id "9999" the listener receives a failure rather than a list.
		Product.getAisle411Products("milk", "9999", listener);
		assertTrue(replies.next() instanceof Throwable);
	}
}
