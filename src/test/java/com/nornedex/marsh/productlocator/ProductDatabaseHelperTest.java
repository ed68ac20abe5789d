/*
 * Opens the shipped product database twice with new helpers and runs the suggestion query each
 * time. Only the second run's names are asserted, so reopening a database that already exists must
 * give the same rows.
 */
package com.nornedex.marsh.productlocator;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProductDatabaseHelperTest {

	@Test
	public void theShippedProductsAnswerTheSuggestionQuery() {
		Context ctx = RuntimeEnvironment.getApplication();
		List<String> names = new ArrayList<String>();
		for (int open = 0; open < 2; open++) { // the second open finds the database made by the first
			// Cleared each time round, so only the second open's rows reach the assertion.
			names.clear();
			ProductDatabaseHelper dbHelper = new ProductDatabaseHelper(ctx, ctx.getPackageName());
			dbHelper.openDataBase();
			// SQLite's LIKE ignores ASCII case, so "%butter%" matches both "Butter" and "Peanut
			// Butter".
			Cursor c = dbHelper.getReadableDatabase().rawQuery("SELECT name FROM products where name like ?", new String[] { "%butter%" });
			while (c.moveToNext()) {
				names.add(c.getString(0));
			}
			// Closing here makes the second pass open the database afresh.
			dbHelper.close();
		}
		assertEquals("[Butter, Peanut Butter]", names.toString());
	}
}
