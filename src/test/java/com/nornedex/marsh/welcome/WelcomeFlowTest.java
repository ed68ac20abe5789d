/*
 * Walks the first-run flow from the welcome screen through the store locator in the WELCOME flow
 * to the confirmation screen. Native graphics mode lets the map be drawn and probed pixel by
 * pixel. Setup presses back on both screens before going on. confirmed() checks that the picked
 * store is shown, saved as the default, and shown again after the screen is rebuilt without its
 * static field.
 */
package com.nornedex.marsh.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nornedex.marsh.R;
import com.nornedex.marsh.Screens;
import com.nornedex.marsh.model.Store;
import com.nornedex.marsh.storelocator.StoreLocatorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WelcomeFlowTest {
	private StoreLocatorActivity locator;

	@Before
	public void welcomeToTheLocator() throws Exception {
		Screens.deviceInFishers(RuntimeEnvironment.getApplication());
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Back is pressed first, and the following click still finds the button and moves the flow
		// on.
		welcome.onBackPressed();
		Screens.click(welcome, "Find My Store");
		assertTrue(welcome.isFinishing());
		// The welcome screen sets the static flow type the locator reads.
		assertEquals(StoreLocatorActivity.FlowType.WELCOME, StoreLocatorActivity.flowType);
		// The locator is built from the intent the welcome screen started.
		locator = Robolectric.buildActivity(StoreLocatorActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
		ListView list = locator.findViewById(R.id.store_list);
		Screens.until("stores", () -> list.getCount() > 0);
		locator.onBackPressed();
		assertEquals(View.GONE, locator.findViewById(R.id.home_action_btn).getVisibility());
	}

	/** The confirmation of the picked store; it is the default from then on. */
	private void confirmed(String name) {
		// Starting the confirmation also finishes the locator.
		Intent next = shadowOf(locator).getNextStartedActivity();
		assertEquals(WelcomeCompletedActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(locator.isFinishing());
		WelcomeCompletedActivity done = Robolectric.buildActivity(WelcomeCompletedActivity.class, next).setup().get();
		assertEquals(name, ((TextView) done.findViewById(R.id.store_name)).getText().toString());
		assertEquals(name, Store.defaultStore(done).getStore());
		// recreated by the system in a new process
		WelcomeCompletedActivity.storeSelected = null;
		// The saved Bundle is empty and the static field is null, so the name shown must come from
		// somewhere other than either of them.
		done = Robolectric.buildActivity(WelcomeCompletedActivity.class, next).setup(new Bundle()).get();
		assertEquals(name, ((TextView) done.findViewById(R.id.store_name)).getText().toString());
		Screens.click(done, "Continue");
		assertTrue(done.isFinishing());
	}

	@Test
	public void aStorePickedFromTheListIsConfirmedAndKept() throws Exception {
		((ListView) locator.findViewById(R.id.store_list)).performItemClick(null, 1, 1);
		// Position 1 is the second nearest store.
		confirmed("Downtown Indianapolis");
	}

	@Test
	public void aStorePickedOnTheMapIsConfirmedAndKept() throws Exception {
		// Cleared so that the value read at the end can only have been set by the map tap.
		WelcomeCompletedActivity.storeSelected = null;
		locator.onMapClick(null);
		ViewGroup container = locator.findViewById(R.id.store_map_fragment_container);
		// The map fragment has a height only after layout, so the test waits for it.
		Screens.until("map drawn", () -> container.getHeight() > 0);
		// Tap a pin to open its window, then tap the window's place again.
		View map = container.getChildAt(0);
		Bitmap shot = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(shot));
		// The top-left pixel is taken as the background. pin is a row-major index to the first
		// pixel that differs. With a width of 400, index 1205 is x 5, y 3.
		int background = shot.getPixel(0, 0), pin = 0;
		while (shot.getPixel(pin % shot.getWidth(), pin / shot.getWidth()) == background) {
			pin++;
		}
		for (int i = 0; i < 2; i++) {
			long now = SystemClock.uptimeMillis();
			// Each tap is a single ACTION_UP event with the same down and event time.
			map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, pin % shot.getWidth(), pin / shot.getWidth(), 0));
		}
		// The expected name is whichever store the tap selected.
		confirmed(WelcomeCompletedActivity.storeSelected.getStore());
	}
}
