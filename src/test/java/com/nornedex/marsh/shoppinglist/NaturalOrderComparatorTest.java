/*
 * Sorts shopping items with NaturalOrderComparator and checks the resulting aisle and name order.
 */
package com.nornedex.marsh.shoppinglist;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class NaturalOrderComparatorTest {

	@Test
	public void aislesSortInNaturalOrderThenNames() {
		List<ShoppingListItem> items = new ArrayList<ShoppingListItem>();
		// Each entry is an aisle and a name separated by one space.
		for (String aisleAndName : new String[] { "10 rice", "Dairy milk", "2 eggs", "10 pasta", "02 bread", "3B flour", "3A sugar", "Dairy butter" }) {
			String[] parts = aisleAndName.split(" ");
			// The constructor takes the name first, so the two parts are swapped here.
			items.add(new ShoppingListItem(parts[1], parts[0]));
		}
		Collections.sort(items, new NaturalOrderComparator());
		List<String> order = new ArrayList<String>();
		for (ShoppingListItem item : items) {
			order.add(item.aisle + " " + item.name);
		}
		// Number aisles sort by value (2 before 10), "3A" comes before "3B", aisles that are not
		// numbers come last, and items in the same aisle sort by name.
		assertEquals("[02 bread, 2 eggs, 3A sugar, 3B flour, 10 pasta, 10 rice, Dairy butter, Dairy milk]", order.toString());
	}
}
