/*
 * Exercises the home screen with a saved default store: the weekly-ad carousel, the home and side
 * menus, product search and sign-out. Each action is checked against the screen it starts, read
 * from Robolectric's record of started activities. Setup writes the store to the default
 * preferences before building the activity, then waits until the carousel holds its five ads, so
 * every test starts with data loaded. started pops the next recorded intent, so a null means
 * nothing was started since the last read. webPage builds the web screen for an intent to find out
 * which address it loads.
 */
package com.nornedex.marsh.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import com.nornedex.marsh.R;
import com.nornedex.marsh.Screens;
import com.nornedex.marsh.ads.WeeklyAdsActivity;
import com.nornedex.marsh.card.CardActivity;
import com.nornedex.marsh.coupon.CouponActivity;
import com.nornedex.marsh.productlocator.ProductListActivity;
import com.nornedex.marsh.productlocator.ProductLocatorSearchActivity;
import com.nornedex.marsh.shoppinglist.ShoppingListActivity;
import com.nornedex.marsh.signin.SignInOptionsActivity;
import com.nornedex.marsh.storelocator.StoreLocatorActivity;
import com.nornedex.marsh.web.WebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Kept so leavingHomeEndsTheCarouselTimer can drive the activity through pause, stop and
	 * destroy.
	 */
	private ActivityController<HomeActivity> controller;
	private HomeActivity home;
	private InfinitePager carousel;

	@Before
	public void openHomeWithAStore() throws Exception {
		Screens.deviceInFishers(RuntimeEnvironment.getApplication());
		// commit writes the value synchronously, so it is in place before the activity reads it.
		// The address and city stored here reappear in the side menu's store line.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("default_store", "{\"id\":\"1021\",\"store\":\"Fishers Market\",\"address\":\"9799 E 116th St\",\"city\":\"Fishers\"}")
				.commit();
		controller = Robolectric.buildActivity(HomeActivity.class).setup();
		home = controller.get();
		carousel = home.findViewById(R.id.carousel);
		// getRealCount reports the pages behind the endless pager; reaching 5 means the weekly ads
		// have arrived.
		Screens.until("weekly ads", () -> ((InfiniteAdapter) carousel.getAdapter()).getRealCount() == 5);
	}

	private Intent started() {
		// Robolectric removes the intent as it returns it, so a second call for the same start
		// gives null.
		return shadowOf(home).getNextStartedActivity();
	}

	private String screen(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void carouselPagesTurnByThemselvesAndOpenWhatTheirLinkSays() throws Exception {
		// Every page in turn: from the fourth page the next tick shows the fifth.
		carousel.setRealCurrentItem(5 * 50 + 3, false);
		// The carousel turns on its own timer; Screens.until fails the test if it never reaches
		// index 4.
		Screens.until("next page", () -> carousel.getCurrentItem() == 4);

		// These are the targets for pages 0 to 3. Page 4 opens a video address instead, which is
		// checked by its data string.
		String[] opens = { WeeklyAdsActivity.class.getName(), CouponActivity.class.getName(), ShoppingListActivity.class.getName(),
				WebActivity.class.getName() };
		for (int page = 0; page < 5; page++) {
			carousel.setCurrentItem(page);
			shadowOf(home.getMainLooper()).idle();
			// Only the page on screen has its user-visible hint set, so only that page's view is
			// clicked.
			for (Fragment shown : home.getSupportFragmentManager().getFragments()) {
				if (shown.getUserVisibleHint()) {
					shown.getView().performClick();
				}
			}
			Intent next = started();
			if (page < 4) {
				assertEquals(opens[page], screen(next));
			} else {
				assertEquals("https://www.youtube.com/watch?v=GrowersFilm", next.getDataString());
			}
			// Page 3 opens WebActivity, so its intent is also run through webPage to check the
			// address it loads.
			if (page == 3) {
				assertEquals("http://www.grocer.example/recipes/", webPage(next));
			}
		}
	}

	@Test
	public void fiveAdsAreNotDoubledAndAPageWithoutItsAdOrALinkOpensNothing() throws Exception {
		// Five ads fill the carousel without the adapter duplicating items.
		assertFalse(((InfiniteAdapter) carousel.getAdapter()).getCircularPagerAdapter().getHasDuplicatedItems());
		AdItem noLink = new AdItem();
		noLink.setVideoURL("");
		// The first page has no ad at all, and the second has an ad whose video URL is empty.
		// Clicking either must start nothing.
		CarouselAdFragment[] pages = { new CarouselAdFragment(), new CarouselAdFragment() };
		pages[1].setAdItem(noLink);
		for (CarouselAdFragment page : pages) {
			home.getSupportFragmentManager().beginTransaction().add(page, null).commitNow();
			page.getView().performClick();
		}
		assertNull(started());
	}

	@Test
	public void leavingHomeEndsTheCarouselTimer() throws Exception {
		// Leaving home must cancel the private timer read below. java.util.Timer.schedule throws
		// IllegalStateException on a cancelled timer, so reaching the AssertionError means the
		// timer was still live.
		controller.pause().stop().destroy();
		Field field = HomeActivity.class.getDeclaredField("timer");
		field.setAccessible(true);
		try {
			((Timer) field.get(home)).schedule(new TimerTask() {
				public void run() {
				}
			}, 0);
			throw new AssertionError("the timer still runs");
		} catch (IllegalStateException cancelled) {
		}
	}

	/** The address the web page screen loads for this intent. */
	private String webPage(Intent intent) {
		// Builds the web screen from the intent, finds the first WebView in its view tree and
		// reads the address Robolectric recorded as last loaded.
		WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		WebView page = findWebView(web.getWindow().getDecorView());
		return shadowOf(page).getLastLoadedUrl();
	}

	/**
	 * Searches the view tree depth-first and returns null when no WebView exists below view.
	 */
	private WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
			WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void homeMenuOpensItsScreensAndTheCardAsksToSignInFirst() throws Exception {
		ExpandableListView menu = home.findViewById(R.id.menu_list);
		// Group 0 is the card. While signed out it starts nothing and shows a dialog, whose
		// positive button leads to SignInOptionsActivity.
		menu.performItemClick(null, 0, 0);
		assertNull(started());
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(home.getMainLooper()).idle();
		assertEquals(SignInOptionsActivity.class.getName(), screen(started()));
		Class<?>[] screens = { CardActivity.class, ShoppingListActivity.class, WeeklyAdsActivity.class, CouponActivity.class };
		// Once logged is set, groups 0 to 3 open their screens directly, in the order of the
		// screens array.
		PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("logged", true).commit();
		for (int group = 0; group < 4; group++) {
			menu.performItemClick(null, group, group);
			assertEquals(screens[group].getName(), screen(started()));
		}
	}

	@Test
	public void searchSuggestsProductsAndOpensTheResults() throws Exception {
		AutoCompleteTextView box = home.findViewById(R.id.store_search_view);
		// The search box is only shown after onSearchClick.
		home.onSearchClick(null);
		assertEquals(View.VISIBLE, box.getVisibility());
		box.setText("milk");
		// Suggestions arrive asynchronously, and each must contain milk in any letter case.
		Screens.until("suggestions", () -> box.getAdapter().getCount() > 0);
		for (int i = 0; i < box.getAdapter().getCount(); i++) {
			assertTrue(box.getAdapter().getItem(i).toString().toLowerCase().contains("milk"));
		}
		// Enter opens the product list with the typed term as EXTRA_SEARCH_TERM.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		Intent results = started();
		assertEquals(ProductListActivity.class.getName(), screen(results));
		assertEquals("milk", results.getStringExtra(ProductListActivity.EXTRA_SEARCH_TERM));
	}

	@Test
	public void sideMenuOpensItsEntriesShowsStoreAndUserAndSignsOut() throws Exception {
		// Signing in as Ann lets the test check both the name shown in the side menu and the
		// sign-out path.
		PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("logged", true).putString("login_username", "Ann").commit();
		home.onActionsButtonClick(null);
		shadowOf(home.getMainLooper()).idle();
		home.updateActionView();
		// The store line joins the stored address and city with a space.
		assertEquals("9799 E 116th St Fishers", ((TextView) home.findViewById(R.id.menu_store_name)).getText().toString());
		assertEquals("Ann", ((TextView) home.findViewById(R.id.user_name)).getText().toString());

		ExpandableListView entries = home.findViewById(R.id.actions_list_view);
		// Entry 0 starts nothing. Entries 1 to 7 each start the screen at the same index of
		// screens, whose null first slot is never read.
		entries.performItemClick(null, 0, 0);
		assertNull(started());
		Class<?>[] screens = { null, CardActivity.class, ShoppingListActivity.class, WeeklyAdsActivity.class, CouponActivity.class,
				ProductLocatorSearchActivity.class, StoreLocatorActivity.class, WebActivity.class };
		for (int entry = 1; entry < 8; entry++) {
			entries.performItemClick(null, entry, entry);
			assertEquals(screens[entry].getName(), screen(started()));
		}
		// Opening the store locator from the side menu leaves its static flowType at DETAILS.
		assertEquals(StoreLocatorActivity.FlowType.DETAILS, StoreLocatorActivity.flowType);
		entries.performItemClick(null, 7, 7);
		assertEquals("http://www.grocer.example/contact-us/", webPage(started()));

		// Signing out goes through a confirmation dialog; afterwards the user name and the login
		// label show the signed-out strings.
		home.signInActionsClicked(null);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(home.getMainLooper()).idle();
		assertEquals(home.getString(R.string.unknown_user), ((TextView) home.findViewById(R.id.user_name)).getText().toString());
		assertEquals(home.getString(R.string.sign_in_login), ((TextView) home.findViewById(R.id.login_logout)).getText().toString());
	}
}
