/*
 * Runs the shopping list screen and the add-items screen against the list database. Items are
 * written straight into the first list, the default store is set in shared preferences, and views
 * are clicked or tapped with the main looper idled so that their results show. The test methods
 * check the rows of the name and aisle lists, the stored items, started intents, dialogs and
 * toasts. The chooseStore, click and rows helpers are also used by other test classes.
 */
package com.nornedex.marsh.shoppinglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.nornedex.marsh.R;
import com.nornedex.marsh.Replies;
import com.nornedex.marsh.model.Aisle411MapItem;
import com.nornedex.marsh.model.MarshList;
import com.nornedex.marsh.model.MarshListItem;
import com.nornedex.marsh.model.MarshListItemSection;
import com.nornedex.marsh.model.Store;
import com.nornedex.marsh.storelocator.StoreMapActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** A13 and A14: the shopping list screen and the add items screen, on the list database and the stand-in product search. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingListActivityTest {

	/**
	 * The JSON form in which the default store is kept under "default_store". Public so that other
	 * test classes can choose the same store.
	 */
	public static final String FISHERS = "{\"id\":\"1021\",\"store\":\"Fishers Market\",\"address\":\"9799 E 116th St\"}";
	static final String DOWNTOWN = "{\"id\":\"1044\",\"store\":\"Downtown Indianapolis\",\"address\":\"320 N Meridian St\"}";

	private final Context ctx = RuntimeEnvironment.getApplication();

	/** Makes the store the default one, as the store locator does. */
	public static void chooseStore(Context ctx, String json) {
		// commit() writes synchronously, so an activity created next reads this store.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("default_store", json).commit();
	}

	/**
	 * The section string holds four space-separated parts: item location id, sublocation id, map
	 * location id and section name. For example, "211 3 40 Milk" gives ids 211, 3 and 40 and the
	 * section "Milk", so a section name cannot contain a space. A null section leaves the item
	 * without one.
	 */
	private void item(String name, String aisle, String section) {
		MarshListItem item = new MarshListItem();
		item.setName(name);
		item.setAisle(aisle);
		if (section != null) {
			MarshListItemSection s = new MarshListItemSection();
			String[] ids = section.split(" ");
			s.setItemLocationId(ids[0]);
			s.setItemSublocationId(ids[1]);
			s.setMapLocationId(ids[2]);
			s.setSection(ids[3]);
			s.setAisle(aisle);
			item.setSection(s);
		}
		MarshList.getFirst(ctx).addItem(item, ctx);
	}

	/** What each row of the list shows. */
	public static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			StringBuilder text = new StringBuilder();
			for (int id : new int[] { R.id.shopping_section_header, R.id.shopping_list_item_name, R.id.shopping_list_aisle }) {
				TextView t = (TextView) row.findViewById(id);
				if (t != null && t.getVisibility() == View.VISIBLE) {
					text.append(text.length() == 0 ? "" : " ").append(t.getText());
				}
			}
			rows.add(text.toString());
		}
		return rows;
	}

	/** Clicks the shown view with exactly this text or description, and lets its animations end. */
	public static void click(Activity a, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText also matches parts of words and ignores case, so the loop below keeps
		// only the view whose whole text or description equals the argument.
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		for (View v : found) {
			if (text.equals(String.valueOf(v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription()))) {
				// performClick returns false when no click listener handled the click, and this
				// fails the test with the text as its message.
				assertTrue(text, v.performClick());
				// Advances the main looper by one second, so that delayed work started by the
				// click, such as animations or posted tasks, has run before the caller looks.
				ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
				return;
			}
		}
		throw new AssertionError("no view shows " + text);
	}

	/**
	 * Clicks the item at this position with a freshly built row, using the position as the id as
	 * well.
	 */
	private static void tap(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static void answer(int button) {
		// Presses a button of the most recently shown dialog and then runs the work that the press
		// queued.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The items of the first list in stored order, each as name, aisle, " checked" if checked, and
	 * the section name when it is not null.
	 */
	private String stored() {
		List<String> stored = new ArrayList<String>();
		for (MarshListItem i : MarshList.getFirst(ctx).getItems(ctx)) {
			stored.add(i.getName() + " " + i.getAisle() + (i.isChecked() ? " checked" : "") + (i.getSection().getSection() == null ? "" : " " + i.getSection().getSection()));
		}
		return stored.toString();
	}

	@Test
	public void theListByNameAndByAisleIsCheckedMarkedDeletedSharedAndMapped() throws Exception {
		chooseStore(ctx, FISHERS);
		item("milk", "Dairy", "211 3 40 Milk");
		item("pasta", "10", "207 2 40 Pasta");
		item("bread", "2", "205 1 40 Bakery");
		// Aisle "-1" is shown as "N/A" and gives the item no section.
		item("cake", "-1", null);
		ShoppingListActivity a = Robolectric.setupActivity(ShoppingListActivity.class);
		ListView byName = (ListView) a.findViewById(R.id.list_by_name), byAisle = (ListView) a.findViewById(R.id.list_by_aisle);
		// The by-name list sorts by name regardless of aisle.
		assertEquals("[bread Aisle: 2, cake Aisle: N/A, milk Aisle: Dairy, pasta Aisle: 10]", rows(byName).toString());
		// The by-aisle list puts "Aisle not available" first and then one header per aisle in
		// natural order, each followed by that aisle's items.
		assertEquals("[Aisle not available, cake Aisle: N/A, Aisle: 2, bread Aisle: 2, Aisle: 10, pasta Aisle: 10, Aisle: Dairy, milk Aisle: Dairy]",
				rows(byAisle).toString());

		// Position 2 is milk and position 0 is bread. Both move below the "Completed" row in the
		// by-name list.
		tap(byName, 2);
		tap(byName, 0);
		assertEquals("[cake Aisle: N/A, pasta Aisle: 10, Completed, bread Aisle: 2, milk Aisle: Dairy]", rows(byName).toString());
		// The stored order is the order in which items were added, not a display order.
		assertEquals("[milk Dairy checked Milk, pasta 10 Pasta, bread 2 checked Bakery, cake -1]", stored());
		// Position 7 of the by-aisle list is milk: header 0, cake 1, "Aisle: 2" 2, bread 3,
		// "Aisle: 10" 4, pasta 5, "Aisle: Dairy" 6, milk 7. The tap unchecks it.
		tap(byAisle, 7);
		assertEquals("[milk Dairy Milk, pasta 10 Pasta, bread 2 checked Bakery, cake -1]", stored());

		click(a, "More");
		click(a, "Map All");
		Intent map = shadowOf(a).getNextStartedActivity();
		assertEquals(StoreMapActivity.class.getName(), map.getComponent().getClassName());
		List<String> pins = new ArrayList<String>();
		for (Aisle411MapItem pin : StoreMapActivity.aisleMapItems) {
			pins.add(pin.getProductName() + " " + pin.getAisle() + " " + pin.getSectionName() + " " + pin.getLocationId());
		}
		// Only milk and pasta get pins: bread is checked and cake has no section.
		assertEquals("[milk Dairy Milk 211, pasta 10 Pasta 207]", pins.toString());
		// The map's store is also a static field and holds the default store.
		assertEquals("Fishers Market", StoreMapActivity.store.getStore());

		click(a, "More");
		click(a, "Share");
		// The positive button of the share dialog starts the SMS intent.
		answer(AlertDialog.BUTTON_POSITIVE);
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		// The body starts with the store name and address and lists every item in stored order,
		// checked bread included, with the raw aisle "-1" for cake.
		assertEquals("Fishers Market 9799 E 116th St\n\nShopping List \nmilk aisle: Dairy\npasta aisle: 10\nbread aisle: 2\ncake aisle: -1\n",
				sms.getStringExtra("sms_body"));
		click(a, "More");
		click(a, "Share");
		answer(AlertDialog.BUTTON_NEUTRAL);
		// The mail intent arrives wrapped in another intent under EXTRA_INTENT, so it is unwrapped
		// before its fields are read.
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND + " message/rfc822 Shopping List - Fishers Market 9799 E 116th St",
				mail.getAction() + " " + mail.getType() + " " + mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("milk aisle: Dairy\n"));

		// In edit mode, taps select rows instead of checking them. The by-name order here is cake,
		// milk, pasta, Completed, bread, so positions 0 and 2 are cake and pasta.
		click(a, "Edit");
		tap(byName, 0);
		tap(byName, 2);
		click(a, "Delete");
		// Only the two selected items are deleted. Milk and the checked bread stay with their
		// sections.
		assertEquals("[milk Dairy Milk, bread 2 checked Bakery]", stored());
		assertEquals("[milk Aisle: Dairy, Completed, bread Aisle: 2]", rows(byName).toString());

		click(a, "More");
		click(a, "Uncheck All");
		assertEquals("[milk Dairy Milk, bread 2 Bakery]", stored());
		click(a, "More");
		// Deleting everything needs the dialog's confirmation. The empty-list view is shown
		// afterwards.
		click(a, "Delete All");
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("[]", stored());
		assertEquals(View.VISIBLE, a.findViewById(R.id.no_items_left_view).getVisibility());
	}

	@Test
	public void aStoreChangeLooksTheAislesUpAgainAndKeepsEveryItem() throws Exception {
		chooseStore(ctx, DOWNTOWN);
		// The Downtown store object is read back from preferences so it can be saved as the
		// default later.
		Store downtown = Store.defaultStore(ctx);
		chooseStore(ctx, FISHERS);
		item("milk", "Dairy", "211 3 40 Milk");
		item("bread", "2", "205 1 40 Bakery");
		item("unicorn", "-1", null);
		// Opening the screen once at Fishers, then saving Downtown as default, sets the
		// store-changed flag that the next screen reacts to.
		Robolectric.setupActivity(ShoppingListActivity.class);
		downtown.saveAsDefault(ctx);

		ShoppingListActivity a = Robolectric.setupActivity(ShoppingListActivity.class);
		// Confirming the dialog starts the aisle look-up at the new store, shown as a progress
		// dialog that closes when the look-up is done.
		answer(AlertDialog.BUTTON_POSITIVE);
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		Replies.until(() -> !progress.isShowing());
		// At Downtown bread is in aisle 3 and milk in aisle 12. The unicorn, which has no section,
		// keeps "N/A".
		assertEquals("[Aisle not available, unicorn Aisle: N/A, Aisle: 3, bread Aisle: 3, Aisle: 12, milk Aisle: 12]",
				rows((ListView) a.findViewById(R.id.list_by_aisle)).toString());
		// the looked-up rows are checked and unchecked on the stored list
		tap((ListView) a.findViewById(R.id.list_by_name), 0);
		assertTrue(stored(), stored().contains("bread 3 checked"));
		tap((ListView) a.findViewById(R.id.list_by_name), 3);
		assertFalse(stored(), stored().contains("checked"));

		// a store the product search does not know: nothing is lost
		chooseStore(ctx, FISHERS.replace("1021", "9999"));
		// chooseStore writes the store without the change flag, so the flag is set by hand to make
		// the screen look aisles up again.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("default_store_changed", true).commit();
		String before = stored();
		a = Robolectric.setupActivity(ShoppingListActivity.class);
		answer(AlertDialog.BUTTON_POSITIVE);
		// The store "9999" fails, and the failure shows as a dialog with this title.
		Replies.until(() -> "Failed to connect to store server".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		assertEquals(before, stored());
		// All three items still show, and none is checked, so there is no "Completed" row.
		assertEquals(3, rows((ListView) a.findViewById(R.id.list_by_name)).size());
	}

	@Test
	public void aCancelledAisleUpdateKeepsEachItemOnce() throws Exception {
		chooseStore(ctx, DOWNTOWN);
		item("milk", "Dairy", "211 3 40 Milk");
		item("bread", "2", "205 1 40 Bakery");
		// Both flags are set directly: the store counts as changed, and
		// PREFS_KEY_IS_LOADED_FIRST_TIME is false.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("default_store_changed", true)
				.putBoolean(ShoppingListActivity.PREFS_KEY_IS_LOADED_FIRST_TIME, false).commit();
		ShoppingListActivity a = Robolectric.setupActivity(ShoppingListActivity.class);
		// one task at a time up to the Cancel, so that the look-ups, which start on the store's answer, answer after it
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs at most 50 main-looper tasks until the latest dialog is the progress dialog, so the
		// test cannot hang if that dialog never appears.
		for (int i = 0; i < 50 && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); i++) {
			main.runOneTask();
		}
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		// Cancel is pressed while the look-ups are still in progress.
		progress.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		for (int i = 0; i < 50 && progress.isShowing(); i++) {
			main.runOneTask();
		}
		// 300 rounds of idling plus a 10 ms sleep give the background look-ups about three seconds
		// to answer after the cancel.
		for (int i = 0; i < 300; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// After the cancel, both items have aisle -1 and no section name, and each is still there
		// only once, both in the database and in the screen's items.
		assertEquals("[milk -1, bread -1]", stored());
		assertEquals(2, a.getAllItems().size());
	}

	@Test
	public void addingAtAStoreTheProductSearchDoesNotKnowGivesDoneBack() throws Exception {
		// At a store the product search fails for, pressing Done shows the failure toast, makes
		// the Done button visible again and leaves the screen open.
		chooseStore(ctx, FISHERS.replace("1021", "9999"));
		AddItemActivity add = Robolectric.buildActivity(AddItemActivity.class).setup().visible().get();
		((AutoCompleteTextView) add.findViewById(R.id.add_item_search_view)).setText("milk");
		click(add, "Add");
		click(add, "Done");
		Replies.until(() -> add.findViewById(R.id.add_item_done_btn).getVisibility() == View.VISIBLE);
		assertEquals("Failed to connect to store server", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
	}

	@Test
	public void addedNamesComeBackWithTheirAislesAtTheDefaultStore() throws Exception {
		chooseStore(ctx, FISHERS);
		ShoppingListActivity list = Robolectric.setupActivity(ShoppingListActivity.class);
		click(list, "Add Items");
		ShadowActivity.IntentForResult asked = shadowOf(list).getNextStartedActivityForResult();
		// The add screen is started for a result with the request code that the list screen
		// handles.
		assertEquals(ShoppingListActivity.REQUEST_ADD_ITEMS.intValue(), asked.requestCode);

		AddItemActivity add = Robolectric.buildActivity(AddItemActivity.class, asked.intent).setup().visible().get();
		AutoCompleteTextView search = (AutoCompleteTextView) add.findViewById(R.id.add_item_search_view);
		search.setText("milk");
		click(add, "Add");
		search.requestFocus();
		search.setText("Peanut");
		// Suggestions come from the shipped product database, and "Peanut" matches exactly one.
		Replies.until(() -> search.getAdapter().getCount() == 1);
		// The drop-down is never shown in the test, so its click listener is given a ListView that
		// wraps the same adapter, and position 0 is clicked.
		ListView dropDown = new ListView(add);
		dropDown.setAdapter(search.getAdapter());
		search.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
		search.setText("unicorn");
		// Pressing Enter adds the typed name and clears the field.
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals("", search.getText().toString());
		click(add, "Done");
		Replies.until(add::isFinishing);

		assertEquals(AddItemActivity.RESULT_ADDED_ITEMS.intValue(), shadowOf(add).getResultCode());
		// Passes the add screen's result to the list screen as if it had returned.
		shadowOf(list).receiveResult(asked.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		// Each added name is looked up at Fishers: Peanut Butter in aisle 5 and milk in Dairy. The
		// unicorn is not found and shows "N/A".
		assertEquals("[Peanut Butter Aisle: 5, milk Aisle: Dairy, unicorn Aisle: N/A]", rows((ListView) list.findViewById(R.id.list_by_name)).toString());
		assertTrue(stored().contains("Peanut Butter 5 Spreads"));

		// An add screen with nothing added finishes straight away with RESULT_CANCELED and stores
		// no item named "null".
		AddItemActivity empty = Robolectric.buildActivity(AddItemActivity.class, asked.intent).setup().get();
		click(empty, "Done");
		assertTrue(empty.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
		assertFalse(stored().contains("null"));
	}
}
