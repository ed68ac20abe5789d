/*
 * Saves one shopping list item, with its product and section, into the first list and reads it
 * back. The test checks that every field it set survives the database round trip.
 */
package com.nornedex.marsh.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MarshListTest {

	@Test
	public void anItemWithItsProductAndSectionComesBackFromTheDatabase() {
		Context ctx = RuntimeEnvironment.getApplication();
		MarshListItem item = new MarshListItem();
		item.setName("milk");
		item.setAisle("Dairy");
		item.setChecked(true);
		MarshListItemProduct product = new MarshListItemProduct();
		product.setBrandName("Dairy Vale");
		product.setDesc("Milk, 1 gallon");
		product.setName("milk");
		item.setProduct(product);
		MarshListItemSection section = new MarshListItemSection();
		section.setAisle("Dairy");
		section.setItemLocationId("211");
		section.setItemSublocationId("3");
		section.setMapLocationId("40");
		section.setSection("Milk");
		item.setSection(section);
		MarshList.getFirst(ctx).addItem(item, ctx);

		// The items are read back through a fresh getFirst call with the same context.
		List<MarshListItem> items = MarshList.getFirst(ctx).getItems(ctx);
		assertEquals(1, items.size());
		MarshListItem back = items.get(0);
		// Fields are joined with spaces so that one comparison covers each object.
		assertEquals("milk Dairy true", back.getName() + " " + back.getAisle() + " " + back.isChecked());
		assertEquals("Dairy Vale Milk, 1 gallon milk", back.getProduct().getBrandName() + " " + back.getProduct().getDesc() + " " + back.getProduct().getName());
		MarshListItemSection s = back.getSection();
		assertEquals("Dairy 211 3 40 Milk", s.getAisle() + " " + s.getItemLocationId() + " " + s.getItemSublocationId() + " " + s.getMapLocationId() + " " + s.getSection());
		// A positive row id shows the section was stored as its own database row.
		assertTrue(s.getRowId() > 0);
	}
}
